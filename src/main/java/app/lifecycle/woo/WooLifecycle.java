package app.lifecycle.woo;

import app.sdk.core.internal.storage.db.DbLocks;

public final class WooLifecycle {

    /**
     * The lock of the stored time windows; the same object as {@link DbLocks#WOO_LOCK}.
     */
    public static Object LOCK = DbLocks.WOO_LOCK;

    private WooLifecycle() {
    }
}
