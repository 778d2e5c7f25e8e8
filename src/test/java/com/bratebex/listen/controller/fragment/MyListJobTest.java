/*
 * Robolectric tests of a signed-in user's My List: the continue listening history, subscriptions
 * and bookmarks. setUp starts the stub server and signs in, and the resulting token is kept for
 * direct calls to the subscriptions service. keptEarlier posts a record before the app starts, so
 * the app finds it as if it had been saved on an earlier run. kept and keeps read the stored
 * records back to compare them with the screen. myList opens a tab of My List and returns its
 * visible child fragment. swipe calls the swipe-to-delete callback's onSwiped directly instead of
 * performing a gesture, and undo taps the snackbar's action.
 */
package com.bratebex.listen.controller.fragment;

import static com.bratebex.listen.controller.fragment.OnDemandSteps.*;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.controller.activity.LoginJobTest;
import com.bratebex.listen.controller.activity.MainActivity;
import com.bratebex.listen.controller.adapter.MyListAdapter;
import com.bratebex.listen.controller.adapter.SubscriptionsAllAdapter;
import com.bratebex.listen.controller.adapter.SubscriptionsSwipeToDeleteCallback;
import com.bratebex.listen.controller.adapter.SwipeToDeleteCallback;
import com.google.android.material.tabs.TabLayout;
import com.soldanex.signal1.AppStarter;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Clock;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StubServer;

/** A logged-in user's My List, bookmarks and subscriptions, kept by the stubs server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class MyListJobTest {

    private StubServer server;
    /**
     * The token comes from the sign-in and is sent as the Authorization header on every direct
     * call to the service.
     */
    private String token;
    /**
     * Each test sets this through start(), so it can first store records on the server.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = AppStarter.startServer();
        token = LoginJobTest.signedInEarlier();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** What the subscriptions service keeps for the token's user, of one type ("subscribe" or "bookmark"). */
    public static String kept(String token, String type) throws Exception {
        // Talks to the stub server on the loopback address at AppStarter.PORT, with the record
        // type as a query parameter.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + AppStarter.PORT + "/subscriptions?type=" + type).openConnection();
        c.setRequestProperty("Authorization", token);
        // "\\A" makes next() return the whole body. An empty body would make next() throw
        // NoSuchElementException.
        return new Scanner(c.getInputStream()).useDelimiter("\\A").next();
    }

    private boolean keeps(String type, int entity) {
        try {
            // The trailing comma stops one id from matching a longer one: a record with
            // "entity_id":42025, does not contain "entity_id":42,.
            return kept(token, type).contains("\"entity_id\":" + entity + ",");
        } catch (Exception e) {
            // The checked exceptions are wrapped so keeps can be called from the lambdas passed to
            // until.
            throw new AssertionError(e);
        }
    }

    /** The user subscribed or bookmarked on an earlier run: the service keeps it. */
    private void keptEarlier(String type, int entity, String entityType) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + AppStarter.PORT + "/subscriptions").openConnection();
        c.setRequestProperty("Authorization", token);
        // setDoOutput(true) together with getOutputStream() turns the request into a POST.
        c.setDoOutput(true);
        // For ("bookmark", 42020, "podcast_episode") the body holds one entity_metadata entry with
        // entity_id 42020 and entity_type "podcast_episode", under region GB and source si1.
        c.getOutputStream().write(String.format("{\"region_code\":\"GB\",\"source\":\"si1\",\"type\":\"%s\",\"entity_metadata\":"
                + "[{\"entity_id\":%d,\"entity_type\":\"%s\"}]}", type, entity, entityType).getBytes());
        // The service must answer 201 for each stored record.
        assertEquals(201, c.getResponseCode());
    }

    /** Opens My List on the tab at index and waits for the tab's fragment on screen (a page of My List's own fragment manager). */
    private Fragment myList(int tab, Class<? extends Fragment> type) throws Exception {
        // Opens My List from the menu and gives it a second to appear before a tab is selected.
        main.findViewById(R.id.lytMenuLater).performClick();
        idle(1000);
        ((TabLayout) MyListFragment.getInstance().getView().findViewById(R.id.lytTab)).getTabAt(tab).select();
        // A one-element array lets the lambda hand back the fragment it found, because the lambda
        // can only capture effectively final locals.
        Fragment[] f = new Fragment[1];
        // Searches My List's child fragment manager for the first fragment of the requested type
        // whose view is shown. It waits up to 3 s.
        assertTrue(until(() -> (f[0] = MyListFragment.getInstance().getChildFragmentManager().getFragments().stream()
                .filter(t -> type.isInstance(t) && t.getView() != null && t.getView().isShown()).findFirst().orElse(null)) != null, 3000));
        return f[0];
    }

    private static RecyclerView list(Fragment tab) {
        return tab.getView().findViewById(R.id.recItems);
    }

    private static void swipe(RecyclerView list, String text) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so the
        // text must be on screen.
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position(list, text));
        // The My List adapter and the All subscriptions adapter each have their own delete
        // callback. Both are called as a left swipe.
        if (list.getAdapter() instanceof MyListAdapter) {
            new SwipeToDeleteCallback((MyListAdapter) list.getAdapter()).onSwiped(row, ItemTouchHelper.LEFT);
        } else {
            new SubscriptionsSwipeToDeleteCallback((SubscriptionsAllAdapter) list.getAdapter()).onSwiped(row, ItemTouchHelper.LEFT);
        }
    }

    private void undo() {
        // The undo button is the action view of the Material snackbar.
        main.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
    }

    @Test
    public void myListShowsTheTabsWithWhatTheServerKeepsUntilLogout() throws Exception {
        // Both records are stored before start(), so the app's first load already includes them.
        keptEarlier("subscribe", 43, "podcast");
        keptEarlier("bookmark", 42020, "podcast_episode");
        main = start();
        ListenMainApplication app = ListenMainApplication.getInstance();
        Fragment history = myList(0, ContinueListeningFragment.class);
        TabLayout tabs = MyListFragment.getInstance().getView().findViewById(R.id.lytTab);
        // The expected label keys, in tab order: continue listening, subscriptions, bookmarks.
        String[] names = {"my_list_continue_listening", "show_subscriptions", "my_list_bookmarks"};
        assertEquals(names.length, tabs.getTabCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(app.getLanguageString(names[i]), ((TextView) tabs.getTabAt(i).getCustomView()).getText().toString());
        }
        // Nothing has been played, so the history tab shows its empty layout.
        assertTrue(history.getView().findViewById(R.id.lytEmpty).isShown());

        RecyclerView subscriptions = list(myList(1, SubscriptionsFragment.class));
        // The subscriptions tab lists episodes of the subscribed show, and leaves out the
        // separately bookmarked "Episode 20".
        assertTrue(until(() -> position(subscriptions, "Season 2, Episode 6") >= 0, 5000));
        assertTrue(position(subscriptions, "Episode 20") < 0);
        RecyclerView bookmarks = list(myList(2, BookmarksFragment.class));
        assertTrue(until(() -> position(bookmarks, "Episode 20") >= 0, 5000));

        // Logged out (Settings > Sign out), the user's bookmarks and subscriptions leave My List.
        ((View) main.findViewById(R.id.txtMenuSettings).getParent()).performClick();
        assertTrue(until(() -> main.findViewById(R.id.btnAccount) != null, 5_000));
        main.findViewById(R.id.btnAccount).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Sign-out gets up to 10 s to complete.
        assertTrue(until(() -> !app.isUserLoggedIn(), 10_000));
        Fragment tab = myList(2, BookmarksFragment.class);
        assertTrue(tab.getView().findViewById(R.id.lytEmpty).isShown());
        // A position of -1 means the list has no row with that text.
        assertEquals(-1, position(list(tab), "Episode 20"));
        tab = myList(1, SubscriptionsFragment.class);
        // While signed out, the subscriptions tab shows the show_subscriptions_login text in place
        // of its list.
        assertEquals(app.getLanguageString("show_subscriptions_login"), ((TextView) tab.getView().findViewById(R.id.txtEmpty)).getText().toString());
        assertEquals(-1, position(list(tab), "Season 2, Episode 6"));
    }

    @Test
    public void episodeLinkBookmarksForTheUserAndMyListRemovesIt() throws Exception {
        // Starting from an episode link is enough to bookmark it. The server then holds a bookmark
        // with entity id 42025.
        main = start("signal1://podcast/42/42025");
        assertTrue(until(() -> keeps("bookmark", 42025), 10_000));
        RecyclerView list = list(myList(2, BookmarksFragment.class));
        assertTrue(until(() -> position(list, "Episode 25") >= 0, 5000));

        swipe(list, "Episode 25");
        // A swipe removes the row from the list and the record from the server.
        assertTrue(until(() -> position(list, "Episode 25") < 0 && !keeps("bookmark", 42025), 3000));
        // Undone, it is kept again (a new record), and a second removal removes that one.
        undo();
        // Undo stores the bookmark again and puts the row back.
        assertTrue(until(() -> position(list, "Episode 25") >= 0 && keeps("bookmark", 42025), 3000));
        idle(1500);
        swipe(list, "Episode 25");
        assertTrue(until(() -> position(list, "Episode 25") < 0 && !keeps("bookmark", 42025), 3000));
    }

    @Test
    public void subscribingOnTheShowPageListsItsNewEpisodesAndSwipeDeletesWithUndo() throws Exception {
        main = start();
        main.findViewById(R.id.lytMenuShows).performClick();
        idle(1000);
        row(main.findViewById(R.id.recItems), "The Signal Podcast").findViewById(R.id.lytButton).performClick();
        assertTrue(until(() -> AudiblesFragment.getInstance() != null && AudiblesFragment.getInstance().getView() != null, 3000));
        RecyclerView page = AudiblesFragment.getInstance().getView().findViewById(R.id.recItems);
        assertTrue(until(() -> row(page, "Episode 25") != null, 5000));
        // The subscribe button sits on the row with the show's description.
        row(page, "Weekly chat, comedy and gossip").findViewById(R.id.btnSubscribe).performClick();
        // The subscription is checked on the server before the test leaves the page.
        assertTrue(until(() -> keeps("subscribe", 42), 5000));
        // Back leaves the show page before My List is opened.
        main.onBackPressed();
        idle(500);

        RecyclerView list = list(myList(1, SubscriptionsFragment.class));
        assertTrue(until(() -> position(list, "Episode 25") >= 0, 5000));
        // The newer episode comes first, so 25 is at a lower position than 24.
        assertTrue(position(list, "Episode 25") < position(list, "Episode 24"));
        // The btnAll button in the "All subscriptions" row opens the full subscriptions list.
        row(list, "All subscriptions").findViewById(R.id.btnAll).performClick();
        assertTrue(until(() -> SubscriptionsAllFragment.getInstance() != null && SubscriptionsAllFragment.getInstance().getView() != null, 3000));
        RecyclerView all = SubscriptionsAllFragment.getInstance().getView().findViewById(R.id.recItems);
        // Taps the row of the subscribed show, then checks that a swipe removes it locally and on
        // the server, and that undo restores both.
        assertTrue(until(() -> position(all, "The Signal Podcast") >= 0, 3000));
        swipe(all, "The Signal Podcast");
        assertTrue(until(() -> position(all, "The Signal Podcast") < 0 && !keeps("subscribe", 42), 3000));
        undo();
        assertTrue(until(() -> position(all, "The Signal Podcast") >= 0 && keeps("subscribe", 42), 3000));
    }

    @Test
    public void subscriptionsSortByNewestEpisodeOrTitleAndAFilteredShowsEpisodesAreLeftOut() throws Exception {
        // Before the breakfast slot (06:00), so its newest episode is yesterday's.
        ZoneId zone = ZoneId.systemDefault();
        // The stub server's clock is fixed at 05:00 today in the default zone. This puts it before
        // the breakfast slot, while The Signal Podcast already has an episode from today.
        server.setClock(Clock.fixed(LocalDate.now(zone).atTime(5, 0).atZone(zone).toInstant(), zone));
        // One listen-again show and one podcast are subscribed before the app starts.
        keptEarlier("subscribe", 7, "listenagain_show");
        keptEarlier("subscribe", 42, "podcast");
        main = start();
        RecyclerView list = list(myList(1, SubscriptionsFragment.class));
        // "Breakfast with Sam - " is the text searched for the breakfast show's episode rows.
        assertTrue(until(() -> position(list, "Breakfast with Sam - ") >= 0 && position(list, "Episode 25") >= 0, 5000));
        // The breakfast entry is found in the nested list inside the "All subscriptions" row.
        View breakfast = row(row(list, "All subscriptions").findViewById(R.id.recItems), "Breakfast with Sam");
        // A first tap on the show's button leaves its episodes out while the podcast's stay; a
        // second tap brings them back.
        breakfast.findViewById(R.id.lytButton).performClick();
        assertTrue(until(() -> position(list, "Breakfast with Sam - ") < 0 && position(list, "Episode 25") >= 0, 5000));
        breakfast.findViewById(R.id.lytButton).performClick();
        assertTrue(until(() -> position(list, "Breakfast with Sam - ") >= 0, 5000));

        // All subscriptions: the newest episode first (The Signal Podcast's is today's), or A to Z from the sort dialog.
        row(list, "All subscriptions").findViewById(R.id.btnAll).performClick();
        assertTrue(until(() -> SubscriptionsAllFragment.getInstance() != null && SubscriptionsAllFragment.getInstance().getView() != null, 3000));
        RecyclerView all = SubscriptionsAllFragment.getInstance().getView().findViewById(R.id.recItems);
        // Newest episode first: The Signal Podcast's today's episode puts it above Breakfast with
        // Sam, whose newest is yesterday's.
        assertTrue(until(() -> position(all, "Breakfast with Sam") > position(all, "The Signal Podcast"), 3000));
        // The sort row is found by its localized sort_activity label.
        row(all, ListenMainApplication.getInstance().getLanguageString("sort_activity")).performClick();
        idle(500);
        // The sort dialog is taken to be the first child fragment of the All subscriptions
        // fragment.
        SubscriptionsSortDialogFragment sort = (SubscriptionsSortDialogFragment) SubscriptionsAllFragment.getInstance()
                .getChildFragmentManager().getFragments().get(0);
        sort.getView().findViewById(R.id.txtAZ).performClick();
        // Sorted A to Z, "Breakfast with Sam" comes before "The Signal Podcast".
        assertTrue(until(() -> position(all, "Breakfast with Sam") < position(all, "The Signal Podcast"), 3000));
    }
}
