package app.sdk.core.internal.location;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Process-wide run state of the lifecycle job.
 */
public final class RunFlags {

    /**
     * Set when the lifecycle job is enqueued, cleared when it finishes.
     */
    public static final AtomicBoolean lifecycleRunning = new AtomicBoolean(false);

    private RunFlags() {
    }
}
