/*
 * Robolectric tests for the aggregator app type. setUp makes the stub server report appType
 * "aggregator" for source "si1", starts the app, and expects a MainAggregatorActivity. top() waits
 * until a fragment of the given type is the last one in the fragment manager and returns its list.
 * The tests move from the Podcasts tab to a show page, and from Featured stations through All
 * stations, a brand page and the brand's shows to a show page, tapping rows found by text with the
 * OnDemandSteps helpers. The tall screen qualifier gives every list more room for rows.
 */
package com.bratebex.listen.controller.fragment;

import static com.bratebex.listen.controller.fragment.OnDemandSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.activity.MainActivity;
import com.bratebex.listen.controller.activity.MainAggregatorActivity;
import com.soldanex.signal1.AppStarter;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.server.StubServer;

/** Aggregator jobs from the app's start (init answers appType "aggregator"): the Podcasts tab and the brand pages. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class AggregatorJobTest {

    private StubServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = AppStarter.startServer();
        // The app type has to be set before start(), because the app picks its main activity from
        // the init answer.
        server.setAppType("si1", "aggregator");
        main = start();
        assertTrue(main instanceof MainAggregatorActivity);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The list of the fragment on top, once it is of the given type. */
    private RecyclerView top(Class<? extends Fragment> type) throws Exception {
        // Waits up to 5 s for the last fragment to be of the requested type and to have a view,
        // then returns that view's recItems list.
        assertTrue(until(() -> type.isInstance(last()) && last().getView() != null, 5000));
        return last().getView().findViewById(R.id.recItems);
    }

    /**
     * The fragment added last is treated as the one on top. If no fragment is attached, get(-1)
     * throws.
     */
    private Fragment last() {
        List<Fragment> fragments = main.getSupportFragmentManager().getFragments();
        return fragments.get(fragments.size() - 1);
    }

    @Test
    public void podcastsTabListsFeaturedCategoriesAndAllAndOpensAPodcast() throws Exception {
        main.findViewById(R.id.lytMenuShows).performClick();
        RecyclerView podcasts = top(PodcastsFragment.class);
        // The sections must appear in this order: featured, then the Comedy and True Crime
        // categories, then all podcasts.
        assertTrue(position(podcasts, "Featured podcasts") < position(podcasts, "Comedy"));
        assertTrue(position(podcasts, "Comedy") < position(podcasts, "True Crime"));
        assertTrue(position(podcasts, "True Crime") < position(podcasts, "All podcasts"));
        // "Breakfast with Sam" does not appear among the podcasts. It shows up only under the
        // brand's shows in the other test.
        assertNull(row(podcasts, "Breakfast with Sam"));
        row(podcasts, "Deep Dive").findViewById(R.id.lytButton).performClick();
        RecyclerView page = top(AudiblesFragment.class);
        assertTrue(until(() -> row(page, "Season 2, Episode 6") != null, 5000));
    }

    @Test
    public void allStationsOpensTheBrandPageWithItsStationsAndShows() throws Exception {
        // Location permission is granted before the stations pages open.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The more-stations button sits inside the Featured stations row of the home list.
        row(main.findViewById(R.id.recItems), "Featured stations").findViewById(R.id.btnMoreStations).performClick();
        RecyclerView all = top(AllStationsFragment.class);
        // The full station list loads asynchronously, so the test waits until "Signal Two" is
        // listed.
        assertTrue(until(() -> row(all, "Signal Two") != null, 5000));
        row(all, "Signal One").findViewById(R.id.lytButton).performClick();
        RecyclerView brand = top(BrandFragment.class);
        assertTrue(until(() -> row(brand, "Signal One Shows") != null, 5000));
        // The brand page lists Signal One's own stations, such as Signal Gold, and leaves out
        // "Signal Two".
        assertNotNull(row(brand, "Signal Gold"));
        assertNull(row(brand, "Signal Two"));
        row(brand, "Signal One Shows").findViewById(R.id.lytButton).performClick();
        RecyclerView shows = top(BrandShowsFragment.class);
        assertTrue(until(() -> row(shows, "Breakfast with Sam") != null, 5000));
        // Only some of the brand's shows are listed: "Breakfast with Sam" is there and "Drive with
        // Priya" is not.
        assertNull(row(shows, "Drive with Priya"));
        row(shows, "The Signal Podcast").findViewById(R.id.lytButton).performClick();
        // Reaching a show page is checked only by top() finding an AudiblesFragment.
        top(AudiblesFragment.class);
    }
}
