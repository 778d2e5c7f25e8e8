/*
 * Plays episodes through the OnDemandSteps helpers to check how progress is saved and resumed, and
 * opens the user database directly to check its upgrade. In the first test, two episodes of one
 * show play in turn on the looper's clock, so ticks and seeks happen at known times. The second
 * test rewrites the database file to an old schema and reopens it through a new UserInfoManager.
 */
package com.bratebex.listen.model;

import static com.bratebex.listen.controller.fragment.OnDemandSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.controller.activity.MainActivity;
import com.bratebex.listen.controller.fragment.AudiblesFragment;
import com.renvolia.framework.player.StreamingApplication.PlayerState;
import com.soldanex.signal1.AppStarter;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.StubServer;

/** Rules of progress and resume (ListeningManager) as episodes play through the on-demand service, and of the store that keeps them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class ListeningRulesTest {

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
    public void lateTickOfThePreviousEpisodeCountsForNothingAndANearlyFinishedEpisodeLeavesTheList() throws Exception {
        // start() binds the on-demand service, OKs the consent banner and idles, so the play taps
        // below reach a running service.
        MainActivity main = start();
        ListenMainApplication app = ListenMainApplication.getInstance();
        main.findViewById(R.id.lytMenuShows).performClick();
        idle(1000);
        row(main.findViewById(R.id.recItems), "The Signal Podcast").findViewById(R.id.lytButton).performClick();
        assertTrue(until(() -> AudiblesFragment.getInstance() != null && AudiblesFragment.getInstance().getView() != null, 3000));
        RecyclerView page = AudiblesFragment.getInstance().getView().findViewById(R.id.recItems);
        assertTrue(until(() -> row(page, "Episode 24") != null, 5000));
        play(page, "Episode 24");
        // Episode 24 is left at about 20 s and episode 25 at about 40 s; the positions checked
        // later show which saved time each one resumed from.
        listen(20);
        play(page, "Episode 25");
        listen(40);

        // Back to 24, whose PLAY reaches the player service a second late: 25 ticks once more meanwhile.
        row(page, "Episode 24").findViewById(R.id.imgPlay).performClick();
        // Advancing the clock 1.1 s before the wait lets episode 25 tick once more before 24's
        // play command arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(until(() -> app.getCurrentOnDemandState() == PlayerState.PLAYING, 5000));
        listen(2);
        assertFalse(ListeningManager.getInstance().containsAudible("42024"));
        // A position from 20,000 up to 30,000 ms shows that 24 resumed from its own 20 s plus the
        // 2 s listened, not from 25's 40 s.
        assertTrue(app.getOnDemandPosition() >= 20_000 && app.getOnDemandPosition() < 30_000);

        // 25 resumes at 40 s; scrubbed to its last 10 s it leaves the list, and next time it starts over.
        play(page, "Episode 25");
        assertTrue(until(() -> app.getOnDemandPosition() >= 40_000, 3000));
        assertTrue(ListeningManager.getInstance().containsAudible("42025"));
        app.seekOnDemand(3_592_000);
        listen(3);
        assertFalse(ListeningManager.getInstance().containsAudible("42025"));
        play(page, "Episode 24");
        play(page, "Episode 25");
        listen(2);
        // Under 5,000 ms after 2 s of listening means 25 started over instead of resuming from a
        // saved position.
        assertTrue(app.getOnDemandPosition() < 5_000);
    }

    @Test
    public void aDatabaseOfTheFirstSchemaGetsEveryLaterTable() {
        // Schema 3, as the first version left it: listen later only, without its wide image.
        ListenMainApplication app = ListenMainApplication.getInstance();
        app.userInfoManager.closeDb();
        SQLiteDatabase old = SQLiteDatabase.openDatabase(app.getDatabasePath("bauer").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Dropping the later tables and setting version 3 makes the file look like the first
        // schema, so the next open runs every upgrade step from version 3.
        for (String table : new String[]{"listen_later", "continue_listening", "subscription"}) old.execSQL("DROP TABLE " + table);
        old.execSQL("CREATE TABLE listen_later(audible_id STRING PRIMARY KEY, audible_premium INTEGER)");
        old.setVersion(3);
        old.close();

        UserInfoManager upgraded = new UserInfoManager(app);
        upgraded.openDb();
        // An empty continue_listening table and a subscription that can be added and read back
        // show that the upgrade created both tables.
        assertEquals(0, upgraded.countAudibles("continue_listening"));
        upgraded.addShowSubscription(42);
        assertTrue(upgraded.hasShowSubscription(42));
    }

    private static void play(RecyclerView page, String episode) throws Exception {
        ListenMainApplication app = ListenMainApplication.getInstance();
        row(page, episode).findViewById(R.id.imgPlay).performClick();
        // Waiting for the title and PLAYING together makes sure the next listen() ticks count for
        // this episode and not the previous one.
        assertTrue(until(() -> app.currentOnDemand.title.equals(episode) && app.getCurrentOnDemandState() == PlayerState.PLAYING, 5000));
    }
}
