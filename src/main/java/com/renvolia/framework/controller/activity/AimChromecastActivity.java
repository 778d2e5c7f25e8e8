package com.renvolia.framework.controller.activity;

import android.view.View;

/**
 * An activity with the live play/stop button: the drawables its subclass draws the button with,
 * whether casting is on, and the volume the volume buttons step.
 */
public class AimChromecastActivity extends FrameworkActivity {

    protected boolean chromecastEnabled = false;

    protected int playButtonResourceId;
    protected int pauseButtonResourceId;
    protected int stopButtonResourceId;
    protected int blankButtonResourceId;

    protected int currentVolume;

    /**
     * Stops the live stream while it plays, otherwise starts it.
     */
    public void onPlayStopButtonListener(View v) {
        if (app.isPlaying()) {
            stopStreaming();
        } else {
            startStreaming();
        }
    }
}
