package com.norrilor.serendipity.internal.servicelayer.enums;

/**
 * Outcome of registering, authenticating or resuming a session.
 */
public enum FrameworkInitialisationError {
    NONE,
    NETWORK,
    SERVER,
    UNAUTHORISED,
    TEAPOT
}
