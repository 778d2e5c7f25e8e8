package com.norrilor.serendipity.api;

/**
 * Reasons a {@link Serendipity} request is refused, reported through {@link SerendipityListener#onError}.
 */
public enum SerendipityError {
    USER_DID_NOT_CONSENT,
    NOT_INITIALISED
}
