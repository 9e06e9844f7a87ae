/*
 * Public contact fields default to empty strings, not null, and the contact starts unchecked.
 */
package com.ixrovik.virtuoso.models;

public class PPContactModel {
    public String sName = "", sEmail = "", sPhone = "";
    public boolean bChecked = false;
}
