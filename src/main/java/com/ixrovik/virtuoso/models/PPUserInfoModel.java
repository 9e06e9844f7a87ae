package com.ixrovik.virtuoso.models;

import java.util.ArrayList;

/**
 * The signed-in user's details: account, email, applications allowed to act for the user, the
 * location (the last one listed) and the paid services.
 */
public class PPUserInfoModel {
    public String   sUserInfoName               = null;
    public String   sUserInfoId                 = null;
    public String   sUserFirstName              = null;
    public String   sUserLastName               = null;
    public String   sFileUploadPolicy           = null;
    public String   sPhoneNumber                = null;
    public String   sLanguage                   = null;
    public boolean  bAnonymous                  = false;

    public String   sUserEmail                  = null;
    public String   sUserVerified               = null;
    public String   sUserStatus                 = null;

    public ArrayList<PPUserAuthModel> userAuthModelList         = null;

    public String   sUserInfoLoId               = null;
    public String   sUserInfoLoName             = null;
    public String   sUserInfoLoDemo             = null;
    public String   sUserInfoLoEvent            = null;
    public String   sUserInfoIntSetup           = null;
    public String   sUserInfoStartDay           = null;
    /**
     * 0 until a location in HOME mode gives its coordinates.
     */
    public double   dLatitude                   = 0d;
    public double   dLongitude                  = 0d;
    public String   stimezoneId                 = null;
    public String   stimezoneName               = null;

    public ArrayList<PPUserInfoServiceModel> userInfoServiceList = null;
}
