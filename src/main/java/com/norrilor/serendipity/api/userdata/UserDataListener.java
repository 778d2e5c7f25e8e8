package com.norrilor.serendipity.api.userdata;

/**
 * Receives the outcome of {@link com.norrilor.serendipity.api.Serendipity#exportUserData} and
 * {@link com.norrilor.serendipity.api.Serendipity#deleteUserData}.
 */
public interface UserDataListener {

    /**
     * @param result the export id for an export, the deleted framework id for a delete
     */
    void onSuccess(String result);

    void onError(UserDataError userDataError, String errorMessage);
}
