package com.ixrovik.virtuoso.models.userinformations;

/**
 * Description of PPUserInformationBadgeModel.
 * 
 * Represents a badge the user has earned.
 */
public class PPUserInformationBadgeModel {

}
