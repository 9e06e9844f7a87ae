/*
 * Holds a country's id and name, both null until set; the class offers setters only.
 */
package com.ixrovik.virtuoso.models.admins;

/**
 * The country of an organization's address.
 */
public class PPAdminOrganizationCountryModel {

    private Integer id;
    private String name;

    public void setId(Integer id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }
}
