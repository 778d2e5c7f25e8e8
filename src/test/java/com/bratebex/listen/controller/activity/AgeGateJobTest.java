/*
 * Tests the age gate, both as reached from a box set row on the Shows tab and when started
 * directly with an intent. enter() opens the gate, sets the year, month and day pickers and taps
 * Enter. The gate's result code and intent are read from its shadow and, in the first test, passed
 * back to MainActivity by hand through receiveResult. The tall screen qualifier lets the lists lay
 * out more rows at once.
 */
package com.bratebex.listen.controller.activity;

import static com.bratebex.listen.controller.fragment.OnDemandSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.NumberPicker;

import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.fragment.AudiblesFragment;
import com.soldanex.signal1.AppStarter;

import java.time.LocalDate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import stubs.server.StubServer;

/** The age gate in front of the adults-only box set "After Dark" (Shows tab), and its age rule. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class AgeGateJobTest {

    private StubServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = AppStarter.startServer();
        main = start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The gate opened with the intent, the date of birth (null: left as it opens) set on its pickers and Enter tapped. */
    private static AgeGateActivity enter(Intent gate, LocalDate birth) throws Exception {
        AgeGateActivity activity = (AgeGateActivity) AppStarter.start(gate);
        if (birth != null) {
            ((NumberPicker) activity.findViewById(R.id.numAgeYear)).setValue(birth.getYear());
            ((NumberPicker) activity.findViewById(R.id.numAgeMonth)).setValue(birth.getMonthValue());
            ((NumberPicker) activity.findViewById(R.id.numAgeDay)).setValue(birth.getDayOfMonth());
        }
        activity.findViewById(R.id.btnEnter).performClick();
        return activity;
    }

    @Test
    public void anAdultBoxSetOpensOnlyAfterADateOfBirthOver18() throws Exception {
        main.findViewById(R.id.lytMenuShows).performClick();
        idle(1000);
        RecyclerView shows = main.findViewById(R.id.recItems);
        row(shows, "After Dark").findViewById(R.id.lytButton).performClick();
        // The shadow records the request for a result instead of running it, so enter() starts the
        // gate itself.
        ShadowActivity.IntentForResult gate = shadowOf(main).getNextStartedActivityForResult();
        // A birth date 17 years back is under age, so the under-18 panel shows.
        AgeGateActivity young = enter(gate.intent, LocalDate.now().minusYears(17));
        assertTrue(young.findViewById(R.id.lytAgeGateUnder18).isShown());
        young.findViewById(R.id.btnGoBack).performClick();
        // Passes the refused result back to main; no box set page may open.
        shadowOf(main).receiveResult(gate.intent, shadowOf(young).getResultCode(), shadowOf(young).getResultIntent());
        idle(500);
        assertNull(AudiblesFragment.getInstance());

        row(shows, "After Dark").findViewById(R.id.lytButton).performClick();
        gate = shadowOf(main).getNextStartedActivityForResult();
        AgeGateActivity adult = enter(gate.intent, LocalDate.now().minusYears(30));
        assertEquals(Activity.RESULT_OK, shadowOf(adult).getResultCode());
        shadowOf(main).receiveResult(gate.intent, Activity.RESULT_OK, shadowOf(adult).getResultIntent());
        // The box set page opens only after RESULT_OK is passed back; the wait covers both the
        // fragment and its view.
        assertTrue(until(() -> AudiblesFragment.getInstance() != null && AudiblesFragment.getInstance().getView() != null, 3000));
        RecyclerView page = AudiblesFragment.getInstance().getView().findViewById(R.id.recItems);
        assertTrue(until(() -> row(page, "Part 6") != null, 5000));
    }

    @Test
    public void the18thBirthdayOpensTheGateAndAnyLaterOrUnsetDateKeepsItClosed() throws Exception {
        Intent gate = new Intent(main, AgeGateActivity.class).putExtra("showName", "After Dark");
        LocalDate eighteen = LocalDate.now().minusYears(18);
        // Exactly 18 years back today is enough: RESULT_OK, with showName copied into the result
        // intent.
        AgeGateActivity birthday = enter(gate, eighteen);
        assertEquals(Activity.RESULT_OK, shadowOf(birthday).getResultCode());
        assertEquals("After Dark", shadowOf(birthday).getResultIntent().getStringExtra("showName"));
        // One day short of 18 and no date set both keep the gate closed.
        for (LocalDate under : new LocalDate[] {eighteen.plusDays(1), null}) {
            AgeGateActivity closed = enter(gate, under);
            // Not finishing means the gate sent no result and stays on screen.
            assertFalse(closed.isFinishing());
            assertTrue(closed.findViewById(R.id.lytAgeGateUnder18).isShown());
        }
    }
}
