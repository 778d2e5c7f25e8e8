package app.sdk.core.internal.storage.db;

/**
 * Monitors that serialise the read-modify-write sequences on each SDK table group.
 */
public final class DbLocks {

    public static final Object CONSUMPTION_LOCK = new Object();
    public static final Object PROFILE_LOCK = new Object();
    public static final Object POI_LOCK = new Object();
    public static final Object WOO_LOCK = new Object();
    public static final Object locationLock = new Object();
    public static final Object clusterLock = new Object();

    private DbLocks() {
    }
}
