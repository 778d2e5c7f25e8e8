/*
 * Drives the live streaming service through MainApplication, using a loopback server that serves a
 * short MP3 response carrying ICY metadata. Setup records audio events, selects
 * BauerStreamingService and sets a zero metadata offset. The test starts streaming and builds the
 * service from the PLAY intent the app started. It then sends audio focus changes and PAUSE_RESUME
 * and STOP intents, and checks the recorded events and app.isPlaying after each.
 */
package com.renvolia.framework.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;

import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.player.StreamingApplication.PlayerState;
import com.soldanex.signal1.BauerStreamingService;
import com.soldanex.signal1.receiver.StreamingIntentReceiver;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The live streaming service answering the app's PLAY, a call's audio focus and the media button's STOP with audio events. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class StreamingServiceTest {

    private HttpServer server;
    private MainApplication app;
    /**
     * Holds every AudioEvent in arrival order; the test reads them by index and by last position.
     */
    private final List<AudioEvent> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = (MainApplication) RuntimeEnvironment.getApplication();
        app.addAudioEventListener(events::add);
        app.setStreamingService(BauerStreamingService.class);
        app.setMetadataOffset(0, 0);
        // A stream with ICY metadata every 16 bytes of audio.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/stream/si1_hq.mp3", ex -> {
            byte[] meta = "StreamTitle='Song - Band';".getBytes(StandardCharsets.UTF_8);
            // The title is copied into the start of a zero-filled block, so the block is padded to
            // exactly 32 bytes.
            byte[] block = new byte[32];
            System.arraycopy(meta, 0, block, 0, meta.length);
            ex.getResponseHeaders().add("icy-metaint", "16");
            ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The declared length is 16 bytes of audio, one length byte, the 32-byte metadata
            // block and 16 more bytes, 65 in all.
            ex.sendResponseHeaders(200, 16 + 1 + 32 + 16);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(new byte[16]);
                // In ICY the length byte counts 16-byte units, so 2 announces the 32-byte block
                // that follows.
                out.write(2);
                out.write(block);
                out.write(new byte[16]);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void waitFor(PlayerState state) throws InterruptedException {
        // Stops as soon as any event has the state, or after about five seconds; the loop does not
        // fail on its own, but the assertions after it do.
        for (int i = 0; i < 500 && events.stream().noneMatch(e -> e.state == state); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void playThenMediaButtonStopGiveStateAndMetadataEvents() throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream/si1_hq.mp3";
        // Robolectric's media player prepares only sources it has info for, so this gives the URL
        // a one-hour duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(url), new HashMap<>()),
                new ShadowMediaPlayer.MediaInfo(3_600_000, 0));

        app.initStream("Signal 1", "The station", url, null, true, false);
        app.startStreaming();
        // startStreaming does not run the service; Robolectric only records the started intent,
        // which is then handed to a service built here.
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals("com.soldanex.signal1.action.PLAY", play.getAction());
        ServiceController<BauerStreamingService> service = Robolectric.buildService(BauerStreamingService.class, play)
                .create().startCommand(0, 1);
        waitFor(PlayerState.METADATA);

        // Events arrive in the order BUFFERING, PLAYING with type LIVE, then METADATA carrying the
        // raw ICY title text.
        assertEquals(PlayerState.BUFFERING, events.get(0).state);
        assertEquals(PlayerState.PLAYING, events.get(1).state);
        assertEquals(AudioEvent.AudioType.LIVE, events.get(1).type);
        assertTrue(app.isPlaying());
        AudioEvent metadata = events.get(2);
        assertEquals(PlayerState.METADATA, metadata.state);
        assertEquals("StreamTitle='Song - Band';", metadata.data.getString("metadata"));

        // A call takes the audio focus for a while: the stream is muted, then plays on and still pauses.
        service.get().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // After a transient loss and a gain the stream still plays, so the PAUSE_RESUME intent
        // that follows pauses it.
        service.get().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(app.isPlaying());
        service.withIntent(new Intent("com.soldanex.signal1.action.PAUSE_RESUME")).startCommand(0, 2);
        assertEquals(PlayerState.PAUSED, events.get(events.size() - 1).state);

        // The media button's stop goes through the app's receiver to the service.
        new StreamingIntentReceiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP)));
        // The receiver turns the KEYCODE_MEDIA_STOP key event into a STOP service start on the
        // app, which Robolectric records.
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("com.soldanex.signal1.action.STOP", stop.getAction());
        service.withIntent(stop).startCommand(0, 3);

        assertEquals(PlayerState.STOPPED, events.get(events.size() - 1).state);
        assertFalse(app.isPlaying());
    }
}
