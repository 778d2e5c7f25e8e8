/*
 * Exercises the More screen for an on-demand episode. The main test logs in through
 * LoginJobTest.signedInEarlier, plays an episode from a show page and opens Now Playing. It then
 * reopens More for each action: subscribe and unsubscribe, checked both on screen and in the
 * server's kept list; share; car mode; and the sleep timer. The second test builds
 * OnDemandMoreActivity directly without starting the app and checks that share and subscribe do
 * not finish it. kept wraps MyListJobTest.kept so that a failure surfaces as an AssertionError
 * inside a polled condition.
 */
package com.bratebex.listen.controller.activity;

import static com.bratebex.listen.controller.fragment.OnDemandSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.controller.fragment.AudiblesFragment;
import com.bratebex.listen.controller.fragment.MyListJobTest;
import com.renvolia.framework.player.StreamingApplication.PlayerState;
import com.soldanex.signal1.AppStarter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.StubServer;

/** The episode's More page from Now Playing, for a logged-in user. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class OnDemandMoreJobTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppStarter.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void moreSubscribesTheShowSharesTheEpisodeAndOpensCarModeAndSleepTimer() throws Exception {
        // The token is kept to read the server's subscription list directly later.
        String token = LoginJobTest.signedInEarlier();
        MainActivity main = start();
        ListenMainApplication app = ListenMainApplication.getInstance();
        main.findViewById(R.id.lytMenuShows).performClick();
        // Lets the Shows tab load its list before the show row is looked up.
        idle(1000);
        row(main.findViewById(R.id.recItems), "The Signal Podcast").findViewById(R.id.lytButton).performClick();
        // The show page is a fragment created after the tap, so the test waits for both the
        // instance and its view.
        assertTrue(until(() -> AudiblesFragment.getInstance() != null && AudiblesFragment.getInstance().getView() != null, 3000));
        RecyclerView page = AudiblesFragment.getInstance().getView().findViewById(R.id.recItems);
        assertTrue(until(() -> row(page, "Episode 25") != null, 5000));
        row(page, "Episode 25").findViewById(R.id.imgPlay).performClick();
        // On-demand playback is tracked apart from live radio, so the test reads
        // getCurrentOnDemandState.
        assertTrue(until(() -> app.getCurrentOnDemandState() == PlayerState.PLAYING, 5000));
        main.findViewById(R.id.btnNowPlaying).performClick();
        Activity nowPlaying = AppStarter.follow(main, 5000);

        // Subscribe, then unsubscribe: the label follows and the server keeps the choice.
        String[][] subscribe = {{"more_subscribe", "more_subscribed", "\"entity_id\":42,"}, {"more_subscribed", "more_subscribe", "[]"}};
        for (String[] step : subscribe) {
            Activity more = more(nowPlaying);
            assertEquals("The Signal Podcast", text(more, R.id.txtTitle));
            assertEquals(app.getLanguageString(step[0]), text(more, R.id.txtSubscription));
            ((View) more.findViewById(R.id.txtSubscription).getParent()).performClick();
            assertEquals(app.getLanguageString(step[1]), text(more, R.id.txtSubscription));
            // Polls the server's list through kept until it holds the expected text, failing after
            // 3000.
            assertTrue(until(() -> kept(token).contains(step[2]), 3000));
            // The manager learns the server's record (its id, which a removal needs) from the list it fetches next.
            idle(1500);
            // Each step finishes its More screen so that the next opens afresh from Now Playing.
            more.finish();
        }

        // Share: a chooser for the episode's text with its link; car mode and sleep timer open their screens.
        Activity more = more(nowPlaying);
        more.findViewById(R.id.txtShare).performClick();
        // The chooser is read from the application's shadow.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String message = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The shared text names the episode and carries its show link.
        assertTrue(message.contains("Episode 25") && message.contains("/web/show/the-signal-podcast/42025"));
        // Sharing also closes the More screen, so it is reopened for each later action.
        assertTrue(more.isFinishing());
        more = more(nowPlaying);
        more.findViewById(R.id.txtCarMode).performClick();
        assertTrue(AppStarter.follow(more, 2000) instanceof CarModeActivity);
        more = more(nowPlaying);
        more.findViewById(R.id.txtSleepTimer).performClick();
        assertTrue(AppStarter.follow(more, 2000) instanceof SleepActivity);
    }

    @Test
    public void restoredBeforeTheAppHasStartedShareAndSubscribeDoNothing() {
        // Built bare, so the app's setup has not run, the case where Android restores this screen
        // first.
        Activity more = Robolectric.buildActivity(OnDemandMoreActivity.class).setup().get();
        more.findViewById(R.id.txtShare).performClick();
        ((View) more.findViewById(R.id.txtSubscription).getParent()).performClick();
        // Neither tap finished the screen, so with nothing loaded both actions do nothing.
        assertFalse(more.isFinishing());
    }

    private static Activity more(Activity nowPlaying) throws Exception {
        nowPlaying.findViewById(R.id.btnMore).performClick();
        // Waits up to 5000 for the screen started from Now Playing, and checks that it is the More
        // screen.
        Activity more = AppStarter.follow(nowPlaying, 5000);
        assertTrue(more instanceof OnDemandMoreActivity);
        return more;
    }

    private static String kept(String token) {
        // Checked exceptions from the lookup are rethrown as AssertionError, so kept can be called
        // inside the until condition above.
        try {
            return MyListJobTest.kept(token, "subscribe");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
