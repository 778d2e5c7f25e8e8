/*
 * Handles completion of the task that stops the remote display. On failure it passes an error
 * message to the service through access$3300 and, when the service's zzby reference returns a
 * Callbacks object, reports a session error with status code 2202. On success it passes a
 * "stopped" message instead. Either way it then calls access$6500 on the service with null.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Listens for the result of stopping the remote display and reports a session error to the
 * callbacks when it was unsuccessful.
 */
final class CastRemoteDisplayStopListener implements OnCompleteListener<Void> {
    private final CastRemoteDisplayLocalService service;

    CastRemoteDisplayStopListener(CastRemoteDisplayLocalService castRemoteDisplayLocalService) {
        this.service = castRemoteDisplayLocalService;
    }

    @Override
    public final void onComplete(Task<Void> task) {
        if (!task.isSuccessful()) {
            CastRemoteDisplayLocalService.access$3300(this.service, "Unable to stop the remote display, result unsuccessful");
            // The reference may return null, and that case skips the callback instead of failing
            // on it.
            if (this.service.zzby.get() != null) {
                ((CastRemoteDisplayLocalService.Callbacks) this.service.zzby.get())
                        .onRemoteDisplaySessionError(new Status(2202));
            }
        } else {
            CastRemoteDisplayLocalService.access$3300(this.service, "remote display stopped");
        }
        // Runs after both branches, so a failed stop gets the same final call as a successful one.
        CastRemoteDisplayLocalService.access$6500(this.service, null);
    }
}
