package com.soldanex.signal1;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.server.StubServer;

/**
 * Test helper: starts the app as Android would (launcher intent, optionally with a link as its data) against the
 * stubs server on the port the bundled config names, runs the main looper on real time and follows the activities
 * the app starts.
 */
public final class AppStarter {

    public static final int PORT = 8765;

    private AppStarter() {
    }

    /** Starts the stubs server on the bundled config's port and tells the media player its streams (all it gets) are playable. */
    public static StubServer startServer() throws Exception {
        dropSingletons();
        StubServer server = new StubServer();
        server.start(PORT);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3_600_000, 100));
        return server;
    }

    /**
     * Each test gets a new Application, but the test runner keeps the classes (and their static singletons) loaded:
     * these hold on to the previous test's application, so they are dropped as a new process would not have them.
     */
    private static final String[] SINGLETONS = {"model.ListeningManager", "model.SubscriptionsManager", "model.BookmarkManager",
            "model.UserInfoManager", "model.StationManager", "model.DeepLinkManager", "model.SourcepointManager",
            "model.RevenueCatManager", "utils.SerendipityManager", "controller.fragment.AudiblesFragment",
            "controller.fragment.ShowsFragment", "controller.fragment.PodcastsFragment", "controller.fragment.MyListFragment",
            "controller.fragment.SubscriptionsAllFragment", "com.renvolia.framework.chromecast.AimChromecast"};

    public static void dropSingletons() throws Exception {
        for (String name : SINGLETONS) {
            java.lang.reflect.Field field = Class.forName(name.startsWith("com.") ? name : "com.bratebex.listen." + name).getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Starts the launcher activity (with the link as its data, if any) and follows started activities until one of type {@code until} runs. */
    public static <T extends Activity> T launch(String link, Class<T> until) throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        if (link != null) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link));
        Activity activity = start(intent);
        for (int i = 0; i < 6 && !until.isInstance(activity); i++) {
            activity = follow(activity, 20_000);
        }
        return until.cast(activity);
    }

    /** Builds and sets up the activity the intent names. */
    public static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits for the next activity that {@code from} (or the application) starts, and starts it. */
    public static Activity follow(Activity from, long timeoutMs) throws Exception {
        Intent[] next = new Intent[1];
        boolean started = idleUntil(() -> {
            next[0] = shadowOf(from).getNextStartedActivity();
            if (next[0] == null) next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return next[0] != null && next[0].getComponent() != null;
        }, timeoutMs);
        if (!started) throw new AssertionError("no activity started from " + from.getClass().getSimpleName());
        return start(next[0]);
    }

    /** Runs the main looper on real time (network answers arrive from other threads) until the condition holds. */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        for (long end = System.currentTimeMillis() + timeoutMs; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }
}
