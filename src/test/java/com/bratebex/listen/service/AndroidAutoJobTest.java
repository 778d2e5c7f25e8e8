/*
 * Acts as a car's media browser and controller against the app's browse service, with the
 * on-demand service bound so episodes can play. browse() calls onLoadChildren and waits for the
 * result to arrive, then returns the media ids. control() calls the media session's callback
 * binder by reflection and then idles a second. title() reads the session's current metadata. The
 * tests check the browse ids, what plays after play, next and previous commands, and the title the
 * session shows.
 */
package com.bratebex.listen.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;

import androidx.media.BrowseResult;
import androidx.media.MediaBrowserServiceCompat;

import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.controller.fragment.OnDemandSteps;
import com.bratebex.listen.model.BookmarkManager;
import com.renvolia.framework.utils.MediaSessionHandler;
import com.soldanex.signal1.AppStarter;

import java.util.List;
import java.util.stream.Collectors;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubs.server.StubServer;

/** Job 30: Android Auto connects to the app's browse service, browses it and plays, skips and shows what plays. */
@RunWith(RobolectricTestRunner.class)
public class AndroidAutoJobTest {

    /**
     * The caller package passed to onGetRoot and to every command sent through control().
     */
    private static final String CAR = "com.google.android.projection.gearhead";
    /**
     * Base address of the stubs server, used by the direct HTTP calls that set up a signed-in
     * user's data.
     */
    private static final String STUBS = "http://localhost:" + AppStarter.PORT + "/";
    private StubServer server;
    private final ListenMainApplication app = ListenMainApplication.getInstance();

    @Before
    public void setUp() throws Exception {
        server = AppStarter.startServer();
        // The on-demand service must be bindable before any episode is played through the session.
        OnDemandSteps.bindOnDemandService();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aCarBrowsesTheStoppedAppPlaysSkipsAndShowsWhatPlays() throws Exception {
        // create().bind() runs the service's onCreate and onBind with the browser-service action,
        // as a connecting media browser would.
        BauerAndroidAutoService service = Robolectric.buildService(BauerAndroidAutoService.class,
                new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)).create().bind().get();
        assertEquals("__ROOT__", service.onGetRoot(CAR, 1, null).getRootId());
        // Featured stations play from the root (one with regions opens them); premium ones stay hidden.
        assertEquals(List.of("___STATION__/si1|live", "__HOME__|si2", "__MORE_STATIONS__"), browse(service, "__ROOT__"));
        // Stations reached through More carry the __ALL_STATION__ prefix, while si2, which has
        // regions, keeps its __HOME__ id in both lists.
        assertEquals(List.of("__ALL_STATION__/si1|live", "__HOME__|si2", "__ALL_STATION__/si4|live", "__ALL_STATION__/si5|live"), browse(service, "__MORE_STATIONS__"));

        control("onPlayFromMediaId", "___STATION__/si1|live");
        // Playback starts asynchronously, so until() keeps running the looper and the started
        // services until the stream plays and the title matches.
        assertTrue(OnDemandSteps.until(() -> app.isPlaying() && "Signal One".equals(title()), 10_000));
        assertEquals("si1", app.currentStation.getId());

        // A region's list is the queue: next and previous step through it.
        control("onPlayFromMediaId", browse(service, "__HOME__|si2").get(0));
        // Each control call idles a second, so the station id can be checked right after it
        // without a wait.
        control("onNext");
        assertEquals("si2_south", app.currentStation.getId());
        control("onPrevious");
        assertEquals("si2_north", app.currentStation.getId());
        control("onPrevious"); // the first stays
        assertEquals("si2_north", app.currentStation.getId());

        // A show's episodes, likewise.
        control("onPlayFromMediaId", browse(service, "__SHOWS__|Deep Dive").get(0));
        // onNext moves from 43012 to 43011, the next item of that show's list.
        assertTrue(OnDemandSteps.until(() -> app.isOnDemandPlaying() && "43012".equals(app.currentOnDemand.id), 10_000));
        control("onNext");
        assertTrue(OnDemandSteps.until(() -> app.isOnDemandPlaying() && "43011".equals(app.currentOnDemand.id), 10_000));
        assertTrue(title(), title().endsWith("Season 2, Episode 5"));

        control("onPlayFromMediaId", "___STATION__/si1|live");
        // Switching back to a live station must end on-demand playback, so isOnDemandPlaying has
        // to be false as well.
        assertTrue(OnDemandSteps.until(() -> app.isPlaying() && !app.isOnDemandPlaying() && "Signal One".equals(title()), 10_000));
    }

    @Test
    public void aSignedInUsersCarAlsoListsShowsAndBookmarksAndPlaysABookmark() throws Exception {
        // Sam signed in on the phone earlier and bookmarked an episode: the app keeps the user id and token.
        OkHttpClient http = new OkHttpClient();
        // The stubs server returns the session token in the X-Authorization header, and the next
        // call sends it back as Authorization.
        String token = http.newCall(new Request.Builder().url(STUBS + "api/login/").post(new FormBody.Builder().add("appid", "si1_and")
                .add("email", "sam@example.test").add("password", "listen123").build()).build()).execute().header("X-Authorization");
        // Bookmarks episode 42025 on the server for the signed-in user. The response is closed
        // because its body is not needed.
        http.newCall(new Request.Builder().url(STUBS + "subscriptions").header("Authorization", token).post(RequestBody.create(
                "{\"type\": \"bookmark\", \"region_code\": \"GB\", \"source\": \"si1\", \"entity_metadata\": [{\"entity_id\": 42025, "
                        + "\"entity_type\": \"podcast_episode\"}]}", MediaType.get("application/json"))).build()).execute().close();
        // A user id and token in the saved settings make the app start as signed in, without the
        // login screen.
        app.settings.set("userIdv9", "1001");
        app.settings.set("authorizationToken", token);
        app.settings.save();

        BauerAndroidAutoService service = Robolectric.buildService(BauerAndroidAutoService.class,
                new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)).create().bind().get();
        service.onGetRoot(CAR, 1, null);
        // the root lists what is loaded when it is asked for (nothing tells the car of later changes): asked again once
        // the bookmarks are in, as when the car comes back to it
        browse(service, "__ROOT__");
        // The bookmarks load from the server in the background, so this waits up to 15 s for them.
        assertTrue(OnDemandSteps.until(() -> !BookmarkManager.getInstance().getBookmarkAudibles().isEmpty(), 15_000));
        assertTrue(browse(service, "__ROOT__").containsAll(List.of("__SHOWS__", "__BOOKMARKS__")));
        control("onPlayFromMediaId", browse(service, "__BOOKMARKS__").get(0));
        // String.valueOf turns a missing title into "null" so endsWith cannot throw before the
        // metadata is set.
        assertTrue(OnDemandSteps.until(() -> app.isOnDemandPlaying() && String.valueOf(title()).endsWith("| Episode 25"), 10_000));
    }

    private static List<String> browse(BauerAndroidAutoService service, String id) throws Exception {
        // The service may send its items after onLoadChildren returns, so items is polled until it
        // is set.
        BrowseResult result = new BrowseResult();
        service.onLoadChildren(id, result);
        // The id is the failure message, which names the node that never answered.
        assertTrue(id, OnDemandSteps.until(() -> result.items != null, 15_000));
        return result.items.stream().map(MediaBrowserCompat.MediaItem::getMediaId).collect(Collectors.toList());
    }

    /** A command of the car's media controller, as Android hands it to the media session (its callback binder). */
    private static void control(String command, String... mediaId) throws Exception {
        // mCbStub is the session's callback binder. Calling its methods by reflection delivers a
        // command the way a remote controller's call arrives.
        Object binder = ReflectionHelpers.getField(MediaSessionHandler.getInstance(RuntimeEnvironment.getApplication())
                .getMediaSession().getMediaSession(), "mCbStub");
        // Every command begins with the caller package and two ints, both 1 here.
        // onPlayFromMediaId also takes the media id and a null extras Bundle.
        ClassParameter<?>[] from = {ClassParameter.from(String.class, CAR), ClassParameter.from(int.class, 1), ClassParameter.from(int.class, 1)};
        ReflectionHelpers.callInstanceMethod(binder, command, mediaId.length == 0 ? from : new ClassParameter<?>[] {from[0], from[1], from[2],
                ClassParameter.from(String.class, mediaId[0]), ClassParameter.from(android.os.Bundle.class, null)});
        // Idling a second lets the session and any service it starts carry out the command before
        // the caller checks the state.
        OnDemandSteps.idle(1_000);
    }

    /** The title of the media session's now-playing metadata (what the car shows). */
    private static String title() {
        Object session = ReflectionHelpers.getField(MediaSessionHandler.getInstance(RuntimeEnvironment.getApplication()).getMediaSession(), "mImpl");
        // mMetadata is null until the session gets metadata, and then title() returns null.
        MediaMetadataCompat metadata = ReflectionHelpers.getField(session, "mMetadata");
        return metadata == null ? null : metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
    }
}
