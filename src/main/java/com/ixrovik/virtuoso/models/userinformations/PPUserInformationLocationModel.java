package com.ixrovik.virtuoso.models.userinformations;

/**
 * Description of PPUserInformationLocationModel.
 * 
 * Represents one location of the user: its address, state and country.
 */
public class PPUserInformationLocationModel {

    /** The first address line. */
    private String sAddress1 = null;

    /** The second address line (unit). */
    private String sAddress2 = null;

    /** The city. */
    private String sCity = null;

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
    public String getAddress1() { return this.sAddress1; }

    /**
     * Gets the second address line.
     *
     * @return the second address line
     */
    public String getAddress2() { return this.sAddress2; }

    /**
     * Gets the city.
     *
     * @return the city
     */
    public String getCity() { return this.sCity; }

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
