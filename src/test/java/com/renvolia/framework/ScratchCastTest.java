package com.renvolia.framework;

import static org.junit.Assert.assertFalse;

import com.renvolia.framework.chromecast.AimChromecast;
import com.renvolia.framework.controller.MainApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class ScratchCastTest {
    @Test
    public void noCast() {
        assertFalse(AimChromecast.getInstance().isInitialised());
        assertFalse(AimChromecast.getInstance().isConnected());
    }
}
