/*
 * Forwards player state changes to the Nielsen AppSdk for audience measurement. getInstance keeps
 * one shared instance, built with a protocol that supplies app id, sfcode, build type, app
 * context, station id and content metadata. init must run first: it builds the AppSdk and
 * registers for audio events, and until then play, stop and end return at once. audioEventReceived
 * filters and deduplicates player states and maps them to play, stop or end. play starts a
 * background thread that reports the playhead position every second. cleanUp unregisters the
 * listener, ends the session and drops the SDK and app references.
 */
package com.renvolia.bauernielsen;

import com.nielsen.app.sdk.AppSdk;
import com.nielsen.app.sdk.IAppNotifier;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.player.AudioEvent;
import com.renvolia.framework.player.AudioEventListener;
import com.renvolia.framework.player.StreamingApplication;
import com.renvolia.framework.utils.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BauerNielsen implements AudioEventListener {

    /**
     * Singleton instance of this class.
     */
    private static BauerNielsen instance;

    private MainApplication app;

    private AppSdk appSdk;

    private long playheadPosition = 0;
    /**
     * When true, the next PLAYING or UNMUTE_CALL_END ends the current session before playing;
     * end() resets it to false.
     */
    private boolean willSwitchContent;

    /**
     * Starts as IDLE, which is not in nielsenPlayerStates, so the first relevant event always
     * passes the unchanged-state check.
     */
    private StreamingApplication.PlayerState currentState = StreamingApplication.PlayerState.IDLE;

    private BauerNielsenProtocol protocol;

    private PlayheadRunnable playheadRunnable;

    /**
     * Only these states reach the switch in audioEventReceived; all others are dropped.
     */
    private static List<StreamingApplication.PlayerState> nielsenPlayerStates = new ArrayList<>();

    static {
        nielsenPlayerStates.add(StreamingApplication.PlayerState.BUFFERING);
        nielsenPlayerStates.add(StreamingApplication.PlayerState.PLAYING);
        nielsenPlayerStates.add(StreamingApplication.PlayerState.PAUSED);
        nielsenPlayerStates.add(StreamingApplication.PlayerState.STOPPED);
        nielsenPlayerStates.add(StreamingApplication.PlayerState.MUTE_FOR_CALL);
        nielsenPlayerStates.add(StreamingApplication.PlayerState.UNMUTE_CALL_END);
    }

    private BauerNielsen(BauerNielsenProtocol protocol) {
        // A null protocol leaves the field null, so init, play and loadMetadata all return early
        // on this instance.
        if (protocol == null) return;

        this.protocol = protocol;
    }

    /**
     * The protocol argument is used only on the first call; later calls return the existing
     * instance and ignore what they pass.
     */
    public static BauerNielsen getInstance(BauerNielsenProtocol protocol) {
        if (instance == null) {
            instance = new BauerNielsen(protocol);
        }

        return instance;
    }

    /**
     * A JSONException from building the config is printed and swallowed. appSdk then keeps its
     * previous value (null on the first call), so the SDK calls stay no-ops.
     */
    public void init() {
        try {
            createNewNielsenInstance();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void createNewNielsenInstance() throws JSONException {
        if (protocol == null) return;

        Log.d("createNewNielsenInstance()");

        playheadPosition = 0;

        JSONObject appSdkConfig = new JSONObject()
                .put("appid", protocol.getNielsenAppId()) // Client App ID
                .put("sfcode", protocol.getSfCode()); // Starfish Environment

        // The debug flag is added only for the DEBUG build type.
        if (protocol.getBuildType() == BauerNielsenProtocol.BuildType.DEBUG) {
            appSdkConfig.put("nol_devDebug", "DEBUG"); // DEBUG Mode
        }

        app = protocol.getAppContext();
        app.addAudioEventListener(this);

        Log.d("appSdkConfig: " + appSdkConfig.toString(2));

        // The notifier only logs the event timestamp, code and description.
        appSdk = new AppSdk(app, appSdkConfig, new IAppNotifier() {
            @Override
            public void onAppSdkEvent(long timestamp, int code, String description) {
                Log.d(timestamp + "");
                Log.d(code + "");
                Log.d(description + "");
            }
        });
    }

    /**
     * Halts the playhead thread before stopping the SDK. It keeps the playhead position and
     * willSwitchContent, unlike end().
     */
    public void stop() {
        Log.d("stop()");

        if (appSdk == null) return;

        stopPlayheadUpdates();

        appSdk.stop();
    }

    public void end() {
        Log.d("end()");

        if (appSdk == null) return;

        stopPlayheadUpdates();

        appSdk.end();

        playheadPosition = 0;
        willSwitchContent = false;
    }

    /**
     * If building the channel info throws, neither appSdk.play nor loadMetadata runs, but playhead
     * updates still start.
     */
    public void play() {
        Log.d("play()");

        if (appSdk == null || protocol == null) return;

        try {
            appSdk.play(generateChannelInfo(protocol.getStationId()));
            loadMetadata();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        startPlayheadUpdates();
    }

    public void loadMetadata() throws JSONException {
        if (appSdk == null || protocol == null) return;

        JSONObject metaDataObj = generateContentMetadata(protocol.getContentMetaData());
        Log.d("jsonObject: " + metaDataObj.toString(2));
        appSdk.loadMetadata(metaDataObj);
    }

    /**
     * A null input yields an empty object. Booleans are sent as strings ("true"/"false", "y"/"n").
     * stationType is sent as its ordinal, with null falling back to CUSTOM's ordinal 0.
     */
    private JSONObject generateContentMetadata(ContentMetadata metaData) throws JSONException {
        if (metaData == null) return new JSONObject();

        JSONObject metaDataObj = new JSONObject()
                .put("type", metaData.type)
                .put("isAudio", String.valueOf(metaData.isAudio))
                .put("assetid", metaData.assetId)
                .put("program", metaData.program)
                .put("title", metaData.title)
                .put("length", metaData.length)
                .put("airdate", metaData.airDateStr)
                .put("scheduledEndDate", metaData.scheduledEndDateStr)
                .put("isfullepisode", metaData.isfullepisode ? "y" : "n")
                .put("adloadtype", metaData.adLoadType)
                .put("stationType", (metaData.stationType != null) ? metaData.stationType.ordinal() : ContentMetadata.StationType.CUSTOM.ordinal())
                .put("stationId", metaData.stationId)
                .put("subbrand", metaData.subBrand);

        return metaDataObj;
    }

    private JSONObject generateChannelInfo(String channelName) throws JSONException {
        // A null station id gives an empty object, which is still passed to appSdk.play.
        if (channelName == null) return new JSONObject();

        Log.d("channelName: " + channelName);

        JSONObject channelInfo = new JSONObject()
                .put("channelName", channelName);

        return channelInfo;
    }

    private void startPlayheadUpdates() {
        Log.d("startPlayheadUpdates()");

        // Repeated play calls while a thread is running reuse it instead of starting a second one.
        if ((playheadRunnable != null) && playheadRunnable.isRunning)
            return;

        playheadRunnable = new PlayheadRunnable(1000);
        new Thread(playheadRunnable).start();
    }

    private void stopPlayheadUpdates() {
        Log.d("stopPlayheadUpdates()");

        if (playheadRunnable == null) return;

        // Only clears the flag: the old thread exits after its current sleep, up to one interval
        // later. Nulling the field lets the next start create a fresh runnable.
        playheadRunnable.isRunning = false;
        playheadRunnable = null;
    }

    private void updatePlayheadPosition() {
        Log.d("updatePlayheadPosition()");

        if (appSdk == null) return;

        playheadPosition = getPlayheadPosition();

        // A negative value means no position is available, and nothing is sent.
        if (playheadPosition >= 0) {
            appSdk.setPlayheadPosition(playheadPosition);
        }
    }

    /**
     * Live playback is checked first and reports wall-clock seconds; on-demand reports the player
     * position in seconds. Integer division truncates, so 65,900 ms gives 65. When neither case
     * applies, it returns -1.
     */
    private long getPlayheadPosition() {
        if (app == null) return -1;

        // returns value in seconds
        if (app.isPlaying()) {
            long position = System.currentTimeMillis();

            return (position / 1000);
        } else if (app.isOnDemandPlaying() || app.isOnDemandPaused()) {
            return (app.getOnDemandPosition() / 1000);
        }

        return -1;
    }

    private class PlayheadRunnable implements Runnable {

        /**
         * volatile so the false written by stopPlayheadUpdates on another thread is seen by this
         * loop.
         */
        volatile boolean isRunning = true;

        private long interval;

        PlayheadRunnable(long interval) {
            this.interval = interval;
        }

        @Override
        public void run() {
            while (isRunning) {
                updatePlayheadPosition();

                try {
                    // An interrupt is printed and the loop carries on; only the flag ends it.
                    Thread.sleep(interval);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            isRunning = false;
        }
    }

    public void setWillSwitchContent(boolean willSwitch) {
        this.willSwitchContent = willSwitch;
    }

    @Override
    public void audioEventReceived(AudioEvent audioEvent) {
        if (audioEvent == null) return;

        Log.d("audioEventReceived : " + audioEvent.state.name());

        if (!nielsenPlayerStates.contains(audioEvent.state)) {
            Log.d("Not a nielsen relevant state exit early");
            return;
        }

        // A repeated state, such as PLAYING arriving twice, is ignored after the first.
        if (currentState == audioEvent.state) {
            Log.d("State has not changed exit early");
            return;
        }

        currentState = audioEvent.state;

        switch (currentState) {
            case BUFFERING:
                // Buffering pauses position reports without telling the SDK to stop.
                stopPlayheadUpdates();
                break;
            case PLAYING:
            case UNMUTE_CALL_END:
                // Ending first makes the new content start a fresh session with its playhead reset
                // to 0.
                if (willSwitchContent) {
                    end();
                }

                play();
                break;
            case PAUSED:
            case MUTE_FOR_CALL:
            case STOPPED:
                stop();
                break;
            default:
                break;
        }
    }

    /**
     * Returns null until init has created the SDK, and again after cleanUp.
     */
    public String getOptOutUrl() {
        if (appSdk == null) return null;

        return appSdk.userOptOutURLString();
    }

    public void cleanUp() {
        if (app != null)
            app.removeAudioEventListener(this);

        // Must run before appSdk is nulled, because end() returns early when the SDK is null.
        end();

        // Resetting to IDLE makes the next relevant event after a new init pass the
        // unchanged-state check. init must be called again before any SDK reporting resumes.
        currentState = StreamingApplication.PlayerState.IDLE;

        appSdk = null;
        app = null;
    }
}
