package com.renvolia.framework.player;

/**
 * The player states shared by the live and on-demand players.
 */
public interface StreamingApplication {

    enum PlayerState {
        IDLE,
        BUFFERING,
        PLAYING,
        PAUSED,
        STOPPED,
        MUTE_FOR_CALL,
        UNMUTE_CALL_END,
        METADATA,
        PROGRESS,
        NEXT
    }
}
