package com.ixrovik.virtuoso.models;

/**
 * A one-time token the cloud issues for an operation (such as creating an account).
 */
public class PPOperationTokenModel {
    private String sToken                       = null;

    public String getToken() {
        return  sToken;
    }
}
