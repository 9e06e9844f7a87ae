package com.ixrovik.virtuoso.models;

/**
 * A notification subscription of the user.
 */
public class PPNotificationSubscriptions {
}
