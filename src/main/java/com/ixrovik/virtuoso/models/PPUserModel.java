/*
 * User record whose fields, including the key expiry, are all public strings.
 */
package com.ixrovik.virtuoso.models;

public class PPUserModel {
  public String sId;
  public String sUserName;
  public String sPwd;
  public String sKey;
  public String sResult;
  public String sKeyExpire;
}
