package com.ixrovik.virtuoso.models;

/**
 * A file a device uploads to the cloud.
 */
public class PPDeviceUploadFileModel {
}
