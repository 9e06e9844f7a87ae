/*
 * Carries one group's values in boxed fields, so each stays null until its setter runs. Only the
 * id and name can be read back here; every other field is write-only in this class.
 */
package com.ixrovik.virtuoso.models.admins;

/**
 * A group of an organization, as the admin groups list gives it. Values the cloud leaves out stay
 * null.
 */
public class PPAdminGroupsModel {

    /**
     * getId returns this Integer as it is, so unboxing it to an int before setId has run throws
     * NullPointerException.
     */
    private Integer id;
    private Integer organizationId;
    private Integer type;
    /**
     * A Boolean rather than a boolean, so it has three states: true, false, or null when never
     * set.
     */
    private Boolean hidden;
    private String name;
    private Integer points;
    private Integer activeUsersNumber;
    private Integer appliedUsersNumber;
    private Integer rejectedUsersNumber;
    private Integer userPoints;
    private Integer selectedCount;
    /**
     * averageCost and averageEnergy are kept as the text handed to their setters; nothing here
     * parses them into numbers.
     */
    private String averageCost;
    private String averageEnergy;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setOrganizationId(Integer organizationId) {
        this.organizationId = organizationId;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setHidden(Boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * Returns null until setName is called.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPoints(Integer points) {
        this.points = points;
    }

    public void setActiveUsersNumber(Integer activeUsersNumber) {
        this.activeUsersNumber = activeUsersNumber;
    }

    public void setAppliedUsersNumber(Integer appliedUsersNumber) {
        this.appliedUsersNumber = appliedUsersNumber;
    }

    public void setRejectedUsersNumber(Integer rejectedUsersNumber) {
        this.rejectedUsersNumber = rejectedUsersNumber;
    }

    public void setUserPoints(Integer userPoints) {
        this.userPoints = userPoints;
    }

    public void setSelectedCount(Integer selectedCount) {
        this.selectedCount = selectedCount;
    }

    public void setAverageCost(String averageCost) {
        this.averageCost = averageCost;
    }

    public void setAverageEnergy(String averageEnergy) {
        this.averageEnergy = averageEnergy;
    }
}
