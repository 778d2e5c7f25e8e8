/*
 * Robolectric tests of on-demand listening from a normal app start. setUp starts the stub server
 * and the app, and keeps the application instance. showPage opens the Shows tab, taps a show and
 * waits for its AudiblesFragment to list the given text. The tests page through episodes, switch
 * seasons, play episodes with their play buttons and move playback on with listen(). They check
 * the player's state and position, the locked premium flow, and the Continue listening list with
 * swipe-to-delete and undo.
 */
package com.bratebex.listen.controller.fragment;

import static com.bratebex.listen.controller.fragment.OnDemandSteps.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.controller.activity.MainActivity;
import com.bratebex.listen.controller.adapter.MyListAdapter;
import com.bratebex.listen.controller.adapter.SwipeToDeleteCallback;
import com.bratebex.listen.model.ListeningManager;
import com.renvolia.framework.player.StreamingApplication.PlayerState;
import com.soldanex.signal1.AppStarter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.StubServer;

/** On-demand jobs from the app's start: Shows tab, show page, playing an episode, continue listening. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class OnDemandJobTest {

    private StubServer server;
    private MainActivity main;
    private ListenMainApplication app;

    @Before
    public void setUp() throws Exception {
        server = AppStarter.startServer();
        main = start();
        app = ListenMainApplication.getInstance();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the show from the Shows tab and waits for its page to list the row showing text. */
    private RecyclerView showPage(String show, String text) throws Exception {
        main.findViewById(R.id.lytMenuShows).performClick();
        // Gives the Shows tab a second to load before its list is read.
        idle(1000);
        RecyclerView shows = main.findViewById(R.id.recItems);
        row(shows, show).findViewById(R.id.lytButton).performClick();
        // Waits until AudiblesFragment.getInstance() returns a fragment with a view, meaning the
        // show page is up.
        assertTrue(until(() -> AudiblesFragment.getInstance() != null && AudiblesFragment.getInstance().getView() != null, 3000));
        RecyclerView page = AudiblesFragment.getInstance().getView().findViewById(R.id.recItems);
        // Rows load asynchronously, so the test waits up to 5 s for the requested text.
        assertTrue(until(() -> row(page, text) != null, 5000));
        return page;
    }

    @Test
    public void showsTabListsFeaturedAndAllShowsAndOpensTheTappedShow() throws Exception {
        main.findViewById(R.id.lytMenuShows).performClick();
        idle(1000);
        // The Shows tab has a "Featured shows" row.
        assertNotNull(row(main.findViewById(R.id.recItems), "Featured shows"));
        RecyclerView page = showPage("Deep Dive", "Season 2, Episode 6");
        assertNotNull(row(page, "A true-crime story told over two seasons"));
    }

    @Test
    public void showPageListsSeasonsAndLoadsTheNextPage() throws Exception {
        RecyclerView page = showPage("The Signal Podcast", "Episode 25");
        // "Episode 15" is not on the first page. It appears after "Load more" is tapped.
        assertNull(row(page, "Episode 15"));
        row(page, "Load more").findViewById(R.id.txtTitle).performClick();
        assertTrue(until(() -> row(page, "Episode 15") != null, 5000));
        // "Load more" is still listed after the second page, so more pages remain.
        assertNotNull(row(page, "Load more"));

        main.onBackPressed();
        idle(500);
        RecyclerView serial = showPage("Deep Dive", "Season 2, Episode 6");
        // The season switcher is a nested list inside the "Series 1" row.
        RecyclerView seasons = row(serial, "Series 1").findViewById(R.id.recSeasons);
        row(seasons, "Series 1").findViewById(R.id.txtTitle).performClick();
        // Choosing Series 1 replaces the season 2 episodes with the season 1 episodes.
        assertTrue(until(() -> row(serial, "Season 1, Episode 3") != null, 2000));
        assertNull(row(serial, "Season 2, Episode 6"));
    }

    @Test
    public void episodePlaysSavesProgressResumesAndPremiumStaysLocked() throws Exception {
        RecyclerView page = showPage("The Signal Podcast", "Episode 25");
        row(page, "Episode 25").findViewById(R.id.imgPlay).performClick();
        assertTrue(until(() -> app.getCurrentOnDemandState() == PlayerState.PLAYING, 5000));
        // Positions are in milliseconds. After 40 s of listening the position must be at least
        // 39,000.
        listen(40);
        assertTrue(app.getOnDemandPosition() >= 39_000);
        assertEquals("Episode 25", ((TextView) main.findViewById(R.id.txtNowPlayingLine1)).getText().toString());

        // Another episode, then back: the first resumes where it was left, its row shows how far it got.
        row(page, "Episode 24").findViewById(R.id.imgPlay).performClick();
        // Waits until the player has moved to Episode 24 and is playing.
        assertTrue(until(() -> app.currentOnDemand.title.equals("Episode 24") && app.getCurrentOnDemandState() == PlayerState.PLAYING, 5000));
        View first = row(page, "Episode 25");
        // Episode 25's row now shows a listen progress above zero, from its saved position.
        assertTrue(((ProgressBar) first.findViewById(R.id.prgListen)).getProgress() > 0);
        first.findViewById(R.id.imgPlay).performClick();
        // Playing Episode 25 again resumes at or beyond the 39,000 ms it had reached.
        assertTrue(until(() -> app.currentOnDemand.title.equals("Episode 25") && app.getOnDemandPosition() >= 39_000, 5000));

        // A premium-only show's episodes stay locked for a user without premium: the premium offer opens instead.
        main.onBackPressed();
        idle(500);
        RecyclerView premium = showPage("Gold Stories", "Episode 6");
        row(premium, "Episode 6").findViewById(R.id.imgPremium).performClick();
        // The premium offer appears as a fragment tagged "PremiumDialog".
        assertTrue(until(() -> main.getSupportFragmentManager().findFragmentByTag("PremiumDialog") != null, 3000));
        // Tapping the locked episode does not replace the current episode.
        assertEquals("Episode 25", app.currentOnDemand.title);
    }

    @Test
    public void continueListeningListsStartedEpisodesInOrderAndRemovesWithUndo() throws Exception {
        RecyclerView page = showPage("The Signal Podcast", "Episode 25");
        for (String episode : new String[]{"Episode 25", "Episode 24", "Episode 23"}) {
            row(page, episode).findViewById(R.id.imgPlay).performClick();
            assertTrue(until(() -> app.currentOnDemand.title.equals(episode) && app.getCurrentOnDemandState() == PlayerState.PLAYING, 5000));
            // Episode 23 gets 20 s of listening; the others get 40 s.
            listen(episode.equals("Episode 23") ? 20 : 40);
        }
        main.findViewById(R.id.btnPodcastPlayerPlayStop).performClick();
        // Playback is paused before My List opens.
        assertTrue(until(() -> app.isOnDemandPaused(), 2000));
        main.findViewById(R.id.lytMenuLater).performClick();
        idle(1500);
        // The list is read straight from the MyListFragment instance after a 1.5 s wait, without
        // selecting a tab.
        RecyclerView list = MyListFragment.getInstance().getView().findViewById(R.id.recItems);
        // 23 played for 20 s only: not listed.
        assertEquals(-1, position(list, "Episode 23"));
        // The default sort ("added") goes by the episodes' order field, highest first.
        assertTrue(position(list, "Episode 24") > position(list, "Episode 25"));

        // Calls the delete callback as a left swipe on Episode 25's row.
        new SwipeToDeleteCallback((MyListAdapter) list.getAdapter())
                .onSwiped(list.findViewHolderForAdapterPosition(position(list, "Episode 25")), ItemTouchHelper.LEFT);
        assertTrue(until(() -> position(list, "Episode 25") < 0, 2000));
        // The removal also takes the episode, by id "42025", out of ListeningManager.
        assertFalse(ListeningManager.getInstance().containsAudible(String.valueOf(42025)));
        // The snackbar's undo action brings the row back.
        main.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertTrue(until(() -> position(list, "Episode 25") >= 0, 2000));
    }
}
