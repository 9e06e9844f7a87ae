/*
 * Name and value pair for one user property, both plain strings.
 */
package com.ixrovik.virtuoso.models;

public class PPUserPropertyModel {
  public String sName;
  public String sValue;
}
