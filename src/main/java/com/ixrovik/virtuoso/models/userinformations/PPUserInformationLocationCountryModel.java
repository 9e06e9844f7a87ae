package com.ixrovik.virtuoso.models.userinformations;

/**
 * Description of PPUserInformationLocationCountryModel.
 * 
 * Represents the country of a location.
 */
public class PPUserInformationLocationCountryModel {

    /** The country id. */
    private int nId = 0;

    /**
     * Gets the country id.
     *
     * @return the id
     */
    public int getId() { return this.nId; }

}
