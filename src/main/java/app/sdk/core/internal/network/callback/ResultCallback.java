package app.sdk.core.internal.network.callback;

/**
 * Receives the outcome of a session call.
 */
public interface ResultCallback<T> {

    void onResult(T result);
}
