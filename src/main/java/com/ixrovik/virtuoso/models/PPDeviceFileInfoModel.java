/*
 * Summarizes device file storage: space figures as text, a temporary key and its expiry, a
 * collection size and the file list.
 */
package com.ixrovik.virtuoso.models;

import java.util.List;

public class PPDeviceFileInfoModel {
    public String   sTotalFilesSpace		    = "";
    public String   sUsedFilesSpace		        = "";

    public String   sTempKey		            = "";
    public String   sTempKeyExpire	            = "";
    public int      iCollectionTotalSize        = 0;

    public List<PPDeviceFileDetailsModel> fileList  = null;
}
