/*
 * Drives the live-radio flows of the app end to end under Robolectric, against a stub server that
 * is started before each test and stopped after it. Three shadows replace platform services. The
 * fused location client returns whatever Location the static fix holds. The geocoder answers every
 * name with one fixed point. The media session records the media-button PendingIntent so that a
 * test can send key events through it. setUp clears fix, so a test that needs a device location
 * must call fix before the app starts. Most tests begin with start, which also grants fine
 * location and caches the application in app, and then tap views and poll app state through
 * playing, until and next.
 */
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
import android.app.PendingIntent;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.controller.fragment.OnDemandSteps;
import com.bratebex.listen.controller.fragment.PremiumDialogFragment;
import com.bratebex.listen.controller.fragment.StationsFragment;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.soldanex.signal1.AppStarter;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaSession;

import stubs.server.StubServer;

/**
 * The live radio jobs, each from the app's start against the stubs server, on a device with Google Play services
 * (fused location) and a geocoder, and with the system's media session service, as the shadows below answer for them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp", shadows = {LiveRadioJobsTest.PlayServicesLocation.class, LiveRadioJobsTest.PlatformGeocoder.class,
        LiveRadioJobsTest.SessionService.class})
public class LiveRadioJobsTest {

    /** The device's Google Play services: the fused location provider answers with the device's last fix. */
    @Implements(FusedLocationProviderClient.class)
    public static class PlayServicesLocation {
        /**
         * Shared by every test because it is static. setUp resets it to null and fix() sets it, so
         * getLastLocation yields a task completed with null unless a test set a location first.
         */
        static Location fix;

        /**
         * Returns a task that is already complete, so the app's listeners get the fix at once
         * instead of waiting on a real provider.
         */
        @Implementation
        protected Task<Location> getLastLocation() {
            return Tasks.forResult(fix);
        }
    }

    /** The device's geocoder: it finds every postcode in Bristol (BS1). */
    @Implements(Geocoder.class)
    public static class PlatformGeocoder {
        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            // Ignores both name and max and builds a fresh one-element list each call, so every
            // postcode search in the region test lands on these same coordinates.
            Address address = new Address(Locale.UK);
            address.setLatitude(51.4545);
            address.setLongitude(-2.5879);
            return Collections.singletonList(address);
        }
    }

    /** The system's media session service: it keeps the media-button receiver a session sets, to send it the keys. */
    @Implements(MediaSession.class)
    public static class SessionService extends ShadowMediaSession {
        /**
         * Static so the test can read it after the app's session set it. It stays null until some
         * session calls setMediaButtonReceiver, so the headset test reads it only once playback
         * has begun.
         */
        static PendingIntent mediaButtonReceiver;

        /**
         * Replaces the shadow's own handling and only stores the intent. A later call overwrites
         * an earlier one, so the last session to set a receiver is the one the test sends to.
         */
        @Implementation
        protected void setMediaButtonReceiver(PendingIntent receiver) {
            mediaButtonReceiver = receiver;
        }
    }

    // Builds a Location with provider "fused" and stores it as the shadow's fix in one step. It
    // returns that same object so that a test can compare it with app.currentLocation by equals,
    // as the later-start test does.
    private static Location fix(double lat, double lon) {
        Location location = new Location("fused");
        location.setLatitude(lat);
        location.setLongitude(lon);
        return PlayServicesLocation.fix = location;
    }

    private StubServer server;
    private ListenMainApplication app;

    @Before
    public void setUp() throws Exception {
        // A fresh stub server per test. tearDown stops it, so no test sees another's server state.
        server = AppStarter.startServer();
        // Static state outlives the test instance, so clearing it here keeps a fix set by one test
        // from reaching the next.
        PlayServicesLocation.fix = null;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The app started, the consent OK'd and location granted (as the first tap of a station asks; see the Home test). */
    private MainActivity start() throws Exception {
        // Permission is granted only after OnDemandSteps.start returns. The first station tap in
        // these tests then plays at once; the home test covers the path where the tap must first
        // ask.
        MainActivity main = OnDemandSteps.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Cached so that helpers such as playing can read the running application's state.
        app = ListenMainApplication.getInstance();
        return main;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // Looks the title up inside lytControls only, because list rows also carry txtNowPlayingLine1
    // (the stations test reads it per row), and a page-wide lookup could find a row instead of the
    // play bar.
    private static String playBar(Activity activity) {
        return ((TextView) activity.findViewById(R.id.lytControls).findViewById(R.id.txtNowPlayingLine1)).getText().toString();
    }

    private boolean playing(String stationId) throws Exception {
        // The && short-circuits, so currentStation.getId is read only after isPlaying is true. The
        // condition is handed to until with a bound of 5000.
        return until(() -> app.isPlaying() && app.currentStation.getId().equals(stationId), 5000);
    }

    private static Activity next(Activity from) throws Exception {
        // Takes the next activity that 'from' started, fails the test if there is none, and brings
        // it up through AppStarter.start so the test can act on the screen just opened.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        return AppStarter.start(intent);
    }

    @Test
    public void homeShowsStationsAndPromosAndATapPlaysAfterTheLocationGrant() throws Exception {
        // Uses OnDemandSteps.start rather than start(), so location is not granted yet and the
        // first station tap has to ask for it.
        MainActivity main = OnDemandSteps.start();
        app = ListenMainApplication.getInstance();
        RecyclerView list = main.findViewById(R.id.recItems);
        View signalTwo = row(list, "Signal Two");
        // The Signal Two row must show the same now-playing track that the app's stations feed
        // holds for si2.
        assertTrue(OnDemandSteps.shows(signalTwo, app.appStationsFeed.getStationListItem("si2").stationNowPlaying.nowPlayingTrack));
        assertNotNull(row(list, "Try Signal Gold"));

        row(list, "Signal One").performClick();
        // With location not yet granted, the tap asks for the permission instead of playing; idle
        // lets that request go out before the check.
        idle(300);
        assertFalse(app.isPlaying());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Replays the system's answer using the request code the activity itself used, with 0 (the
        // value of PERMISSION_GRANTED) as the result. The held play goes ahead only after this
        // call.
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {0});
        assertTrue(playing("si1"));
        assertEquals("Signal One", playBar(main));

        // the promo on top of the page follows its link: a web page in the in-app browser
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.lytButton).performClick();
        // Gives the promo's link time to open the in-app browser before its last loaded URL is
        // read.
        idle(500);
        String page = shadowOf((WebView) main.findViewById(R.id.webBrowser)).getLastLoadedUrl();
        // The promo link resolves to a page on the stub server, whose port comes from
        // AppStarter.PORT.
        assertEquals("http://127.0.0.1:" + AppStarter.PORT + "/web/promo/win-tickets", page);
    }

    @Test
    public void stationsTabListsRelatedStationsFirstOnceEachAndPremiumOpensTheOffer() throws Exception {
        MainActivity main = start();
        // Calls the tab's click handler directly and passes null as the clicked view.
        main.onStationsButtonListener(null);
        idle(2000);
        RecyclerView list = StationsFragment.getInstance().getView().findViewById(R.id.recItems);
        StringBuilder order = new StringBuilder();
        // Walks every adapter position. It scrolls first because findViewHolderForAdapterPosition
        // returns null for rows that are not laid out.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            idle(50);
            View v = list.findViewHolderForAdapterPosition(i).itemView;
            TextView name = v.findViewById(R.id.txtNowPlayingLine1);
            // Rows with no txtNowPlayingLine1, such as the section heads, append "|", so the
            // string records both names and breaks. For example, a head followed by two stations
            // gives "|,A,B,".
            order.append(name != null ? name.getText() : "|").append(',');
        }
        // related to the app's stations (si1: si2, si3; si2: si1; si3: si1), each once; then all A-Z
        assertEquals("|,Signal Two,Signal Gold,Signal One,|,Signal Chill,Signal Gold,Signal One,Signal Talk,Signal Two,", order.toString());

        row(list, "Signal Gold").performClick();
        // Signal Gold needs premium for this unpaid user, so the tap opens PremiumDialogFragment
        // and nothing starts playing.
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
        // The cast reads the framework MainApplication's own currentStation field, since fields
        // are not virtual. The two fields have different types, so this checks that the framework
        // copy carries the same lqUrl as the app's station.
        assertEquals(app.currentStation.getLqUrl(), ((com.renvolia.framework.controller.MainApplication) app).currentStation.getValue("lqUrl"));

        // The same button stops and restarts the stream; each tap is followed by a wait for the
        // new state.
        main.findViewById(R.id.btnPlayerPlayStop).performClick();
        assertTrue(until(() -> !app.isPlaying(), 3000));
        main.findViewById(R.id.btnPlayerPlayStop).performClick();
        assertTrue(playing("si1"));
        // The last station played is persisted under lastPlayedStationId; the later-start test
        // seeds this same key.
        assertEquals("si1", app.settings.getString("lastPlayedStationId"));

        // a station that needs a login sends a logged-out user to log in, and plays after it
        main.changeStation(app.initFeed.getStation("si3"), false);
        // A station that needs a login starts LoginActivity with an incentive text, and leaves si1
        // as the current station until the login result comes back.
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("Sign in to hear Signal Gold", login.getStringExtra("incentiveText"));
        assertEquals("si1", app.currentStation.getId());
        Activity email = AppStarter.start(login);
        ((EditText) email.findViewById(R.id.edtEmail)).setText("sam@example.test");
        email.findViewById(R.id.lytButton).performClick();
        // Waits up to 10000 for the screen the email step leads to.
        Activity password = AppStarter.follow(email, 10_000);
        ((EditText) password.findViewById(R.id.edtPassword)).setText("listen123");
        password.findViewById(R.id.lytButton).performClick();
        // Robolectric's web view loads nothing, so LoginJobTest's helper fetches the hidden page
        // and reports it finished, letting the login complete.
        LoginJobTest.finishWebPage(password.findViewById(R.id.webHidden));
        assertTrue(until(app::isUserLoggedIn, 10_000));
        // Delivers RESULT_OK for the login intent to main. This is what makes the held station,
        // si3, play.
        shadowOf(main).receiveResult(login, Activity.RESULT_OK, null);
        assertTrue(playing("si3"));
    }

    @Test
    public void nowPlayingShowsTheTrackRecentlyPlayedAndRelatedEpisodes() throws Exception {
        MainActivity main = start();
        row(main.findViewById(R.id.recItems), "Signal One").performClick();
        assertTrue(playing("si1"));
        main.findViewById(R.id.btnNowPlaying).performClick();
        Activity nowPlaying = next(main);
        RecyclerView tracks = nowPlaying.findViewById(R.id.recTracklist);
        // The tracklist fills only after a fetch, so the test waits until the adapter exists and
        // holds more than 3 rows.
        assertTrue(until(() -> tracks.getAdapter() != null && tracks.getAdapter().getItemCount() > 3, 5000));
        String track = app.appStationsFeed.getStationListItem("si1").stationNowPlaying.nowPlayingTrack;
        assertTrue(text(nowPlaying, R.id.txtNowPlayingLine2).contains(track));
        RecyclerView episodes = nowPlaying.findViewById(R.id.recAudibles);
        // Related episodes load separately from the tracklist, so this polls until the expected
        // episode row appears.
        assertTrue(until(() -> row(episodes, "Breakfast with Sam - ") != null, 5000));
    }

    @Test
    public void stationMoreOffersItsActionsAndCarModeChangesStation() throws Exception {
        MainActivity main = start();
        row(main.findViewById(R.id.recItems), "Signal One").performClick();
        assertTrue(playing("si1"));
        main.findViewById(R.id.btnMore).performClick();
        Activity more = next(main);
        assertEquals("Signal One playlist", text(more, R.id.txtPlaylist));
        // The schedule section is shown for a station that has one.
        assertEquals(View.VISIBLE, more.findViewById(R.id.lytSchedule).getVisibility());

        more.findViewById(R.id.txtMessage).performClick();
        // The message tap starts a chooser. Its EXTRA_INTENT is the mail intent, whose first
        // EXTRA_EMAIL recipient is the station's studio address.
        Intent mail = shadowOf(more).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("studio@signalone.test", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        more.findViewById(R.id.txtShare).performClick();
        // This start is read from the application's shadow, not the More activity's.
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("I am listening to "));

        more.findViewById(R.id.txtCarMode).performClick();
        Activity car = next(more);
        // brand SI1: Signal One, Signal Gold (premium-only), Signal Talk (sign-in), Signal Chill; the user is unpaid and logged out
        car.findViewById(R.id.btnNext).performClick();
        // From Signal One, Next passes over the stations this user may not hear and lands on si5;
        // Previous goes back to si1.
        assertTrue(playing("si5"));
        car.findViewById(R.id.btnPrevious).performClick();
        assertTrue(playing("si1"));
        AudioManager audio = (AudioManager) app.getSystemService(android.content.Context.AUDIO_SERVICE);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        car.findViewById(R.id.btnVolumeUp).performClick();
        // One tap on volume up raises STREAM_MUSIC by exactly one step.
        assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        car.findViewById(R.id.btnPlayerPlayStop).performClick();
        assertTrue(until(() -> !app.isPlaying(), 3000));
    }

    @Test
    public void regionPickerListsRegionsNearTheDeviceOrAPostcodeAndPlaysTheChoice() throws Exception {
        // Set before start, so the app's location read returns this point.
        fix(53.80, -1.55); // Leeds
        MainActivity main = start();
        // Signal Two is chosen by region, so the tap opens the region picker instead of playing.
        row(main.findViewById(R.id.recItems), "Signal Two").performClick();
        Activity region = next(main);
        RecyclerView near = region.findViewById(R.id.recNearItems);
        assertTrue(until(() -> near.getAdapter().getItemCount() == 3, 5000));
        // For a northern fix, the near list holds 3 regions with North first.
        assertEquals(0, OnDemandSteps.position(near, "Signal Two North"));

        EditText postcode = region.findViewById(R.id.edtPostcode);
        postcode.setText("BS1 4DJ");
        // IME_ACTION_SEARCH stands in for the keyboard's search key. The geocoder shadow turns the
        // postcode into its fixed point, and West comes first for it.
        postcode.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView found = region.findViewById(R.id.recSearchItems);
        assertTrue(until(() -> found.getAdapter().getItemCount() == 3, 5000));
        assertEquals(0, OnDemandSteps.position(found, "Signal Two West"));

        View south = row(region.findViewById(R.id.recAllItems), "Signal Two South");
        south.findViewById(R.id.lytButton).performClick();
        // A region choice is seen in the stream URL, so the check is on getHqUrl rather than the
        // station id.
        assertTrue(until(() -> app.isPlaying() && app.currentStation.getHqUrl().contains("si2_south"), 5000));
        // The chosen region id is stored under the station id in locationSettings; the later-start
        // test seeds exactly this pair.
        assertEquals("si2_south", app.locationSettings.getString("si2"));
    }

    @Test
    public void aLaterStartPlaysTheLastStationOnceTheDeviceLocationIsIn() throws Exception {
        // as an earlier run left the device: location granted, a fix cached, Signal Two South played last
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The fix is set before the app starts so that the start-up location read finds it.
        Location london = fix(51.51, -0.13);
        app = ListenMainApplication.getInstance();
        app.settings.set("lastPlayedStationId", "si2");
        // Each settings store is saved after its set, so the values are in place when the app
        // starts below.
        app.settings.save();
        app.locationSettings.set("si2", "si2_south");
        app.locationSettings.save();
        MainActivity main = OnDemandSteps.start();
        assertTrue(until(() -> app.isPlaying() && app.currentStation.getHqUrl().contains("si2_south"), 5000));
        // Equal to the object fix returned, showing that the app took the fused provider's
        // location.
        assertEquals(london, app.currentLocation);
        assertEquals("Signal Two", playBar(main));
    }

    @Test
    public void sleepTimerCancelledPlaysOnChangedStopsPlaybackWhenItRunsOut() throws Exception {
        MainActivity main = start();
        row(main.findViewById(R.id.recItems), "Signal One").performClick();
        assertTrue(playing("si1"));
        // Opens the sleep screen directly through the activity's method rather than a button.
        main.startSleepTimerActivity();
        Activity sleep = next(main);
        TextView time = sleep.findViewById(R.id.edtTime);
        time.setText("00:02");
        sleep.findViewById(R.id.btnSet).performClick();
        // The first timer is cancelled before it runs out. The screen finishes, and after idling
        // past the short time the stream still plays.
        sleep.findViewById(R.id.btnCancel).performClick();
        assertTrue(sleep.isFinishing());
        idle(3000);
        assertTrue(app.isPlaying());

        main.startSleepTimerActivity();
        sleep = next(main);
        time = sleep.findViewById(R.id.edtTime);
        time.setText("10:00");
        sleep.findViewById(R.id.btnSet).performClick();
        // Edit lets a running long timer be replaced with the short one. While a timer runs,
        // Cancel is shown.
        sleep.findViewById(R.id.btnEdit).performClick();
        time.setText("00:02");
        sleep.findViewById(R.id.btnSet).performClick();
        assertEquals(View.VISIBLE, sleep.findViewById(R.id.btnCancel).getVisibility());
        assertTrue(until(() -> !app.isPlaying(), 5000));
        idle(1500);
        // Once playback has stopped, the screen goes back to showing Set for a new timer.
        assertEquals(View.VISIBLE, sleep.findViewById(R.id.btnSet).getVisibility());
    }

    @Test
    public void headsetUnpluggedOrThePauseKeyStopsAndThePlayKeyRestarts() throws Exception {
        MainActivity main = start();
        row(main.findViewById(R.id.recItems), "Signal One").performClick();
        assertTrue(playing("si1"));
        // ACTION_AUDIO_BECOMING_NOISY is the broadcast Android sends when the audio output leaves
        // headphones, and it must stop playback.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertTrue(until(() -> !app.isPlaying(), 3000));
        // the play key as Android sends it, through the session's media-button receiver
        SessionService.mediaButtonReceiver.send(app, 0, new Intent()
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY)));
        // The play key resumes the same station directly.
        assertTrue(playing("si1"));
        // postLoginStation stays null, so nothing is being held for a login.
        assertNull(app.postLoginStation);
        // The pause key comes as a plain ACTION_MEDIA_BUTTON broadcast rather than through the
        // session's receiver, so both routes are exercised.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE)));
        assertTrue(until(() -> !app.isPlaying(), 3000));
    }
}
