package com.norrilor.serendipity.internal.cvcql.parser;

/**
 * The kinds of push action.
 */
public class CvcqlAction {

    public enum Type {
        UNKNOWN,
        CALENDAR,
        JOURNEY,
        WOO
    }
}
