/*
 * Decides, profile by profile, whether the device belongs to each one, giving TRUE, FALSE or
 * INDETERMINATE, and then reports the POIs that the stored profiles depend on. Profiles are sorted
 * by how many profile dependencies they declare and then handled in that order. Unmet dependencies
 * make a profile INDETERMINATE; otherwise its query parts are evaluated and combined. Each result
 * is saved before the next profile runs, and afterwards all stored profiles are read back to build
 * the POI report.
 */
package app.profile.sync;

import static com.norrilor.serendipity.internal.cvcql.profile.ProfileTrilean.FALSE;
import static com.norrilor.serendipity.internal.cvcql.profile.ProfileTrilean.INDETERMINATE;
import static com.norrilor.serendipity.internal.cvcql.profile.ProfileTrilean.TRUE;

import app.location.cluster.ClusterManager;
import app.evaluation.ConditionEvaluator;
import app.evaluation.DependencyResolver;
import app.reporting.poi.PoiReporter;
import app.sdk.core.internal.network.ClassificationLoader;
import app.sdk.core.internal.storage.SdkStorage;
import app.sdk.core.internal.storage.db.DbLocks;
import app.sdk.core.internal.storage.db.PoiDao;
import app.sdk.core.internal.storage.db.ProfileDao;
import app.sdk.core.internal.util.CollectionUtils;
import app.sdk.core.internal.util.NetworkUtils;

import android.content.Context;
import android.util.Pair;

import com.norrilor.serendipity.internal.cvcql.parser.CvcqlCondition;
import com.norrilor.serendipity.internal.cvcql.parser.CvcqlMetadata;
import com.norrilor.serendipity.internal.cvcql.parser.CvcqlProfile;
import com.norrilor.serendipity.internal.cvcql.parser.CvcqlQuery;
import com.norrilor.serendipity.internal.cvcql.parser.ProfileAnnotations;
import com.norrilor.serendipity.internal.cvcql.profile.ContainerProfile;
import com.norrilor.serendipity.internal.cvcql.profile.ProfileTrilean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProfileEvaluator {

    /**
     * Shared with ProfileSyncer, which reads both fields; every ProfileDao call in both classes
     * runs inside synchronized on DbLocks.PROFILE_LOCK.
     */
    public final Context context;
    public final SdkStorage storage;

    public ProfileEvaluator(Context context, SdkStorage storage) {
        this.context = context;
        this.storage = storage;
    }

    /**
     * Returns false only for a null or empty list, and true once any profile is processed, whether
     * or not a report is sent. The list passed in is sorted in place.
     */
    public boolean evaluateProfiles(List<ContainerProfile> intialProfiles) {
        if (!CollectionUtils.hasItems(intialProfiles)) {
            return false;
        }

        // sort by n(dependencies) (ASC) -> one without dependencies will always have priority
        Collections.sort(intialProfiles, (o1, o2) -> o1.getProfileDependencies().contains(o2.getProfileName()) ? 0 : Integer.compare(o1.getProfileDependencies().size(), o2.getProfileDependencies().size()));

        // Used here only as the holder of the context and storage for the dependency lookups and
        // the ConditionEvaluator.
        DependencyResolver dependencyResolver = new DependencyResolver(context, storage);
        // One timestamp for the whole batch, set before the dependency checks so INDETERMINATE
        // results get it too; ProfileSyncer adds updateEvery to it to decide on re-evaluation.
        long timestamp = System.currentTimeMillis();
        for (ContainerProfile profile : intialProfiles) {
            profile.setTimestamp(timestamp);
            // before we go on, just confirm that we do have the dependencies to run
            // the evaluation on profile!
            CvcqlProfile cvcqlProfile = profile.getCvcqlProfile();

            cvcqlProfile.getMetadata().getName();

            ProfileAnnotations annotations = cvcqlProfile.getMetadata().getAnnotations();
            annotations.toString();
            List<String> profileDepList = annotations.getProfileDependencies();
            List<String> poiDepList = annotations.getProfilePoiDependencies();
            // met dependencies and a query without FALSE or INDETERMINATE results mean TRUE
            ProfileTrilean result = TRUE;

            // A profile dependency blocks evaluation only when its stored state is INDETERMINATE,
            // so a FALSE dependency still lets the query run. The state is read from the database,
            // so it reflects profiles already saved earlier in this loop.
            if (CollectionUtils.hasItems(profileDepList)) {
                for (String profileDependency : profileDepList) {
                    ProfileTrilean dependencyState;
                    synchronized (DbLocks.PROFILE_LOCK) {
                        dependencyState = new ProfileDao(dependencyResolver.context).getBelongs(profileDependency);
                    }
                    if (dependencyState.equals(INDETERMINATE)) {
                        result = INDETERMINATE;
                        break;
                    }
                }
            }
            // Skipped once a profile dependency has failed; one POI id missing from local storage
            // is enough to make the result INDETERMINATE.
            if (!INDETERMINATE.equals(result) && CollectionUtils.hasItems(poiDepList)) {
                for (String poiDependency : poiDepList) {
                    if (!dependencyResolver.storage.hasPoi(dependencyResolver.context, poiDependency)) {
                        result = INDETERMINATE;
                        break;
                    }
                }
            }
            if (!INDETERMINATE.equals(result)) {
                cvcqlProfile.getMetadata().getName();

                ConditionEvaluator evaluator = new ConditionEvaluator(dependencyResolver.context, dependencyResolver.storage);

                // go ahead with evaluation - all dependencies have been met
                List<ProfileTrilean> conditionList = new ArrayList<>();
                CvcqlMetadata cvcqlMetadata = cvcqlProfile.getMetadata();
                cvcqlMetadata.toString();
                CvcqlQuery cvcqlQuery = cvcqlProfile.getQuery();
                cvcqlQuery.toString();
                List<CvcqlCondition> cvcqlAndList = cvcqlQuery.getCvcqlAndList();
                cvcqlAndList.size();
                // Each of the five query parts is reduced to one trilean: the AND list through
                // evaluateAll, the OR list through evaluateAny, then the NOT condition, belongsTo
                // and hasVisited.
                ProfileTrilean operatorAnd = evaluator.evaluateAll(cvcqlAndList);
                conditionList.add(operatorAnd);
                List<CvcqlCondition> cvcqlOrList = cvcqlQuery.getCvcqlOrList();
                cvcqlOrList.size();
                ProfileTrilean operatorOr = evaluator.evaluateAny(cvcqlOrList);
                conditionList.add(operatorOr);
                ProfileTrilean operatorNot = evaluator.evaluateCondition(cvcqlQuery.getCvcqlNot());
                conditionList.add(operatorNot);
                ProfileTrilean belongsToResult = evaluator.evaluateBelongsTo(cvcqlQuery.getBelongsTo());
                conditionList.add(belongsToResult);
                ProfileTrilean hasVisitedResult = evaluator.evaluateHasVisited(cvcqlQuery.getHasVisited());
                conditionList.add(hasVisitedResult);

                conditionList.size();
                cvcqlMetadata.getName();
                conditionList.contains(FALSE);
                cvcqlMetadata.getName();
                conditionList.contains(INDETERMINATE);
                cvcqlMetadata.getName();
                conditionList.contains(TRUE);

                // INDETERMINATE outranks FALSE, which outranks TRUE: [TRUE, FALSE, INDETERMINATE,
                // TRUE, TRUE] gives INDETERMINATE, and [TRUE, FALSE, TRUE, TRUE, TRUE] gives
                // FALSE.
                if (conditionList.contains(INDETERMINATE)) {
                    result = INDETERMINATE;
                } else if (conditionList.contains(FALSE)) {
                    result = FALSE;
                    // else it's TRUE by default, also when the query has no conditions at all
                }
            }
            // Saving inside the loop, not after it, lets a dependent profile later in the list see
            // this state through getBelongs.
            profile.setBelongs(result);
            // persist each result as soon as it is known
            synchronized (DbLocks.PROFILE_LOCK) {
                new ProfileDao(context).saveProfile(profile);
            }
        }
        // At this point after the ordered evaluation, collect all POIs that we need
        final List<ContainerProfile> allAfterEvaluation;
        synchronized (DbLocks.PROFILE_LOCK) {
            // Reads every stored profile, not only this batch, so the report also covers profiles
            // that ProfileSyncer saved without re-evaluation.
            allAfterEvaluation = new ProfileDao(context).getAllProfiles();
        }
        List<String> quadkeys = new ClusterManager(context, storage).getQuadTrees(null);
        ArrayList<Pair<String, List<String>>> poiList = new ArrayList<>();
        ArrayList<String> addedPoiKeys = new ArrayList<>();
        for (ContainerProfile containerProfile : allAfterEvaluation) {
            final List<String> poiDependencies = containerProfile.getPoiDependencies();
            for (String poiDependency : poiDependencies) {
                // addedPoiKeys ensures each POI id is handled once, even when several profiles
                // depend on it.
                if (addedPoiKeys.contains(poiDependency)) {
                    continue;
                }
                addedPoiKeys.add(poiDependency);
                // if we don't have it locally yet
                if (!storage.hasPoi(context, poiDependency)) {
                    poiList.add(new Pair<>(poiDependency, quadkeys));
                } else {
                    // The DAO gets a copy so the shared quadkeys list stays unchanged for later
                    // POIs. A stored POI is reported only with the quadkeys that findQuadkeys
                    // returns, and not at all when it returns none.
                    ArrayList<String> copy = new ArrayList<>(quadkeys);
                    List<String> goodTrees;
                    synchronized (DbLocks.POI_LOCK) {
                        goodTrees = new PoiDao(context).findQuadkeys(poiDependency, copy);
                    }
                    if (CollectionUtils.hasItems(goodTrees)) {
                        poiList.add(new Pair<>(poiDependency, goodTrees));
                    }
                }
            }
        }
        // report the POI dependencies together with the quadkeys they are needed for
        poiList.size();
        if (CollectionUtils.hasItems(poiList)) {
            final PoiReporter reporter = new PoiReporter();
            // With no network, or with both reporting and classification loading turned off, the
            // report is skipped but true is still returned.
            if (!NetworkUtils.isNetworkAvailable(context)) {
                return true;
            }
            if (!storage.isReportingEnabled() && !ClassificationLoader.isEnabled(context, storage)) {
                return true;
            }
            reporter.report(context, storage, poiList);
        }

        return true;
    }
}
