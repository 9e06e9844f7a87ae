package com.ixrovik.virtuoso.models.userinformations;

/**
 * Description of PPUserInformationLocationStateModel.
 * 
 * Represents the state of a location: its id, name and timezone id.
 */
public class PPUserInformationLocationStateModel {

    /** The state id. */
    private int nId = 0;

    /** The state name. */
    private String sName = null;

    /** The timezone id of the state. */
    private String sTimezone = null;

    /**
     * Gets the state id.
     *
     * @return the id
     */
    public int getId() { return this.nId; }

    /**
     * Gets the state name.
     *
     * @return the name
     */
    public String getName() { return this.sName; }

    /**
     * Gets the timezone id of the state.
     *
     * @return the timezone
     */
    public String getTimezone() { return this.sTimezone; }

}
