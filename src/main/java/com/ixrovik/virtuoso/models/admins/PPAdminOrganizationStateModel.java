/*
 * Holds a state's id, name, time zone id and abbreviation, all null until their setters run;
 * nothing in this class reads them back.
 */
package com.ixrovik.virtuoso.models.admins;

/**
 * The state of an organization's address.
 */
public class PPAdminOrganizationStateModel {

    private Integer id;
    private String name;
    private String timezoneId;
    private String abbr;

    public void setId(Integer id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTimezoneId(String timezoneId) {
        this.timezoneId = timezoneId;
    }

    public void setAbbr(String abbr) {
        this.abbr = abbr;
    }
}
