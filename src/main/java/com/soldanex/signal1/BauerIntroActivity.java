/*
 * Intro screen whose setting getters all forward to the inherited listenApp object. The
 * configuration resource and URL, the app id and the service, receiver and intro classes therefore
 * come from listenApp's getters, not from this class. onCreate adds nothing beyond the base.
 */
package com.soldanex.signal1;

import android.os.Bundle;

import com.bratebex.listen.controller.activity.ListenIntroActivity;

public class BauerIntroActivity
        extends ListenIntroActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public int getDefaultConfigRes() { return listenApp.getConfigResourceId(); }

    @Override
    public String getConfigUrl() { return listenApp.getConfigUrl(); }

    @Override
    public Class getStreamingIntentReceiver() {
        return listenApp.getStreamingIntentReceiverClass();
    }

    @Override
    public Class getStreamingService() {
        return listenApp.getStreamingServiceClass();
    }

    @Override
    public Class getOnDemandService() {
        return listenApp.getOnDemandServiceClass();
    }

    @Override
    public Class getIntroActivity() {
        return listenApp.getIntroActivityClass();
    }

    @Override
    public String getAppId() {
        return listenApp.getAppId();
    }
}
