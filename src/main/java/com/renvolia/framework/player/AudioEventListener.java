package com.renvolia.framework.player;

/**
 * Receives the AudioEvents of the player services.
 */
public interface AudioEventListener {
    void audioEventReceived(AudioEvent evt);
}
