/*
 * Supplies the app-specific settings that the inherited application base asks for. These are the
 * classes used as the streaming service, the on-demand service, the intent receiver and the intro
 * activity, along with the app id. The configuration is given both as a bundled raw resource and
 * as a remote URL. Each getter returns a fixed class or constant.
 */
package com.soldanex.signal1;

import com.bratebex.listen.controller.ListenMainApplication;
import com.soldanex.signal1.receiver.StreamingIntentReceiver;

public class Application
        extends ListenMainApplication {

    private static final String APP_ID = "si1";
    protected static final int CONFIG_RESOURCE_ID = R.raw.bauer_si1_android_config_9_0;
    protected static final String CONFIG_URL = "https://config.example/startup/stationapps/si1_android_config_9_0.xml";

    @Override
    public Class getStreamingServiceClass() {
        return BauerStreamingService.class;
    }

    @Override
    public Class getOnDemandServiceClass() {
        return BauerOnDemandService.class;
    }

    @Override
    public Class getStreamingIntentReceiverClass() {
        return StreamingIntentReceiver.class;
    }

    @Override
    public Class getIntroActivityClass() {
        return BauerIntroActivity.class;
    }

    @Override
    public String getAppId() {
        return APP_ID;
    }

    @Override
    public int getConfigResourceId() {
        return CONFIG_RESOURCE_ID;
    }

    @Override
    public String getConfigUrl() {
        return CONFIG_URL;
    }

}
