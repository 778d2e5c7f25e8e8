/*
 * Evaluates parsed condition trees to a three-valued ProfileTrilean by recursion.
 * evaluateCondition, evaluateAll and evaluateAny each look at the five optional parts of a
 * condition (belongsTo, and-list, or-list, not, hasVisited). Each collects one result per present
 * part and folds the results by its own rule. Nested and-lists go to evaluateAll, or-lists to
 * evaluateAny, and a not part back to evaluateCondition. Leaf checks go to two helpers built at
 * construction: profile membership to the ProfileSyncer, and visited places to the
 * ClusterTagChecker. A null argument, or a null or empty list, evaluates to TRUE.
 */
package app.evaluation;

import app.sdk.core.internal.util.CollectionUtils;

import android.content.Context;

import app.location.cluster.ClusterTagChecker;
import app.profile.sync.ProfileSyncer;
import app.sdk.core.internal.storage.SdkStorage;

import com.norrilor.serendipity.internal.cvcql.parser.CvcqlBelongsTo;
import com.norrilor.serendipity.internal.cvcql.parser.CvcqlCondition;
import com.norrilor.serendipity.internal.cvcql.parser.CvcqlHasVisited;
import com.norrilor.serendipity.internal.cvcql.parser.CvcqlLocation;
import com.norrilor.serendipity.internal.cvcql.profile.ProfileTrilean;

import java.util.ArrayList;
import java.util.List;

public class ConditionEvaluator {
    public final ProfileSyncer belongsToEvaluator;
    public final ClusterTagChecker locationEvaluator;

    /**
     * Both helpers are built once here from the same context and storage, and every evaluation
     * through this instance reuses them.
     */
    public ConditionEvaluator(Context context, SdkStorage store) {
        this.belongsToEvaluator = new ProfileSyncer(context, store);
        this.locationEvaluator = new ClusterTagChecker(context, store);
    }

    /**
     * A belongsTo is checked only when it has both a non-empty target and a non-empty name. The
     * state comes from getBelongsState using the name alone, so the target only gates the check.
     * Null or incomplete input yields TRUE and so never restricts a match.
     */
    public ProfileTrilean evaluateBelongsTo(CvcqlBelongsTo belongsTo) {
        if (belongsTo == null) {
            return ProfileTrilean.TRUE;
        }
        if (CollectionUtils.isNotEmpty(belongsTo.getTarget()) && CollectionUtils.isNotEmpty(belongsTo.getName())) {
            //belongsTo has target and name
            return belongsToEvaluator.getBelongsState(belongsTo.getName());
        }
        return ProfileTrilean.TRUE;
    }

    public ProfileTrilean evaluateCondition(CvcqlCondition condition) {
        if (condition == null) {
            // if condition is null there is nothing to validate
            return ProfileTrilean.TRUE;
        }
        // condition has at least one (can have more) of
        // belongsTo, and, or, not, hasVisited

        List<ProfileTrilean> result = new ArrayList<>();

        CvcqlBelongsTo belongsTo = condition.getBelongsTo();
        if (belongsTo != null) {
            ProfileTrilean belongsToResult = evaluateBelongsTo(belongsTo);
            result.add(belongsToResult);
        }

        List<CvcqlCondition> andList = condition.getCvcqlAndList();
        if (CollectionUtils.isNotEmpty(andList)) {
            ProfileTrilean andResult = evaluateAll(andList);
            result.add(andResult);
        }

        List<CvcqlCondition> orList = condition.getCvcqlOrList();
        if (CollectionUtils.isNotEmpty(orList)) {
            ProfileTrilean orResult = evaluateAny(orList);
            result.add(orResult);
        }

        CvcqlCondition not = condition.getCvcqlNot();
        if (not != null) {
            // The not part recurses into this method, so its sub-condition is folded by the same
            // rule below.
            ProfileTrilean notResult = evaluateCondition(not);
            result.add(notResult);
        }

        CvcqlHasVisited hasVisited = condition.getHasVisited();
        if (hasVisited != null) {
            ProfileTrilean hasVisitedResult = evaluateHasVisited(hasVisited);
            result.add(hasVisitedResult);
        }

        // A TRUE in the list turns the answer around. With no TRUE at all the result is TRUE; with
        // TRUE plus INDETERMINATE it is INDETERMINATE; with TRUE but no INDETERMINATE it is FALSE.
        // For example, [FALSE] gives TRUE, [TRUE, FALSE] gives FALSE, [TRUE, INDETERMINATE] gives
        // INDETERMINATE, and a condition with no parts gives TRUE.
        if (!result.contains(ProfileTrilean.TRUE)) {
            return ProfileTrilean.TRUE;
        } else {
            if (result.contains(ProfileTrilean.INDETERMINATE)) {
                return ProfileTrilean.INDETERMINATE;
            }
        }

        return ProfileTrilean.FALSE;
    }

    /**
     * Checks whether any of the visited pois matches a cluster tag
     *
     * @param hasVisited condition to validate
     * @return TRUE if any poi matched or no pois are given, FALSE otherwise
     */
    public ProfileTrilean evaluateHasVisited(CvcqlHasVisited hasVisited) {
        if (hasVisited == null) {
            return ProfileTrilean.TRUE;
        }

        CvcqlLocation location = hasVisited.getLocations();
        if (location == null) {
            return ProfileTrilean.TRUE;
        }

        List<String> pois = location.getPois();
        List<String> clusterTypes = location.getClusterTypes();

        // A null or empty poi list leaves nothing to check and falls through to TRUE. Otherwise
        // the first tag for which hasTagMatch succeeds returns TRUE at once, and the remaining
        // tags are skipped.
        if (CollectionUtils.isNotEmpty(pois)) {
            // for each tag in list check if there is a cluster with that tag
            for (String tag : pois) {
                // The same clusterTypes list, unchecked and possibly null or empty, is passed with
                // every tag.
                if (locationEvaluator.hasTagMatch(tag, clusterTypes)) {
                    return ProfileTrilean.TRUE;
                }
            }
            return ProfileTrilean.FALSE;
        }

        return ProfileTrilean.TRUE;
    }

    /**
     * AND over a list. Each element's present parts are evaluated directly, so an element with two
     * parts adds two entries and an element with no parts adds none.
     */
    public ProfileTrilean evaluateAll(List<CvcqlCondition> cvcqlList) {
        if (!CollectionUtils.isNotEmpty(cvcqlList)) {
            return ProfileTrilean.TRUE;
        }

        List<ProfileTrilean> results = new ArrayList<>();

        ProfileTrilean state;
        for (CvcqlCondition condition : cvcqlList) {
            CvcqlBelongsTo belongsTo = condition.getBelongsTo();
            if (belongsTo != null) {
                state = evaluateBelongsTo(belongsTo);
                results.add(state);
            }

            List<CvcqlCondition> andList = condition.getCvcqlAndList();
            if (CollectionUtils.isNotEmpty(andList)) {
                state = evaluateAll(andList);
                results.add(state);
            }

            List<CvcqlCondition> orList = condition.getCvcqlOrList();
            if (CollectionUtils.isNotEmpty(orList)) {
                state = evaluateAny(orList);
                results.add(state);
            }

            CvcqlCondition not = condition.getCvcqlNot();
            if (not != null) {
                state = evaluateCondition(not);
                results.add(state);
            }

            CvcqlHasVisited hasVisited = condition.getHasVisited();
            if (hasVisited != null) {
                state = evaluateHasVisited(hasVisited);
                results.add(state);
            }
        }

        // INDETERMINATE outranks FALSE here, so [FALSE, INDETERMINATE] gives INDETERMINATE. Only
        // all-TRUE entries, or no entries at all, give TRUE.
        if (results.contains(ProfileTrilean.INDETERMINATE)) {
            return ProfileTrilean.INDETERMINATE;
        }

        if (results.contains(ProfileTrilean.FALSE)) {
            return ProfileTrilean.FALSE;
        }

        return ProfileTrilean.TRUE;
    }

    /**
     * OR over a list, collecting entries exactly as evaluateAll does.
     */
    public ProfileTrilean evaluateAny(List<CvcqlCondition> cvcqlList) {
        if (!CollectionUtils.isNotEmpty(cvcqlList)) {
            return ProfileTrilean.TRUE;
        }

        List<ProfileTrilean> results = new ArrayList<>();

        ProfileTrilean state;
        for (CvcqlCondition condition : cvcqlList) {
            CvcqlBelongsTo belongsTo = condition.getBelongsTo();
            if (belongsTo != null) {
                state = evaluateBelongsTo(belongsTo);
                results.add(state);
            }

            List<CvcqlCondition> andList = condition.getCvcqlAndList();
            if (CollectionUtils.isNotEmpty(andList)) {
                state = evaluateAll(andList);
                results.add(state);
            }

            List<CvcqlCondition> orList = condition.getCvcqlOrList();
            if (CollectionUtils.isNotEmpty(orList)) {
                state = evaluateAny(orList);
                results.add(state);
            }

            CvcqlCondition not = condition.getCvcqlNot();
            if (not != null) {
                state = evaluateCondition(not);
                results.add(state);
            }

            CvcqlHasVisited hasVisited = condition.getHasVisited();
            if (hasVisited != null) {
                state = evaluateHasVisited(hasVisited);
                results.add(state);
            }
        }

        // TRUE wins over everything, then INDETERMINATE over FALSE, so [FALSE, INDETERMINATE]
        // gives INDETERMINATE. Unlike evaluateAll, a non-empty list whose elements have no parts
        // leaves the entries empty and yields FALSE.
        if (results.contains(ProfileTrilean.TRUE)) {
            return ProfileTrilean.TRUE;
        }

        if (results.contains(ProfileTrilean.INDETERMINATE)) {
            return ProfileTrilean.INDETERMINATE;
        }

        return ProfileTrilean.FALSE;
    }
}
