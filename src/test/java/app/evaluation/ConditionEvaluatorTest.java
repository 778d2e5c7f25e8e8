/*
 * Checks ConditionEvaluator's three-valued logic under Robolectric. setUp saves three profiles,
 * one for each trilean state, and then builds the evaluator over SDK storage. Each test writes
 * conditions as JSON text, parses them with Gson and compares what the evaluator returns.
 */
package app.evaluation;

import static com.norrilor.serendipity.internal.cvcql.profile.ProfileTrilean.FALSE;
import static com.norrilor.serendipity.internal.cvcql.profile.ProfileTrilean.INDETERMINATE;
import static com.norrilor.serendipity.internal.cvcql.profile.ProfileTrilean.TRUE;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import app.sdk.core.internal.storage.SdkStorage;
import app.sdk.core.internal.storage.db.ProfileDao;

import com.norrilor.serendipity.internal.cvcql.parser.CvcqlCondition;
import com.norrilor.serendipity.internal.cvcql.parser.CvcqlProfile;
import com.norrilor.serendipity.internal.cvcql.profile.ContainerProfile;
import com.norrilor.serendipity.internal.cvcql.profile.ProfileTrilean;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The three-valued rules of the CVCQL condition tree, over stored profile states. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConditionEvaluatorTest {

    private final Gson gson = new Gson();
    private ConditionEvaluator evaluator;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        ProfileDao profiles = new ProfileDao(app);
        store(profiles, "yes", TRUE);
        store(profiles, "no", FALSE);
        store(profiles, "unknown", INDETERMINATE);
        evaluator = new ConditionEvaluator(app, new SdkStorage(app));
    }

    @Test
    public void andIsFalseOnAnyFalseButIndeterminateOutranksIt() {
        assertEquals(TRUE, evaluator.evaluateAll(conditions(in("yes"), in("yes"))));
        assertEquals(FALSE, evaluator.evaluateAll(conditions(in("yes"), in("no"))));
        // The test name gives the rule: in AND an indeterminate operand outranks a false one, so
        // no plus unknown is INDETERMINATE, not FALSE.
        assertEquals(INDETERMINATE, evaluator.evaluateAll(conditions(in("no"), in("unknown"))));
    }

    @Test
    public void orIsTrueOnAnyTrueThenIndeterminate() {
        assertEquals(TRUE, evaluator.evaluateAny(conditions(in("unknown"), in("yes"))));
        // With no true operand, unknown outranks no in OR; a lone false operand gives FALSE.
        assertEquals(INDETERMINATE, evaluator.evaluateAny(conditions(in("no"), in("unknown"))));
        assertEquals(FALSE, evaluator.evaluateAny(conditions(in("no"))));
    }

    @Test
    public void notInvertsAndUnknownProfilesOrUnvisitedPlacesDecideNothingTrue() {
        // The test name calls this single-condition path the inverting one: membership in yes
        // comes out FALSE and in no comes out TRUE.
        assertEquals(FALSE, evaluator.evaluateCondition(condition(in("yes"))));
        assertEquals(TRUE, evaluator.evaluateCondition(condition(in("no"))));
        // A profile name that was never saved gives INDETERMINATE, not FALSE.
        assertEquals(INDETERMINATE, evaluator.evaluateAll(conditions(in("never-synced"))));
        // no clusters yet: a visit to a POI set cannot have happened
        assertEquals(FALSE, evaluator.evaluateAll(conditions(
                "{\"has_visited\":{\"locations\":{\"pois\":[\"venues\"],\"cluster_types\":[\"vanilla\"]}}}")));
    }

    private void store(ProfileDao profiles, String name, ProfileTrilean state) {
        // The JSON fills only metadata.name, the key the belongs_to conditions refer to; the
        // trilean state goes beside it in the ContainerProfile.
        profiles.saveProfile(new ContainerProfile(
                gson.fromJson("{\"metadata\":{\"name\":\"" + name + "\"}}", CvcqlProfile.class), state));
    }

    private static String in(String profile) {
        // The profile name is pasted into the JSON unescaped, so it must not contain quotes or
        // backslashes.
        return "{\"belongs_to\":{\"target\":\"profile\",\"name\":\"" + profile + "\"}}";
    }

    private CvcqlCondition condition(String json) {
        return gson.fromJson(json, CvcqlCondition.class);
    }

    private List<CvcqlCondition> conditions(String... json) {
        // Joins the fragments into one JSON array; the anonymous TypeToken keeps the List element
        // type for Gson. With no arguments this parses "[]" to an empty list.
        return gson.fromJson("[" + String.join(",", json) + "]", new TypeToken<List<CvcqlCondition>>() { }.getType());
    }
}
