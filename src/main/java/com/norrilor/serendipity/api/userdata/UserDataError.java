package com.norrilor.serendipity.api.userdata;

/**
 * Reasons an export or delete of the user's data failed.
 */
public enum UserDataError {
    NOT_INITIALISED,
    NETWORK_ERROR,
    SERVER_ERROR
}
