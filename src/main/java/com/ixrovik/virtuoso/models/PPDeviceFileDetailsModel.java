/*
 * Describes one device file with its identity, type, size, state flags and related device and user
 * lists.
 */
package com.ixrovik.virtuoso.models;

import java.util.List;

public class PPDeviceFileDetailsModel {
    public String	    sId             		        = null;
    public String	    sName           			    = null;
    public String	    sType                	        = null;
    public String	    sCreationDate   		        = null;
    /**
     * Numbers default to 0 and every boolean to false.
     */
    public int          size                            = 0;
    public boolean      isIncomplete                    = false;
    /**
     * Duration is text, not a number, and starts null.
     */
    public String	    duration                        = null;
    public boolean      isViewed                        = false;
    public boolean      isFavourite                     = false;
    public int          shared                          = 0;
    public boolean      isPublicAccess                  = false;
    public int          rotate                          = 0;
    public boolean      isThumbnail                     = false;

    public boolean      isSelected                      = false;
    /**
     * Both lists start null rather than empty, so check them before iterating.
     */
    public List<PPDeviceInfoModel> deviceInfoList       = null;
    public List<PPUserInfoModel> userInfoList           = null;
}
