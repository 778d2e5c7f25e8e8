package com.norrilor.serendipity.internal.cvcql.profile;

/**
 * Three-valued membership: a profile holds, does not hold, or cannot be decided yet.
 */
public enum ProfileTrilean {
    TRUE,
    FALSE,
    INDETERMINATE
}
