package com.bratebex.listen.controller.activity;

import android.os.Bundle;

/**
 * Base for the full-screen overlays (station and episode options, sleep timer, region picker,
 * in-stream advert). An overlay opens in place over the screen beneath it, without a transition,
 * the same way its subclasses close it (finish() followed by overridePendingTransition(0, 0)).
 */
public class ListenOverlayActivity extends ListenActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(0, 0);
    }
}
