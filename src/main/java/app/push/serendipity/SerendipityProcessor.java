/*
 * Turns the serendipity part of a push message into a stored action and, when allowed, a shown
 * notification. processMessage parses the JSON body with Gson and runs the profile action through
 * a fixed chain of gates: push permission, processing enabled, profile membership, expiry, CVCQL
 * version, action version, minimum profile version, and connectivity for journey actions. The
 * first gate that fails records a rejection with its status code through storage.rejectAction. An
 * action that passes becomes a ContainerAction for its kind (calendar, journey or woo), is saved,
 * and is usually handed to postNotification. Every method works through the shared context and
 * storage fields, and profile and woo reads happen under the DbLocks monitors.
 */
package app.push.serendipity;

import app.sdk.core.internal.storage.SdkStorage;
import app.sdk.core.internal.storage.db.DbLocks;
import app.sdk.core.internal.storage.db.ProfileDao;
import app.sdk.core.internal.storage.db.WooStore;
import app.evaluation.ProtocolConstants;
import app.journey.JourneyNotifier;
import app.lifecycle.woo.WooLifecycle;
import app.notification.NotificationSender;
import app.profile.sync.ProfileEvaluator;
import app.sdk.core.internal.util.ClusterDefaults;
import app.sdk.core.internal.util.CollectionUtils;
import app.sdk.core.internal.util.ConnectivityChecker;
import app.sdk.core.internal.util.TimeUtils;

import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import com.norrilor.serendipity.internal.cvcql.action.ContainerAction;
import com.norrilor.serendipity.internal.cvcql.parser.CvcqlAction;
import com.norrilor.serendipity.internal.cvcql.parser.CvcqlActionParent;
import com.norrilor.serendipity.internal.cvcql.parser.CvcqlCalendarAction;
import com.norrilor.serendipity.internal.cvcql.parser.CvcqlNotification;
import com.norrilor.serendipity.internal.cvcql.parser.CvcqlPayload;
import com.norrilor.serendipity.internal.cvcql.parser.CvcqlProfileAction;
import com.norrilor.serendipity.internal.cvcql.parser.CvcqlRange;
import com.norrilor.serendipity.internal.cvcql.parser.CvcqlWooAction;
import com.norrilor.serendipity.internal.cvcql.profile.ContainerProfile;
import com.norrilor.serendipity.internal.cvcql.profile.ProfileTrilean;
import com.norrilor.serendipity.internal.lifecycle.woo.Woo;
import com.google.gson.Gson;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state of its own beyond the context and storage given to the constructor.
 */
public class SerendipityProcessor {
    public final Context context;
    public final SdkStorage storage;

    /**
     * Returns quietly when the body key is missing, the body is empty, or it has no serendipity
     * entry, but a malformed body makes the JSONObject constructor throw JSONException to the
     * caller.
     */
    public final void processMessage(Map<String, String> dataMap) throws JSONException {
        if (!dataMap.containsKey("pinpoint.jsonBody")) {
            return;
        }
        String json = dataMap.get("pinpoint.jsonBody");
        if (!CollectionUtils.isNotEmpty(json)) {
            return;
        }
        JSONObject jsonBody = new JSONObject(json);
        if (!jsonBody.has("serendipity")) {
            return;
        }
        // The serendipity value is read as a string and parsed a second time by Gson into the
        // action tree.
        String serendipityAction = jsonBody.getString("serendipity");
        CvcqlActionParent cvcqlActionParent = (new Gson()).fromJson(serendipityAction, CvcqlActionParent.class);
        cvcqlActionParent.toString();
        CvcqlProfileAction profileAction = cvcqlActionParent.getProfileAction();
        boolean isAllowPush = this.storage.isPushAllowed();
        boolean isActionAllowed = false;
        // Both a push ban and disabled processing reject with the same status, 621, before any
        // profile work is done.
        if (!isAllowPush) {
            this.storage.rejectAction(this.context, new ContainerAction(profileAction, CvcqlAction.Type.UNKNOWN, 621, System.currentTimeMillis()));
        } else if (this.storage.isProcessingEnabled()) {
            ProfileEvaluator profileEvaluator = new ProfileEvaluator(this.context, this.storage);
            String profileName = profileAction.getProfileName();
            Pair<ProfileTrilean, ContainerProfile> profileResolve;
            // An action with no profile name counts as a TRUE member with no profile, so the
            // minimum profile version check further down is skipped for it.
            if (!CollectionUtils.isNotEmpty(profileName)) {
                profileResolve = new Pair<>(ProfileTrilean.TRUE, null);
            } else {
                // Profile membership is read under PROFILE_LOCK so it does not interleave with
                // other profile database access.
                synchronized (DbLocks.PROFILE_LOCK) {
                    profileResolve = new ProfileDao(profileEvaluator.context).getMembership(profileName);
                }
            }
            String membership = "Member of profile: " + profileAction.getProfileName() + " ~ " + profileResolve.first;
            // Only a membership other than FALSE or INDETERMINATE continues; those two fall to the
            // 610 rejection below.
            if (!((ProfileTrilean) profileResolve.first).equals(ProfileTrilean.FALSE) && !((ProfileTrilean) profileResolve.first).equals(ProfileTrilean.INDETERMINATE)) {
                // An action whose expiry lies before the current time is rejected with 412.
                if (TimeUtils.parseTimestamp(profileAction.getExpires()) < System.currentTimeMillis()) {
                    profileAction.getActionId();
                    this.storage.rejectAction(this.context, new ContainerAction(profileAction, CvcqlAction.Type.UNKNOWN, 412, System.currentTimeMillis()));
                } else {
                    String cvcqlVersion = profileAction.getCvcqlVersion();
                    int protocolVersion = ProtocolConstants.version;
                    boolean isVersionSupported = false;
                    // An empty version stays unsupported, and a non-numeric first character is
                    // caught, so both lead to 612; for example "1.4" gives 1 and passes, while
                    // "2.0" gives 2 and is rejected.
                    if (CollectionUtils.isNotEmpty(cvcqlVersion)) {
                        try {
                            // Only the first character, the major version, is compared
                            isVersionSupported = 1 >= Integer.parseInt(cvcqlVersion.substring(0, 1));
                        } catch (IndexOutOfBoundsException | NumberFormatException exception) {
                            int logLevel = ClusterDefaults.logLevel;
                        }
                    }
                    if (!isVersionSupported) {
                        profileAction.getCvcqlVersion();
                        this.storage.rejectAction(this.context, new ContainerAction(profileAction, CvcqlAction.Type.UNKNOWN, 612, System.currentTimeMillis()));
                    } else if (1 < profileAction.getActionVersion()) {
                        profileAction.getActionVersion();
                        this.storage.rejectAction(this.context, new ContainerAction(profileAction, CvcqlAction.Type.UNKNOWN, 613, System.currentTimeMillis()));
                    } else if (profileResolve.second != null && ((ContainerProfile) profileResolve.second).getProfileVersion() < profileAction.getMinProfileVersion()) {
                        ((ContainerProfile) profileResolve.second).getProfileVersion();
                        profileAction.getMinProfileVersion();
                        // Fails when the member profile's version is below the version the action
                        // requires, for example profile version 3 against a minimum of 5.
                        this.storage.rejectAction(this.context, new ContainerAction(profileAction, CvcqlAction.Type.UNKNOWN, 611, System.currentTimeMillis()));
                    } else if (profileAction.getCvcqlNotification().isJourneyAction() && !(new ConnectivityChecker().isConnected(this.context))) {
                        // A journey action is refused with 620 when the device has no connection
                        // at arrival time.
                        this.storage.rejectAction(this.context, new ContainerAction(profileAction, CvcqlAction.Type.UNKNOWN, 620, System.currentTimeMillis()));
                    } else {
                        // Only this branch lets the action reach the dispatch below; every other
                        // outcome has already recorded a rejection.
                        isActionAllowed = true;
                    }
                }
            } else {
                profileAction.getProfileName();
                this.storage.rejectAction(this.context, new ContainerAction(profileAction, CvcqlAction.Type.UNKNOWN, 610, System.currentTimeMillis()));
            }
        } else {
            this.storage.rejectAction(this.context, new ContainerAction(profileAction, CvcqlAction.Type.UNKNOWN, 621, System.currentTimeMillis()));
        }

        // Kinds are tested in the order calendar, journey, woo, and a notification matching none
        // of them is neither saved nor rejected.
        if (isActionAllowed) {
            CvcqlNotification notification = profileAction.getCvcqlNotification();
            if (notification.isCalendarAction()) {
                CvcqlCalendarAction calendarAction = notification.getCalendarAction();
                calendarAction.getAbsolute();
                CvcqlPayload payload = notification.getPayload();
                payload.getTitle();
                payload.getMessage();
                payload.getUri();
                String notificationType = "notificationType: " + payload.getNotificationType();
                SimpleDateFormat dateFormat = TimeUtils.DATE_FORMAT;
                // The absolute date string is read as UTC.
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date absoluteDate;
                try {
                    absoluteDate = dateFormat.parse(calendarAction.getAbsolute());
                } catch (ParseException exception) {
                    int logLevel = ClusterDefaults.logLevel;
                    // A date that fails to parse falls back to the current time, so the calendar
                    // notification is still saved and shown.
                    absoluteDate = new Date();
                }
                // The calendar action carries its parsed absolute time, is saved, and is posted at
                // once.
                ContainerAction containerNotification = new ContainerAction(profileAction, CvcqlAction.Type.CALENDAR, absoluteDate.getTime(), true, System.currentTimeMillis());
                this.storage.saveAction(this.context, containerNotification);
                this.postNotification(containerNotification);
            } else if (notification.isJourneyAction()) {
                String setId = notification.getJourneyAction().getSetId();
                // A missing set id and an unknown one both reject with 640.
                if (!CollectionUtils.isNotEmpty(setId)) {
                    this.storage.rejectAction(this.context, new ContainerAction(profileAction, CvcqlAction.Type.UNKNOWN, 640, System.currentTimeMillis()));
                } else {
                    // Accepts "home", "work", or any id that storage already knows; otherwise it
                    // rejects and returns.
                    if (!"home".equals(setId) && !"work".equals(setId) && !this.storage.isKnownSetId(this.context, setId)) {
                        this.storage.rejectAction(this.context, new ContainerAction(profileAction, CvcqlAction.Type.UNKNOWN, 640, System.currentTimeMillis()));
                        return;
                    }
                    CvcqlPayload payload = notification.getPayload();
                    payload.getTitle();
                    payload.getMessage();
                    payload.getUri();
                    String notificationType = "notificationType: " + payload.getNotificationType();
                    // Journey actions are saved with a zero timestamp and are not posted here;
                    // JourneyNotifier runs only while storage reports an active journey.
                    ContainerAction containerNotification = new ContainerAction(profileAction, CvcqlAction.Type.JOURNEY, 0L, true, System.currentTimeMillis());
                    this.storage.saveAction(this.context, containerNotification);
                    if (this.storage.getActiveJourney() != null) {
                        (new JourneyNotifier()).notifyJourney(this.context, this.storage, this.storage.getActiveJourney());
                    }
                }
            } else if (notification.isWooAction()) {
                notification.getWooAction().getDisplayDate();
                notification.getPayload().getTitle();
                notification.getPayload().getMessage();
                // A null result means no suitable woo time was found, and it is recorded as a WOO
                // rejection with 630.
                ContainerAction containerNotification = this.calculateWooNotification(profileAction, this.context, notification);
                if (containerNotification == null) {
                    this.storage.rejectAction(this.context, new ContainerAction(profileAction, CvcqlAction.Type.WOO, 630, System.currentTimeMillis()));
                } else {
                    this.storage.saveAction(this.context, containerNotification);
                    this.postNotification(containerNotification);
                }
            }
        }
    }

    /**
     * Chooses delivery from the NOTIFICATION_TYPE preference, defaulting to NOTIFICATION_INTERNAL;
     * the switch matches the string's hashCode first and then confirms it with equals.
     */
    public void postNotification(ContainerAction notification) {
        notification.toString();
        String notificationType = this.storage.preferences.getString("NOTIFICATION_TYPE", "NOTIFICATION_INTERNAL");
        byte typeIndex = -1;
        switch (notificationType.hashCode()) {
            case -1225528161:
                if (notificationType.equals("NOTIFICATION_EXTERNAL")) {
                    typeIndex = 0;
                }
                break;
            case 1165643665:
                if (notificationType.equals("NOTIFICATION_INTERNAL")) {
                    typeIndex = 1;
                }
        }

        // Only NOTIFICATION_EXTERNAL broadcasts; internal and unrecognised values both take the
        // default branch and show a system notification.
        switch (typeIndex) {
            case 0:
                Intent intent = new Intent("com.norrilor.serendipity.NOTIFICATION");
                // setPackage limits the broadcast to receivers inside the app's own package.
                intent.setPackage(this.context.getPackageName());
                intent.putExtra("EXTRA_SERENDIPITY_NOTIFICATION", notification.getSerendipityNotification());
                this.context.sendBroadcast(intent);
                return;
            default:
                NotificationSender sender = new NotificationSender(this.context, this.storage);
                notification.toString();
                notification.getAbsoluteTimestamp();
                System.currentTimeMillis();
                TimeUnit.MINUTES.toMillis(2L);
                // Notification types 2 and 3 load their bitmap first when it is not set yet
                int ordinal = notification.getNotificationType().ordinal();
                // Types with ordinal 2 or 3 take the image loading path only when no bitmap is set
                // yet.
                if ((ordinal != 2 && ordinal != 3) || notification.getBitmap() != null) {
                    sender.showNotification(notification);
                } else {
                    try {
                        sender.loadImageAndShow(notification);
                    } catch (IOException exception) {
                        int logLevel = ClusterDefaults.logLevel;
                        // On an image load failure, status 499 is stored only when the sender
                        // decides the action's absolute time warrants reporting it.
                        if (sender.shouldReportFailure(notification.getAbsoluteTimestamp())) {
                            sender.storage.updateActionStatus(sender.context, notification.getActionId(), 499);
                        }
                    }
                }
        }
    }

    /**
     * Returns null when no woos are stored, when no woo fits the ranges, or when the resolved time
     * is too old; processMessage turns each null into a 630 rejection.
     */
    private ContainerAction calculateWooNotification(CvcqlProfileAction profileAction, Context context, CvcqlNotification notification) {
        Object wooLock = WooLifecycle.LOCK;
        List<Woo> woos;
        synchronized (DbLocks.WOO_LOCK) {
            // Woos are read under WOO_LOCK.
            woos = new WooStore(context).getWoos();
        }
        if (!CollectionUtils.isNotEmpty(woos)) {
            return null;
        }
        Woo woo = null;
        int wooTime = 0;
        CvcqlWooAction wooAction = notification.getWooAction();
        // In range mode the outer loop walks ranges in order and the inner loop walks woos, with
        // inclusive bounds; for example ranges [600,700], woo starts 540 and 630 and offset 15
        // pick the second woo with wooTime 645.
        if (CollectionUtils.isNotEmpty(wooAction.getRanges())) {
            int offset = wooAction.getOffset();

            // Pick the first woo whose start (or end) falls inside one of the ranges
            searchRanges:
            for (CvcqlRange range : wooAction.getRanges()) {
                for (Woo candidate : woos) {
                    int value;
                    // A startEnd of "end" compares woo ends, and any other value compares starts.
                    if (wooAction.getStartEnd().equals("end")) {
                        value = candidate.getEnd();
                    } else {
                        value = candidate.getStart();
                    }
                    if (value < range.getStart() || value > range.getEnd()) {
                        continue;
                    }
                    woo = candidate;
                    wooTime = value + offset;
                    break searchRanges;
                }
            }

            if (woo == null) {
                return null;
            }
            woo.toString();
        } else {
            // In index mode -1 picks the last woo and an index past the end falls back to the
            // first; with three woos, -1 gives 2, 2 gives 2 and 5 gives 0.
            int index = wooAction.getIndex();
            int wooIndex;
            if (index == -1) {
                wooIndex = woos.size() - 1;
            } else if (index == 0) {
                wooIndex = 0;
            } else if (index <= woos.size() - 1) {
                wooIndex = index;
            } else {
                wooIndex = 0;
            }

            woo = woos.get(wooIndex);
            woo.toString();
            int offset = wooAction.getOffset();
            wooTime = (wooAction.getStartEnd().equals("end") ? woo.getEnd() : woo.getStart()) + offset;
        }

        // The display date and the woo time are combined into one date by TimeUtils.resolveDate.
        Date date = TimeUtils.resolveDate(wooAction.getDisplayDate(), wooTime);
        String resolvedDate = "calculateWooNotification: resolved date: " + date;
        // Dates more than five minutes in the past are dropped; at 12:00 a resolved 11:54 returns
        // null while 11:56 is kept.
        if (date.getTime() < System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(5L)) {
            return null;
        }
        CvcqlPayload payload = notification.getPayload();
        payload.getUri();
        String notificationType = "notificationType: " + payload.getNotificationType();
        // The resolved date becomes the action's absolute timestamp.
        return new ContainerAction(profileAction, CvcqlAction.Type.WOO, date.getTime(), true, System.currentTimeMillis());
    }

    /**
     * Keeps the context and storage that every other method in the class reads through.
     */
    public SerendipityProcessor(Context context, SdkStorage storage) {
        this.context = context;
        this.storage = storage;
    }
}
