/*
 * Robolectric tests of casting in the listen app, each run against a stub server that is started
 * before the test and stopped after it. The Cast framework objects are Mockito mocks, and
 * castFramework() makes CastContext.getSharedInstance return them. Tests call it in a
 * try-with-resources before the activity starts, so the app finds the mocked context. After that,
 * connect() starts a session through the listener the app registered, and castPlays() reports the
 * last loaded media as playing through the callback the app registered. The first test leaves the
 * framework unmocked and expects casting to stay uninitialised and playback to stay on the phone.
 */
package com.bratebex.listen.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.controller.activity.LoginActivity;
import com.bratebex.listen.controller.activity.MainActivity;
import com.bratebex.listen.controller.fragment.AudiblesFragment;
import com.bratebex.listen.controller.fragment.OnDemandSteps;
import com.bratebex.listen.model.StationManager;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.renvolia.framework.chromecast.AimChromecast;
import com.renvolia.framework.player.OnDemandItem;
import com.renvolia.framework.player.StreamingApplication.PlayerState;
import com.soldanex.signal1.AppStarter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServer;

/**
 * Job 31: the config enables casting; with no cast device (no Play services) the button stays hidden and the app plays locally.
 * With a connected cast session (the cast framework's objects are mocks) stations and episodes play on the cast device, and
 * the app's player follows the cast player's status and progress.
 */
@RunWith(RobolectricTestRunner.class)
public class ChromecastJobTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppStarter.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * JUnit 4 builds a new test instance for each test, so each test gets fresh mocks and nothing
     * stubbed or recorded carries over between tests.
     */
    private final CastContext castContext = mock(CastContext.class);
    private final SessionManager sessions = mock(SessionManager.class);
    private final CastSession session = mock(CastSession.class);
    private final RemoteMediaClient client = mock(RemoteMediaClient.class);

    /** The app's cast framework: Play services there, no session yet. */
    private MockedStatic<CastContext> castFramework() {
        // Chains context to sessions and session to client, so any path the app takes through the
        // shared context ends at the client whose load and callback calls the tests verify. The
        // session reports itself connected, so the app can treat it as live once connect() hands
        // it over.
        when(castContext.getSessionManager()).thenReturn(sessions);
        when(session.getRemoteMediaClient()).thenReturn(client);
        when(session.isConnected()).thenReturn(true);
        // A static mock stays in force on this thread until it is closed, which is why callers
        // hold it in try-with-resources.
        MockedStatic<CastContext> cast = mockStatic(CastContext.class);
        cast.when(() -> CastContext.getSharedInstance(any())).thenReturn(castContext);
        return cast;
    }

    /** A cast device connects. */
    private void connect() {
        // forClass cannot express the generic type, so the raw listener class is captured.
        ArgumentCaptor<SessionManagerListener<CastSession>> listener = ArgumentCaptor.forClass(SessionManagerListener.class);
        // verify defaults to exactly one call, so this passes only after the app has registered a
        // single CastSession listener, which means after OnDemandSteps.start().
        verify(sessions).addSessionManagerListener(listener.capture(), eq(CastSession.class));
        // The current session is stubbed before the event fires, so code that reacts to
        // onSessionStarted and asks for the current session finds it.
        when(sessions.getCurrentCastSession()).thenReturn(session);
        listener.getValue().onSessionStarted(session, "session");
    }

    /** The cast device reports that it plays the media last loaded. */
    private void castPlays() {
        ArgumentCaptor<MediaInfo> media = ArgumentCaptor.forClass(MediaInfo.class);
        // After several loads, for example an episode and then a station, getValue returns the
        // last captured MediaInfo, and the device then reports that one as its current media.
        verify(client, atLeastOnce()).load(media.capture(), any(MediaLoadOptions.class));
        when(client.getMediaInfo()).thenReturn(media.getValue());
        when(client.getPlayerState()).thenReturn(com.google.android.gms.cast.MediaStatus.PLAYER_STATE_PLAYING);
        ArgumentCaptor<RemoteMediaClient.Callback> callback = ArgumentCaptor.forClass(RemoteMediaClient.Callback.class);
        // The app must have registered exactly one callback on the client by now.
        verify(client).registerCallback(callback.capture());
        // A status update makes the app read the stubbed media info and the PLAYING state.
        callback.getValue().onStatusUpdated();
    }

    @Test
    public void castSetUpAndTheStationPlaysLocally() throws Exception {
        MainActivity main = OnDemandSteps.start();
        assertTrue("chromecastEnabled", ListenMainApplication.getInstance().globalConfigFeed.getValue("si1", "chromecastEnabled").equals("true"));

        // No CastContext mock is installed here, so the test expects casting to be uninitialised
        // and the route button hidden, while observers are already subscribed to AimChromecast.
        MenuItem cast = ((Toolbar) main.findViewById(R.id.tlbMain)).getMenu().findItem(R.id.media_route_menu_item);
        assertFalse(AimChromecast.getInstance().isInitialised());
        assertFalse(cast.isVisible());
        assertTrue(AimChromecast.getInstance().countObservers() > 0);

        // The user has allowed location (the player asks for it first) and taps a station on Home.
        org.robolectric.Shadows.shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        OnDemandSteps.row(main.findViewById(R.id.recItems), "Signal One").performClick();
        // Playback must start locally within 10 s and must not report a cast connection.
        assertTrue(OnDemandSteps.until(() -> ListenMainApplication.getInstance().isPlaying(), 10_000));
        assertFalse(AimChromecast.getInstance().isConnected());
    }

    @Test
    public void aConnectedCastSessionPlaysTheTappedStationAndEpisodeOnTheCastDevice() throws Exception {
        // The static mock is opened before the activity starts and closed when the block ends.
        try (MockedStatic<CastContext> cast = castFramework()) {
            MainActivity main = OnDemandSteps.start();
            ListenMainApplication app = ListenMainApplication.getInstance();
            shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);

            // Episode 25 is heard on the phone for 40 s and stopped.
            main.findViewById(R.id.lytMenuShows).performClick();
            OnDemandSteps.idle(1000);
            OnDemandSteps.row(main.findViewById(R.id.recItems), "The Signal Podcast").findViewById(R.id.lytButton).performClick();
            assertTrue(OnDemandSteps.until(() -> AudiblesFragment.getInstance() != null && AudiblesFragment.getInstance().getView() != null, 3000));
            RecyclerView page = AudiblesFragment.getInstance().getView().findViewById(R.id.recItems);
            assertTrue(OnDemandSteps.until(() -> OnDemandSteps.row(page, "Episode 25") != null, 5000));
            OnDemandSteps.row(page, "Episode 25").findViewById(R.id.imgPlay).performClick();
            assertTrue(OnDemandSteps.until(() -> app.getCurrentOnDemandState() == PlayerState.PLAYING, 5000));
            // The 40 s of local listening gives the episode a saved position, which the cast load
            // later resumes from.
            OnDemandSteps.listen(40);
            app.stopOnDemand();

            // A cast device connects; the episode is tapped again, then the station on Home.
            connect();
            OnDemandSteps.row(page, "Episode 25").findViewById(R.id.imgPlay).performClick();
            ArgumentCaptor<MediaInfo> media = ArgumentCaptor.forClass(MediaInfo.class);
            ArgumentCaptor<MediaLoadOptions> options = ArgumentCaptor.forClass(MediaLoadOptions.class);
            // Exactly one load is expected: the first play of the episode happened before
            // connect(), so only the second tap reached the client.
            verify(client).load(media.capture(), options.capture());
            OnDemandItem episode = app.currentOnDemand;
            // The episode goes out as a buffered stream of its HQ file, and its title, images and
            // custom data are taken from the app's current on-demand item.
            assertTrue(media.getValue().getContentId().endsWith("/stream/episode/42025_hq.mp3"));
            assertEquals(MediaInfo.STREAM_TYPE_BUFFERED, media.getValue().getStreamType());
            assertEquals("Episode 25", media.getValue().getMetadata().getString("title"));
            assertEquals(episode.chromecastCustomMetadata.get("images"), media.getValue().getMetadata().getString("images"));
            assertEquals(episode.chromecastCustomData, media.getValue().getCustomData());
            // The load resumes at the stored position, which must be at least 39 000 ms, within a
            // second of the 40 s listened.
            assertEquals(app.getOnDemandInfo(episode.id).position, options.getValue().getPlayPosition());
            assertTrue(options.getValue().getPlayPosition() >= 39_000);

            // The logged-out user's preview ends on the cast device too: it pauses there and the login opens.
            castPlays();
            assertEquals(PlayerState.PLAYING, app.getCurrentOnDemandState());
            ArgumentCaptor<RemoteMediaClient.ProgressListener> progress = ArgumentCaptor.forClass(RemoteMediaClient.ProgressListener.class);
            // Feeding 61 000 of 1 800 000 ms through the one registered progress listener must set
            // the stored position to 61 000, and at that point the app toggles playback on the
            // client and starts LoginActivity.
            verify(client).addProgressListener(progress.capture(), anyLong());
            progress.getValue().onProgressUpdated(61_000, 1_800_000);
            assertEquals(61_000, app.getOnDemandInfo(episode.id).position);
            verify(client).togglePlayback();
            assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

            ((View) main.findViewById(R.id.txtMenuHome).getParent()).performClick();
            // The condition is never true, so this idles for the full second and lets the Home
            // screen settle before its row is tapped.
            AppStarter.idleUntil(() -> false, 1000);
            OnDemandSteps.row(main.findViewById(R.id.recItems), "Signal One").performClick();
            // atLeast(2) counts the episode load plus this one, and the captors now hold the
            // station's values last.
            verify(client, atLeast(2)).load(media.capture(), options.capture());
            // The content URL follows the station manager's quality: the HQ cast URL when isHq,
            // otherwise the LQ one.
            assertEquals(StationManager.getInstance().isHq() ? app.currentStation.getHqChromecastUrl() : app.currentStation.getLqChromecastUrl(),
                    media.getValue().getContentId());
            assertEquals(MediaInfo.STREAM_TYPE_LIVE, media.getValue().getStreamType());
            assertEquals("Signal One", media.getValue().getMetadata().getString(MediaMetadata.KEY_TITLE));
            assertEquals("The biggest hits, all day", media.getValue().getMetadata().getString(MediaMetadata.KEY_SUBTITLE));

            // Nothing played on the phone meanwhile.
            assertNull(shadowOf(app).getNextStartedService());

            // The station plays on the cast device: the play bar's button stops it there.
            castPlays();
            assertTrue(app.isPlaying());
            // Clears the recorded calls, so the never() check below covers only the tap on the
            // play bar button.
            clearInvocations(client);
            main.findViewById(R.id.btnPlayerPlayStop).performClick();
            verify(client).stop();
            verify(client, never()).load(any(), any());
        }
    }

    @Test
    public void castingAStationStopsThePhonePlayingBeforeTheSessionConnected() throws Exception {
        // The station first plays on the phone. After connect(), tapping another station must load
        // it on the client and bring the phone player to STOPPED within 5 s.
        try (MockedStatic<CastContext> cast = castFramework()) {
            MainActivity main = OnDemandSteps.start();
            ListenMainApplication app = ListenMainApplication.getInstance();
            shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
            OnDemandSteps.row(main.findViewById(R.id.recItems), "Signal One").performClick();
            assertTrue(OnDemandSteps.until(app::isPlaying, 10_000));

            connect();
            OnDemandSteps.row(main.findViewById(R.id.recItems), "Signal Chill").performClick();
            verify(client, atLeastOnce()).load(any(), any());
            assertTrue(OnDemandSteps.until(() -> !app.isPlaying(), 5_000));
            assertEquals(PlayerState.STOPPED, app.getCurrentStreamingState());
        }
    }
}
