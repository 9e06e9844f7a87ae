/*
 * Name and amount pair for one user service, both held as strings.
 */
package com.ixrovik.virtuoso.models;

public class PPUserInfoServiceModel {
  public String sUserServiceName;
  public String sUserServiceAmount;
}
