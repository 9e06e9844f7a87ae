package com.ixrovik.virtuoso.models.userinformations;

/**
 * Description of PPUserInformationUserModel.
 * 
 * Represents the user of the user information: first name, last name and phone.
 */
public class PPUserInformationUserModel {

    /** The first name. */
    private String sFirstName = null;

    /** The last name. */
    private String sLastName = null;

    /** The phone number. */
    private String sPhone = null;

    /**
     * Gets the first name.
     *
     * @return the first name
     */
    public String getFirstName() { return this.sFirstName; }

    /**
     * Gets the last name.
     *
     * @return the last name
     */
    public String getLastName() { return this.sLastName; }

    /**
     * Gets the phone number.
     *
     * @return the phone number
     */
    public String getPhone() { return this.sPhone; }

}
