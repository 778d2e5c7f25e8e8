/*
 * Refreshes the stored profile table from the server. fetchProfiles makes a blocking request and
 * records failures. refreshProfiles then clears the table and merges the downloaded profiles with
 * the previous local state. It saves the still valid ones itself and passes the rest to
 * ProfileEvaluator, which saves them. getBelongsState reads one stored result, and every
 * ProfileDao call is synchronized on DbLocks.PROFILE_LOCK using the evaluator's context.
 */
package app.profile.sync;

import app.sdk.core.internal.network.api.client.ApiClientFactory;
import app.sdk.core.internal.storage.SdkStorage;
import app.sdk.core.internal.storage.db.DbLocks;
import app.sdk.core.internal.storage.db.ProfileDao;
import app.sdk.core.internal.util.CollectionUtils;
import app.sdk.core.internal.util.TimeUtils;

import android.content.Context;
import android.util.Pair;

import com.norrilor.serendipity.internal.cvcql.parser.CvcqlProfileParent;
import com.norrilor.serendipity.internal.cvcql.profile.ContainerProfile;
import com.norrilor.serendipity.internal.cvcql.profile.ProfileTrilean;
import com.norrilor.serendipity.internal.servicelayer.retrofit.response.ResponseProfiles;
import com.norrilor.serendipity.internal.servicelayer.serialisable.analytics.APIError;
import com.norrilor.serendipity.internal.servicelayer.serialisable.framework.FrameworkData;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Fetches the profile definitions from the server, merges them with the profiles stored on the
 * device and hands the ones that need a (re-)evaluation to the {@link ProfileEvaluator}.
 */
public class ProfileSyncer {

    /**
     * Also the only source of context and storage for this class.
     */
    public final ProfileEvaluator evaluator;

    public ProfileSyncer(Context context, SdkStorage storage) {
        evaluator = new ProfileEvaluator(context, storage);
    }

    /**
     * Downloads the profiles and evaluates the new, changed, undetermined and stale ones.
     * Profiles that are already classified and still fresh are saved back unchanged.
     *
     * @return the result of the evaluation, or false if no profiles could be fetched
     */
    public boolean refreshProfiles() {
        // The flag is FALSE when the request threw or returned an error status; a TRUE flag can
        // still carry a null body, which is checked next.
        Pair<Boolean, ResponseProfiles> requestResult = fetchProfiles();
        if (requestResult.first) {
            ResponseProfiles responseProfile = requestResult.second;
            if (responseProfile == null) {
                return false;
            }
            List<CvcqlProfileParent> profileList = responseProfile.getCvcqlProfileParentList();
            if (!CollectionUtils.hasItems(profileList)) {
                return false;
            }
            ArrayList<ContainerProfile> containerProfiles = new ArrayList<>(profileList.size());
            for (CvcqlProfileParent parent : profileList) {
                // Downloaded profiles start as INDETERMINATE; the merge below copies a known local
                // state onto them where one exists.
                containerProfiles.add(new ContainerProfile(parent.getCvcqlProfile(), ProfileTrilean.INDETERMINATE));
            }

            // Get the current local list of profiles
            long currentTimeMs = System.currentTimeMillis();
            List<ContainerProfile> profileList2;
            synchronized (DbLocks.PROFILE_LOCK) {
                profileList2 = new ProfileDao(evaluator.context).getAllProfiles();
            }
            // the stored profiles are replaced by the merged result below
            synchronized (DbLocks.PROFILE_LOCK) {
                // The previous state survives only in the list read just above. Every local
                // profile that is expired or no longer served is dropped, because only shouldSave
                // and the evaluator's results are written back.
                new ProfileDao(evaluator.context).deleteAllProfiles();
            }

            ArrayList<ContainerProfile> needEvaluation = new ArrayList<>();
            ArrayList<ContainerProfile> shouldSave = new ArrayList<>();

            for (ContainerProfile profile : profileList2) {
                // expired or no longer served by the server: drop it
                if (profile.getExpiry() < currentTimeMs) {
                    continue;
                }
                // Membership is decided by ContainerProfile equality against the downloaded list.
                if (!containerProfiles.contains(profile)) {
                    continue;
                }
                // A profile is stale when its last evaluation time plus its update interval lies
                // in the past. For example, timestamp 1000 and updateEvery 500 with now at 1600
                // give 1500 < 1600, so it is evaluated again.
                if (ProfileTrilean.INDETERMINATE.equals(profile.isBelongs()) || profile.getTimestamp() + profile.getUpdateEvery() < currentTimeMs) {
                    needEvaluation.add(profile);
                    continue;
                }
                // already classified and update interval still fresh. Keep it in storage as is
                shouldSave.add(profile);
            }

            // merge the remote profiles with the local state
            for (ContainerProfile remoteProfile : containerProfiles) {
                if (remoteProfile.getExpiry() < currentTimeMs) {
                    continue;
                }
                // The downloaded copy replaces the matching local one and keeps its state and
                // timestamp, so what is saved carries the server's current definition.
                int localIndex = shouldSave.indexOf(remoteProfile);
                int evaIndex = needEvaluation.indexOf(remoteProfile);
                if (localIndex > -1) {
                    ContainerProfile localProfile = shouldSave.get(localIndex);
                    remoteProfile.setBelongs(localProfile.isBelongs());
                    remoteProfile.setTimestamp(localProfile.getTimestamp());
                    shouldSave.remove(localIndex);
                    // A newer server version forces re-evaluation even of a fresh result: local
                    // version 2 with remote version 3 goes to needEvaluation, while remote version
                    // 2 is saved with the old state.
                    if (remoteProfile.getProfileVersion() > localProfile.getProfileVersion()) {
                        needEvaluation.add(remoteProfile);
                        continue;
                    }
                    shouldSave.add(remoteProfile);
                    // local still valid
                } else if (evaIndex > -1) {
                    ContainerProfile evaProfile = needEvaluation.get(evaIndex);
                    remoteProfile.setBelongs(evaProfile.isBelongs());
                    remoteProfile.setTimestamp(evaProfile.getTimestamp());
                    needEvaluation.remove(evaIndex);
                    needEvaluation.add(remoteProfile);
                } else {
                    // new to local, fresh, but requires evaluation
                    needEvaluation.add(remoteProfile);
                }
            }

            // persist the local still valid values
            if (CollectionUtils.hasItems(shouldSave)) {
                synchronized (DbLocks.PROFILE_LOCK) {
                    new ProfileDao(evaluator.context).saveProfiles(shouldSave);
                }
            }

            // the evaluator persists the evaluated profiles
            return evaluator.evaluateProfiles(needEvaluation);
        }

        return false;
    }


    public ProfileTrilean getBelongsState(String name) {
        ProfileTrilean state;
        // A null or empty name counts as TRUE without a database lookup.
        if (!CollectionUtils.hasText(name)) {
            state = ProfileTrilean.TRUE;
        } else {
            synchronized (DbLocks.PROFILE_LOCK) {
                state = new ProfileDao(evaluator.context).getBelongs(name);
            }
        }
        return state;
    }

    private Pair<Boolean, ResponseProfiles> fetchProfiles() {
        Context context = evaluator.context;
        SdkStorage storage = evaluator.storage;
        // A count_profiles timestamp is recorded on every attempt, before the request is sent.
        storage.storeTimestamp(context, TimeUtils.toEpochKey(System.currentTimeMillis()), "count_profiles");

        FrameworkData data = storage.getFrameworkData();

        // Builds a call from the stored token, client id and framework id plus a fixed version
        // string; execute below blocks the calling thread.
        Call<ResponseProfiles> response = ApiClientFactory.getInstance(storage).service.getProfiles(
                data.getAuthenticationToken(),
                data.getClientId(),
                data.getFrameworkId(),
                "0.1.0"
        );

        ResponseProfiles responseProfile = null;
        Response<ResponseProfiles> apiResponse = null;

        long startTime = System.nanoTime();

        try {
            apiResponse = response.execute();
        } catch (IOException e) {
            // An IOException is stored as a profile APIError with code 499, and the FALSE flag is
            // returned with a null body.
            storage.saveError(context, TimeUtils.toEpochKey(System.currentTimeMillis()), new Gson().toJson(new APIError("profile", 499, TimeUtils.toIsoString(System.currentTimeMillis()), 1), APIError.class));
            return new Pair<>(Boolean.FALSE, responseProfile);
        }

        long endTime = System.nanoTime();

        if (apiResponse.isSuccessful()) {
            responseProfile = apiResponse.body();
            new Gson().toJson(responseProfile);
            return new Pair<>(Boolean.TRUE, responseProfile);
        } else {
            // Any non-success status logs the response, sets a backoff and stores an APIError
            // carrying the HTTP code.
            int s = apiResponse.code();
            CollectionUtils.logResponse(apiResponse);
            storage.setBackoff(21600L);

            storage.saveError(context, TimeUtils.toEpochKey(System.currentTimeMillis()), new Gson().toJson(new APIError("profile", apiResponse.code(), TimeUtils.toIsoString(System.currentTimeMillis()), 1), APIError.class));
        }


        return new Pair<>(Boolean.FALSE, responseProfile);
    }
}
