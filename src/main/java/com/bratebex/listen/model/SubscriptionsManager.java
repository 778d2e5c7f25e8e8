/*
 * Singleton that keeps the user's subscriptions and a set of filtered show ids, and tells
 * registered listeners when either changes. A periodic subscriptions feed replaces the local list
 * in update, which then starts an audibles feed for subscribed shows that are not filtered out.
 * Updates from that feed only notify listeners. Adding or removing a subscription first changes
 * the local list and notifies listeners, then sends a POST or DELETE through HttpUtils. A
 * successful response reloads the subscriptions feed. init has to run first so those responses
 * reach this object.
 */
package com.bratebex.listen.model;

import android.util.Log;

import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.utils.APIManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionsManager implements HttpUtils.ResponseListener, Observer {

    private static final String TAG = SubscriptionsManager.class.getSimpleName();

    private static final String SUBSCRIPTION_TYPE = "subscribe";
    /**
     * Ten minutes, the refresh interval for both feeds.
     */
    private static final int UPDATE_INTERVAL_SECS = 10 * 60;

    private static SubscriptionsManager instance = null;

    private ListenMainApplication app;
    private HttpUtils httpUtils = new HttpUtils();

    private SubscriptionsFeed subscriptionsFeed = new SubscriptionsFeed();
    private AudiblesFeed audiblesFeed = new AudiblesFeed();

    /**
     * Copy-on-write lists let loops such as getSubscribedShows iterate over a snapshot while other
     * calls add or remove entries.
     */
    private List<Subscription> subscriptions = new CopyOnWriteArrayList<>();
    /**
     * Show ids left out of the audibles feed while still counted as subscriptions.
     */
    private List<Integer> filteredSubscriptions = new CopyOnWriteArrayList<>();

    private List<SubscriptionsListener> listeners = new ArrayList<>();

    private boolean initialised = false;

    private SubscriptionsManager() {
        app = ListenMainApplication.getInstance();
    }

    /**
     * Creates the single instance on first call; the constructor reads the application instance,
     * so that must exist by then.
     */
    public static SubscriptionsManager getInstance() {
        if (instance == null) {
            instance = new SubscriptionsManager();
        }
        return instance;
    }

    /**
     * Registers this object for HTTP responses once; later calls only log.
     */
    public void init() {
        Log.d(TAG, "init()");
        if (!initialised) {
            httpUtils.setResponseListener(this);
            initialised = true;
        }
    }

    public void addListener(SubscriptionsListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(SubscriptionsListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * Stops any running fetch before reconfiguring, and addObserver on an Observable ignores an
     * observer already present, so repeated starts neither stack loops nor duplicate callbacks.
     */
    public void startSubscriptionsFeed() {
        Log.d(TAG, "startSubscriptionsFeed()");

        subscriptionsFeed.stopFeed();
        subscriptionsFeed.addObserver(this);
        subscriptionsFeed.setMaxLoadErrors(0);
        subscriptionsFeed.setUpdateInterval(UPDATE_INTERVAL_SECS);

        String url = APIManager.getSubscriptionsUrl(SUBSCRIPTION_TYPE);
        subscriptionsFeed.setUrl(url);

        subscriptionsFeed.startFeed();
    }

    public void stopSubscriptionsFeed() {
        Log.d(TAG, "stopSubscriptionsFeed()");

        subscriptionsFeed.stopFeed();
        subscriptionsFeed.deleteObserver(this);
    }

    public void addSubscription(ShowItem show) {
        Log.d(TAG, "addSubscription(" + (show != null ? show.toString() : "null") + ")");

        // The probe carries only the show id; matching against stored records is by entity id.
        Subscription subscription = new Subscription(show.getId());
        // A show already subscribed sends no request and fires no callback.
        if (!subscriptions.contains(subscription)) {
            subscriptions.add(subscription);
            // Listeners hear of the change before the POST is sent; onFailure only logs, so the
            // local entry stays until the next feed reload replaces the list.
            handleSubscriptionsUpdated();

            String body = APIManager.getAddSubscriptionBody(SUBSCRIPTION_TYPE, show.getEntityType(), subscription.getEntityId());
            Log.d(TAG, "body: " + body);

            String url = APIManager.getSubscriptionsUrl();

            httpUtils.post(url, body);
        }
    }

    public void removeSubscription(ShowItem show) {
        Log.d(TAG, "removeSubscription(" + (show != null ? show.toString() : "null") + ")");

        Subscription subscription = new Subscription(show.getId());
        int position = subscriptions.indexOf(subscription);
        if (position >= 0) {
            // The probe has no server id, so the stored record found by equality supplies the id
            // for the DELETE URL.
            subscription = subscriptions.get(position);
            subscriptions.remove(subscription);
            handleSubscriptionsUpdated();
            String url = APIManager.getSubscriptionsUrl(SUBSCRIPTION_TYPE, subscription.getId());
            httpUtils.delete(url);
        }
    }

    public boolean hasSubscription(ShowItem show) {
        if (show != null) {
            Log.d(TAG, "hasSubscription(" + show.toString() + ")");
            Subscription subscription = new Subscription(show.getId());
            return subscriptions.contains(subscription);
        } else {
            return false;
        }
    }

    /**
     * Empties the list without notifying listeners.
     */
    public void clearSubscriptions() {
        Log.d(TAG, "clearSubscriptions()");
        subscriptions.clear();
    }

    public void addSubscriptionFilter(ShowItem show) {
        Log.d(TAG, "addSubscriptionFilter(" + (show != null ? show.toString() : "null") + ")");
        if (show != null) {
            if (!filteredSubscriptions.contains(show.getId())) {
                filteredSubscriptions.add(show.getId());
                handleSubscriptionsFilterUpdated();
            }
        }
    }

    public void removeSubscriptionFilter(ShowItem show) {
        Log.d(TAG, "removeSubscriptionFilter(" + (show != null ? show.toString() : "null") + ")");
        if (show != null) {
            if (filteredSubscriptions.contains(show.getId())) {
                // remove by value, not by index
                filteredSubscriptions.remove(Integer.valueOf(show.getId()));
                handleSubscriptionsFilterUpdated();
            }
        }
    }

    public boolean hasSubscriptionFilter(ShowItem show) {
        Log.d(TAG, "hasSubscriptionFilter(" + (show != null ? show.toString() : "null") + ")");
        return show != null && filteredSubscriptions.contains(show.getId());
    }

    /**
     * Resolves each subscription's entity id through the application's shows feed and skips any
     * that are not found there, so the result can be shorter than countSubscriptions. When
     * onlyIncludeUnfiltered is true, filtered shows are dropped as well.
     */
    public List<ShowItem> getSubscribedShows(boolean onlyIncludeUnfiltered) {
        List<ShowItem> list = new ArrayList<>();
        if (subscriptions != null) {
            for (Subscription subscription : subscriptions) {
                ShowItem item = app.showsFeed.getShowItem(subscription.getEntityId());
                if (item != null) {
                    if (onlyIncludeUnfiltered) {
                        if (!hasSubscriptionFilter(item)) {
                            list.add(item);
                        }
                    } else {
                        list.add(item);
                    }
                }
            }
        }
        return list;
    }

    public boolean hasSubscriptions() {
        return subscriptions.size() > 0;
    }

    public int countSubscriptions() {
        return subscriptions.size();
    }

    public ArrayList<AudibleItem> getAudibles() {
        return audiblesFeed.getAllAudibles();
    }

    public void handleSubscriptionsUpdated() {
        for (SubscriptionsListener listener : listeners) {
            listener.subscriptionsUpdated();
        }
    }

    public void handleSubscriptionsFilterUpdated() {
        for (SubscriptionsListener listener : listeners) {
            listener.subscriptionsFilterUpdated();
        }
    }

    /**
     * Rebuilds the audibles request from the current unfiltered subscribed shows and clears old
     * results first.
     */
    public void startAudiblesFeed() {
        Log.d(TAG, "startAudiblesFeed()");

        List<ShowItem> ids = new ArrayList<>();
        for (ShowItem item : getSubscribedShows(true)) {
            if (item != null) {
                ids.add(item);
            }
        }

        audiblesFeed.stopFeed();
        audiblesFeed.clear();

        if (ids.size() > 0) {

            audiblesFeed.setUpdateInterval(UPDATE_INTERVAL_SECS);
            audiblesFeed.setMaxLoadErrors(0);
            audiblesFeed.addObserver(this);
            // The observer is added before startFeed so the first result reaches update.
            audiblesFeed.setUrl(APIManager.getAudiblesUrl(ids));
            Log.d(TAG, "audiblesUrl: " + audiblesFeed.getUrl());
            audiblesFeed.startFeed();

        } else {

            // With no shows left, no request is made, so listeners are told directly and see the
            // cleared audibles.
            handleSubscriptionsUpdated();
        }
    }

    public void stopAudiblesFeed() {
        Log.d(TAG, "stopAudiblesFeed()");
        audiblesFeed.stopFeed();
        audiblesFeed.deleteObserver(this);
    }

    @Override
    public void onSuccess(String url, JSONObject response) {
        Log.d(TAG, "onSuccess()");
        Log.d(TAG, "url: " + url);
        try {
            Log.d(TAG, "body: " + response.toString(2));
            // A successful POST or DELETE triggers a full reload, which replaces the local list
            // with the server's and brings in the server ids that later removals need.
            startSubscriptionsFeed();
        } catch (JSONException e) {
            // ignore
        }
    }

    @Override
    public void onFailure(String url, String method, int responseCode) {
        Log.e(TAG, "onFailure()");
        Log.e(TAG, "url: " + url);
        Log.e(TAG, "method: " + method);
        Log.e(TAG, "code: " + responseCode);
    }

    @Override
    public void update(Observable observable, Object data) {
        if (observable == subscriptionsFeed) {

            Log.d(TAG, "observable == subscriptionsFeed");

            // The feed passes either its list or an exception; in both cases the list is read back
            // from the feed and applied only when it is not null.
            if (data != null) {
                Log.d(TAG, "data: " + data.toString());
                ArrayList<Subscription> list = subscriptionsFeed.getSubscriptions();
                if (list != null) {
                    // Clear followed by addAll replaces the local list wholesale with the
                    // server's.
                    subscriptions.clear();
                    subscriptions.addAll(list);
                    handleSubscriptionsUpdated();
                    // Restarting audibles keeps its request in step with the new subscription set.
                    startAudiblesFeed();
                }
            }

        } else if (observable == audiblesFeed) {

            Log.d(TAG, "observable == audiblesFeed");

            Log.d(TAG, "size: " + audiblesFeed.getAllAudibles().size());
            // Results are read later through getAudibles, so listeners are only prompted to
            // refresh.
            handleSubscriptionsUpdated();

        }
    }

    /**************************************
     * Subscriptions Listener
     **************************************/

    public interface SubscriptionsListener {
        /**
         * Fired when the subscription list changes and when audibles finish loading.
         */
        void subscriptionsUpdated();
        /**
         * Fired only when the filter set changes.
         */
        void subscriptionsFilterUpdated();
    }

}
