package com.ixrovik.virtuoso.models.userinformations;

/**
 * Description of PPUserInformationOrganizationModel.
 * 
 * Represents an organization the user belongs to.
 */
public class PPUserInformationOrganizationModel {

}
