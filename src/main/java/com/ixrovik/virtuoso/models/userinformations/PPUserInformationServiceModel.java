package com.ixrovik.virtuoso.models.userinformations;

/**
 * Description of PPUserInformationServiceModel.
 * 
 * Represents a paid service of the user.
 */
public class PPUserInformationServiceModel {

}
