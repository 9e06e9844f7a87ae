/*
 * Holds a call-center contact's first name, last name and phone as plain strings, which are read
 * and written only through getter and setter pairs.
 */
package com.ixrovik.virtuoso.models;

public class PPCallCenterContactsModel {
    /**
     * Each field starts null, so its getter returns null until its setter runs.
     */
    private String sFirstName                   = null;
    private String sLastName                    = null;
    private String sPhone                       = null;

    public String getFirstName() {
        return  sFirstName;
    }

    public void setFirstName(String sFirstName) {
        this.sFirstName = sFirstName;
    }

    public String getLastName() {
        return  sLastName;
    }

    public void setLastName(String sLastName) {
        this.sLastName = sLastName;
    }

    public String getPhone() {
        return  sPhone;
    }

    public void setPhone(String sPhone) {
        this.sPhone = sPhone;
    }

}
