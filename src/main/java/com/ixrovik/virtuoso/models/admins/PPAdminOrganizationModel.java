/*
 * Carries one organization's values, each filled in through its own setter. Only the id and domain
 * name can be read back here; the rest are write-only in this class. Boxed and text fields stay
 * null until set, while the two primitive flags start as false.
 */
package com.ixrovik.virtuoso.models.admins;

import java.util.ArrayList;

/**
 * An organization, as the admin organizations list gives it. Values the cloud leaves out stay
 * null.
 */
public class PPAdminOrganizationModel {

    /**
     * Boxed, so getId returns null until setId runs, and unboxing it to an int before then throws.
     */
    private Integer id;
    private String name;
    private String domainName;
    private String updateDate;
    /**
     * updateDate and updateDateMs are both stored as text exactly as given; nothing here parses
     * them or checks that they agree.
     */
    private String updateDateMs;
    /**
     * Boxed, so an organization whose parent was never set has a null parentId rather than 0.
     */
    private Integer parentId;
    /**
     * organizationAdmin and organizationUser are primitive booleans, so unlike the boxed fields
     * they read false, not null, when never set.
     */
    private boolean organizationAdmin;
    private boolean organizationUser;
    private String features;
    private String deviceTypes;
    private String termOfService;
    /**
     * The contact details come in two numbered sets of name, email and phone, and each field is
     * set on its own, so one set may be only partly filled.
     */
    private String contactName1;
    private String contactEmail1;
    private String contactPhone1;
    private String contactName2;
    private String contactEmail2;
    private String contactPhone2;
    private String officePhone;
    private String addrStreet1;
    private String addrStreet2;
    private String addrCity;
    private String zip;
    /**
     * Both setters store the caller's list reference, not a copy, so later changes the caller
     * makes to that list also show up in this object.
     */
    private ArrayList<PPAdminOrganizationStateModel> organizationStateModelList;
    private ArrayList<PPAdminOrganizationCountryModel> organizationCountryModels;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns null until setDomainName is called.
     */
    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public void setUpdateDate(String updateDate) {
        this.updateDate = updateDate;
    }

    public void setUpdateDateMs(String updateDateMs) {
        this.updateDateMs = updateDateMs;
    }

    public void setParentId(Integer parentId) {
        this.parentId = parentId;
    }

    public void setOrganizationAdmin(boolean organizationAdmin) {
        this.organizationAdmin = organizationAdmin;
    }

    public void setOrganizationUser(boolean organizationUser) {
        this.organizationUser = organizationUser;
    }

    public void setFeatures(String features) {
        this.features = features;
    }

    public void setDeviceTypes(String deviceTypes) {
        this.deviceTypes = deviceTypes;
    }

    public void setTermOfService(String termOfService) {
        this.termOfService = termOfService;
    }

    public void setContactName1(String contactName1) {
        this.contactName1 = contactName1;
    }

    public void setContactEmail1(String contactEmail1) {
        this.contactEmail1 = contactEmail1;
    }

    public void setContactPhone1(String contactPhone1) {
        this.contactPhone1 = contactPhone1;
    }

    public void setContactName2(String contactName2) {
        this.contactName2 = contactName2;
    }

    public void setContactEmail2(String contactEmail2) {
        this.contactEmail2 = contactEmail2;
    }

    public void setContactPhone2(String contactPhone2) {
        this.contactPhone2 = contactPhone2;
    }

    public void setOfficePhone(String officePhone) {
        this.officePhone = officePhone;
    }

    public void setAddrStreet1(String addrStreet1) {
        this.addrStreet1 = addrStreet1;
    }

    public void setAddrStreet2(String addrStreet2) {
        this.addrStreet2 = addrStreet2;
    }

    public void setAddrCity(String addrCity) {
        this.addrCity = addrCity;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public void setOrganizationStateModelList(ArrayList<PPAdminOrganizationStateModel> organizationStateModelList) {
        this.organizationStateModelList = organizationStateModelList;
    }

    public void setOrganizationCountryModels(ArrayList<PPAdminOrganizationCountryModel> organizationCountryModels) {
        this.organizationCountryModels = organizationCountryModels;
    }
}
