package com.bratebex.listen.controller.activity;

import static com.bratebex.listen.controller.fragment.OnDemandSteps.idle;
import static com.bratebex.listen.controller.fragment.OnDemandSteps.row;
import static com.bratebex.listen.controller.fragment.OnDemandSteps.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.controller.fragment.OnDemandSteps;
import com.bratebex.listen.controller.fragment.PremiumDialogFragment;
import com.bratebex.listen.controller.fragment.StationsFragment;
import com.soldanex.signal1.AppStarter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.server.StubServer;

/** The live radio jobs, each from the app's start against the stubs server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class LiveRadioJobsTest {

    private StubServer server;
    private ListenMainApplication app;

    @Before
    public void setUp() throws Exception {
        server = AppStarter.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The app started, the consent OK'd and location granted (as the first tap of a station asks; see the Home test). */
    private MainActivity start() throws Exception {
        MainActivity main = OnDemandSteps.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app = ListenMainApplication.getInstance();
        return main;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean playing(String stationId) throws Exception {
        return until(() -> app.isPlaying() && app.currentStation.getId().equals(stationId), 5000);
    }

    private static Activity next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        return AppStarter.start(intent);
    }

    @Test
    public void homeShowsStationsAndPromosAndATapPlaysAfterTheLocationGrant() throws Exception {
        MainActivity main = OnDemandSteps.start();
        app = ListenMainApplication.getInstance();
        RecyclerView list = main.findViewById(R.id.recItems);
        View signalTwo = row(list, "Signal Two");
        assertTrue(OnDemandSteps.shows(signalTwo, app.appStationsFeed.getStationListItem("si2").stationNowPlaying.nowPlayingTrack));
        assertNotNull(row(list, "Try Signal Gold"));

        row(list, "Signal One").performClick();
        idle(300);
        assertFalse(app.isPlaying());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {0});
        assertTrue(playing("si1"));
        assertEquals("Signal One", text(main, R.id.txtNowPlayingLine1));
    }

    @Test
    public void stationsTabListsRelatedStationsFirstOnceEachAndPremiumOpensTheOffer() throws Exception {
        MainActivity main = start();
        main.onStationsButtonListener(null);
        idle(2000);
        RecyclerView list = StationsFragment.getInstance().getView().findViewById(R.id.recItems);
        StringBuilder order = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            idle(50);
            View v = list.findViewHolderForAdapterPosition(i).itemView;
            TextView name = v.findViewById(R.id.txtNowPlayingLine1);
            order.append(name != null ? name.getText() : "|").append(',');
        }
        // related to the app's stations (si1: si2, si3; si2: si1; si3: si1), each once; then all A-Z
        assertEquals("|,Signal Two,Signal Gold,Signal One,|,Signal Gold,Signal One,Signal Two,", order.toString());

        row(list, "Signal Gold").performClick();
        idle(500);
        assertTrue(main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof PremiumDialogFragment));
        assertFalse(app.isPlaying());
    }

    @Test
    public void playBarStopsAndPlaysAndStationChangesReachTheStream() throws Exception {
        MainActivity main = start();
        RecyclerView list = main.findViewById(R.id.recItems);
        row(list, "Signal One").performClick();
        assertTrue(playing("si1"));
        assertEquals(app.currentStation.getLqUrl(), ((com.renvolia.framework.controller.MainApplication) app).currentStation.getValue("lqUrl"));

        main.findViewById(R.id.btnPlayerPlayStop).performClick();
        assertTrue(until(() -> !app.isPlaying(), 3000));
        main.findViewById(R.id.btnPlayerPlayStop).performClick();
        assertTrue(playing("si1"));
        assertEquals("si1", app.settings.getString("lastPlayedStationId"));

        // a station that needs a login sends a logged-out user to log in, and plays after it
        main.changeStation(app.initFeed.getStation("si3"), false);
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("Sign in to hear Signal Gold", login.getStringExtra("incentiveText"));
        assertEquals("si1", app.currentStation.getId());
    }

    @Test
    public void nowPlayingShowsTheTrackAndRecentlyPlayed() throws Exception {
        MainActivity main = start();
        row(main.findViewById(R.id.recItems), "Signal One").performClick();
        assertTrue(playing("si1"));
        main.findViewById(R.id.btnNowPlaying).performClick();
        Activity nowPlaying = next(main);
        RecyclerView tracks = nowPlaying.findViewById(R.id.recTracklist);
        assertTrue(until(() -> tracks.getAdapter() != null && tracks.getAdapter().getItemCount() > 3, 5000));
        String track = app.appStationsFeed.getStationListItem("si1").stationNowPlaying.nowPlayingTrack;
        assertTrue(text(nowPlaying, R.id.txtNowPlayingLine2).contains(track));
    }

    @Test
    public void stationMoreOffersItsActionsAndCarModeChangesStation() throws Exception {
        MainActivity main = start();
        row(main.findViewById(R.id.recItems), "Signal One").performClick();
        assertTrue(playing("si1"));
        main.findViewById(R.id.btnMore).performClick();
        Activity more = next(main);
        assertEquals("Signal One playlist", text(more, R.id.txtPlaylist));
        assertEquals(View.VISIBLE, more.findViewById(R.id.lytSchedule).getVisibility());

        more.findViewById(R.id.txtMessage).performClick();
        Intent mail = shadowOf(more).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("studio@signalone.test", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        more.findViewById(R.id.txtShare).performClick();
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("I am listening to "));

        more.findViewById(R.id.txtCarMode).performClick();
        Activity car = next(more);
        car.findViewById(R.id.btnNext).performClick();
        assertTrue(until(() -> app.isPlaying() && !app.currentStation.getId().equals("si1"), 5000));
        AudioManager audio = (AudioManager) app.getSystemService(android.content.Context.AUDIO_SERVICE);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        car.findViewById(R.id.btnVolumeUp).performClick();
        assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        car.findViewById(R.id.btnPlayerPlayStop).performClick();
        assertTrue(until(() -> !app.isPlaying(), 3000));
    }

    @Test
    public void regionPickerSavesTheChosenRegionAndPlaysIt() throws Exception {
        MainActivity main = start();
        row(main.findViewById(R.id.recItems), "Signal Two").performClick();
        Activity region = next(main);
        idle(1000);
        View south = row(region.findViewById(R.id.recAllItems), "Signal Two South");
        south.findViewById(R.id.lytButton).performClick();
        assertTrue(until(() -> app.isPlaying() && app.currentStation.getHqUrl().contains("si2_south"), 5000));
        assertEquals("si2_south", app.locationSettings.getString("si2"));
    }

    @Test
    public void sleepTimerStopsPlaybackWhenItRunsOut() throws Exception {
        MainActivity main = start();
        row(main.findViewById(R.id.recItems), "Signal One").performClick();
        assertTrue(playing("si1"));
        main.startSleepTimerActivity();
        Activity sleep = next(main);
        ((TextView) sleep.findViewById(R.id.edtTime)).setText("00:02");
        sleep.findViewById(R.id.btnSet).performClick();
        assertEquals(View.VISIBLE, sleep.findViewById(R.id.btnCancel).getVisibility());
        assertTrue(until(() -> !app.isPlaying(), 5000));
        idle(1500);
        assertEquals(View.VISIBLE, sleep.findViewById(R.id.btnSet).getVisibility());
    }

    @Test
    public void headsetUnpluggedStopsAndThePlayKeyRestarts() throws Exception {
        MainActivity main = start();
        row(main.findViewById(R.id.recItems), "Signal One").performClick();
        assertTrue(playing("si1"));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertTrue(until(() -> !app.isPlaying(), 3000));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY)));
        assertTrue(playing("si1"));
        assertNull(app.postLoginStation);
    }
}
