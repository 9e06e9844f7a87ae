/*
 * Carries terms-of-service text in one public field, null until set.
 */
package com.ixrovik.virtuoso.models;

public class PPTermsOfServiceModel {
  public String sTos = null;
}
