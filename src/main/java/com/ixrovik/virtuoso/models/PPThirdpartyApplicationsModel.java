/*
 * Public string fields for one third-party application; each starts null.
 */
package com.ixrovik.virtuoso.models;

public class PPThirdpartyApplicationsModel {
  public String sId = null;
  public String sName = null;
  public String sGreenButton = null;
  public String sIcon = null;
}
