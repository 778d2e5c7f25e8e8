package com.norrilor.serendipity.api;

/**
 * Receives the outcome of {@link Serendipity#notifyConsumption}.
 */
public interface SerendipityListener {

    void onSuccess();

    void onError(SerendipityError serendipityError, String errorMessage);
}
