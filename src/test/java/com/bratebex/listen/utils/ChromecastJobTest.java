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
 * With a connected cast session (the cast framework's objects are mocks) stations and episodes play on the cast device.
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

    @Test
    public void castSetUpAndTheStationPlaysLocally() throws Exception {
        MainActivity main = OnDemandSteps.start();
        assertTrue("chromecastEnabled", ListenMainApplication.getInstance().globalConfigFeed.getValue("si1", "chromecastEnabled").equals("true"));

        MenuItem cast = ((Toolbar) main.findViewById(R.id.tlbMain)).getMenu().findItem(R.id.media_route_menu_item);
        assertFalse(AimChromecast.getInstance().isInitialised());
        assertFalse(cast.isVisible());
        assertTrue(AimChromecast.getInstance().countObservers() > 0);

        // The user has allowed location (the player asks for it first) and taps a station on Home.
        org.robolectric.Shadows.shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        OnDemandSteps.row(main.findViewById(R.id.recItems), "Signal One").performClick();
        assertTrue(OnDemandSteps.until(() -> ListenMainApplication.getInstance().isPlaying(), 10_000));
        assertFalse(AimChromecast.getInstance().isConnected());
    }

    @Test
    public void aConnectedCastSessionPlaysTheTappedStationAndEpisodeOnTheCastDevice() throws Exception {
        CastContext castContext = mock(CastContext.class);
        SessionManager sessions = mock(SessionManager.class);
        CastSession session = mock(CastSession.class);
        RemoteMediaClient client = mock(RemoteMediaClient.class);
        when(castContext.getSessionManager()).thenReturn(sessions);
        when(session.getRemoteMediaClient()).thenReturn(client);
        when(session.isConnected()).thenReturn(true);
        try (MockedStatic<CastContext> cast = mockStatic(CastContext.class)) {
            cast.when(() -> CastContext.getSharedInstance(any())).thenReturn(castContext);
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
            OnDemandSteps.listen(40);
            app.stopOnDemand();

            // A cast device connects; the episode is tapped again, then the station on Home.
            ArgumentCaptor<SessionManagerListener<CastSession>> listener = ArgumentCaptor.forClass(SessionManagerListener.class);
            verify(sessions).addSessionManagerListener(listener.capture(), eq(CastSession.class));
            when(sessions.getCurrentCastSession()).thenReturn(session);
            listener.getValue().onSessionStarted(session, "session");
            OnDemandSteps.row(page, "Episode 25").findViewById(R.id.imgPlay).performClick();
            ArgumentCaptor<MediaInfo> media = ArgumentCaptor.forClass(MediaInfo.class);
            ArgumentCaptor<MediaLoadOptions> options = ArgumentCaptor.forClass(MediaLoadOptions.class);
            verify(client).load(media.capture(), options.capture());
            OnDemandItem episode = app.currentOnDemand;
            assertTrue(media.getValue().getContentId().endsWith("/stream/episode/42025_hq.mp3"));
            assertEquals(MediaInfo.STREAM_TYPE_BUFFERED, media.getValue().getStreamType());
            assertEquals("Episode 25", media.getValue().getMetadata().getString("title"));
            assertEquals(episode.chromecastCustomMetadata.get("images"), media.getValue().getMetadata().getString("images"));
            assertEquals(episode.chromecastCustomData, media.getValue().getCustomData());
            assertEquals(app.getOnDemandInfo(episode.id).position, options.getValue().getPlayPosition());
            assertTrue(options.getValue().getPlayPosition() >= 39_000);

            ((View) main.findViewById(R.id.txtMenuHome).getParent()).performClick();
            AppStarter.idleUntil(() -> false, 1000);
            OnDemandSteps.row(main.findViewById(R.id.recItems), "Signal One").performClick();
            verify(client, atLeast(2)).load(media.capture(), options.capture());
            assertEquals(StationManager.getInstance().isHq() ? app.currentStation.getHqChromecastUrl() : app.currentStation.getLqChromecastUrl(),
                    media.getValue().getContentId());
            assertEquals(MediaInfo.STREAM_TYPE_LIVE, media.getValue().getStreamType());
            assertEquals("Signal One", media.getValue().getMetadata().getString(MediaMetadata.KEY_TITLE));
            assertEquals("The biggest hits, all day", media.getValue().getMetadata().getString(MediaMetadata.KEY_SUBTITLE));

            // Nothing played on the phone meanwhile.
            assertNull(shadowOf(app).getNextStartedService());
            assertFalse(app.isPlaying());
        }
    }
}
