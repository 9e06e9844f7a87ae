package com.ixrovik.virtuoso.models.userinformations;

/**
 * Description of PPUserInformationLocationModel.
 * 
 * Represents one location of the user: its address, state and country.
 */
public class PPUserInformationLocationModel {

    /** The first address line (key addrStreet1, as the location screens send it). */
    private String sAddrStreet1 = null;

    /** The second address line (unit; key addrStreet2). */
    private String sAddrStreet2 = null;

    /** The city (key addrCity). */
    private String sAddrCity = null;

    /** The zip code. */
    private String sZip = null;

    /** The state, null when not set. */
    private PPUserInformationLocationStateModel state = null;

    /** The country, null when not set. */
    private PPUserInformationLocationCountryModel country = null;

    /**
     * Gets the first address line.
     *
     * @return the first address line
     */
    public String getAddress1() { return this.sAddrStreet1; }

    /**
     * Gets the second address line.
     *
     * @return the second address line
     */
    public String getAddress2() { return this.sAddrStreet2; }

    /**
     * Gets the city.
     *
     * @return the city
     */
    public String getCity() { return this.sAddrCity; }

    /**
     * Gets the zip code.
     *
     * @return the zip code
     */
    public String getZip() { return this.sZip; }

    /**
     * Gets the state.
     *
     * @return the state, or null
     */
    public PPUserInformationLocationStateModel getUserInformationLocationStateModel() { return this.state; }

    /**
     * Gets the country.
     *
     * @return the country, or null
     */
    public PPUserInformationLocationCountryModel getUserInformationLocationCountryModel() { return this.country; }

}
