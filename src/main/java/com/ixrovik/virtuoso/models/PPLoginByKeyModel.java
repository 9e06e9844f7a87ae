package com.ixrovik.virtuoso.models;

/**
 * The reply to a sign-in with the stored key.
 */
public class PPLoginByKeyModel {
}
