/*
 * Keeps the user's bookmarked audibles as subscriptions that mirror a server list. Adding or
 * deleting changes the local list first and notifies observers, then sends a POST or DELETE
 * through HttpUtils; a successful response restarts the subscriptions feed, and each feed result
 * replaces the local list wholesale. init must run before any request so that responses reach
 * onSuccess. The list is a CopyOnWriteArrayList, so each iteration sees a snapshot while updates
 * happen.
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

public class BookmarkManager extends Observable implements HttpUtils.ResponseListener, Observer
{
    private static final String TAG = "BookmarkManager";

    private static final String  SUBSCRIPTION_TYPE = "bookmark";
    /**
     * Feed refresh period in seconds, ten minutes.
     */
    private static final int     UPDATE_INTERVAL_SECS = 600;

    private static BookmarkManager instance = null;

    private HttpUtils httpUtils = new HttpUtils();

    private SubscriptionsFeed subscriptionsFeed = new SubscriptionsFeed();

    private List<Subscription> subscriptions = new CopyOnWriteArrayList<>();

    protected ListenMainApplication app;

    private BookmarkManager()
    {
        app =  ListenMainApplication.getInstance();
    }

    /**
     * Created lazily on the first call and reused afterwards.
     */
    public static BookmarkManager getInstance()
    {
        if (instance == null) { instance = new BookmarkManager(); }

        return instance;
    }

    public void init()
    {
        Log.d(TAG, "init()");

        // Without this registration onSuccess never runs and the feed is not reloaded after an add
        // or delete.
        httpUtils.setResponseListener(this);
    }

    @Override
    public void addObserver(Observer observer) { super.addObserver(observer); }

    @Override
    public void deleteObserver(Observer observer) { super.deleteObserver(observer); }

    public void startSubscriptionsFeed()
    {
        Log.d(TAG, "startSubscriptionsFeed()");

        // stop
        subscriptionsFeed.stopFeed();
        // java.util.Observable ignores an observer it already holds, so restarting the feed
        // repeatedly never registers this object twice.
        subscriptionsFeed.addObserver(BookmarkManager.this);

        // configure feed
        subscriptionsFeed.setMaxLoadErrors(2);
        subscriptionsFeed.setUpdateInterval(UPDATE_INTERVAL_SECS);
        String url = APIManager.getSubscriptionsUrl(SUBSCRIPTION_TYPE);
        Log.d(TAG, "subscriptionsUrl: " + url);
        subscriptionsFeed.setUrl(url);

        // start
        subscriptionsFeed.startFeed();
    }

    public void stopSubscriptionsFeed()
    {
        Log.d(TAG, "stopSubscriptionsFeed()");

        subscriptionsFeed.stopFeed();
        // Removing the observer stops later feed results from replacing the local list.
        subscriptionsFeed.deleteObserver(this);

    }

    public void addBookmarkAudible(AudibleOnDemandItem audible)
    {
        Log.d(TAG, "addBookmarkAudible()");

        // audible.id must parse as an int or this throws NumberFormatException; the contains check
        // relies on Subscription.equals.
        Subscription sub = new Subscription(Integer.parseInt(audible.id));

        if (!subscriptions.contains(sub))
        {
            // The local list changes before the server confirms, so observers see the bookmark at
            // once; the next feed result then replaces it with the server's version.
            subscriptions.add(sub);

            setChanged();
            notifyObservers();

            String postBody = APIManager.getAddSubscriptionBody(SUBSCRIPTION_TYPE, audible.type, sub.getEntityId());
            Log.d(TAG, "body: " + postBody);

            httpUtils.post(APIManager.getSubscriptionsUrl(), postBody);
        }
    }

    public void deleteBookmarkAudible(String audibleId)
    {
        Log.d(TAG, "deleteBookmarkAudible()");

        Subscription sub = new Subscription(Integer.parseInt(audibleId));

        int idx = subscriptions.indexOf(sub);
        if (idx >= 0) {
            // The stored entry is taken instead of the probe, so the DELETE URL uses the stored
            // subscription's id.
            sub = subscriptions.get(idx);

            subscriptions.remove(sub);

            setChanged();
            notifyObservers();

            httpUtils.delete(APIManager.getSubscriptionsUrl(SUBSCRIPTION_TYPE, sub.getId()));
        }
    }

    public boolean containsBookmarkAudible(String audibleEntityId)
    {
        Subscription sub = new Subscription(Integer.parseInt(audibleEntityId));
        return subscriptions.contains(sub);
    }

    public boolean containsBookmarkAudibles()
    {
        return subscriptions.size() > 0;
    }

    public ArrayList<AudibleOnDemandItem> getBookmarkAudibles()
    {
        ArrayList<AudibleOnDemandItem> audiblesOnDemand = new ArrayList<>();

        // add audibles
        for (int i = 0; i < subscriptions.size(); i++)
        {
            Subscription sub = subscriptions.get(i);

            // Subscriptions without a loaded audible are skipped, but order still takes the index
            // i, so orders can have gaps such as 0, 2.
            AudibleItem audible = sub.getAudible();
            if (audible != null)
            {
                AudibleOnDemandItem item = audible.toAudibleOnDemandItem();
                // The title is read straight off getShowItem's result, so a null return for an
                // unknown show would throw.
                item.show = app.showsFeed.getShowItem(audible.getShowId()).title;
                item.order = i;

                audiblesOnDemand.add(item);
            }
        }

        return audiblesOnDemand;
    }

    public AudibleOnDemandItem getBookmarkAudible(String audibleId) {
        for (Subscription sub : subscriptions)
        {
            AudibleItem audible = sub.getAudible();
            if (audible != null && audible.id.equals(audibleId)) {
                return audible.toAudibleOnDemandItem();
            }
        }

        return null;
    }

    public void clearBookmarkAudibles() {
        Log.d(TAG, "clearBookmarkAudibles()");
        // Clears locally without notifying observers and without any server call.
        subscriptions.clear();
    }

    /**
     * HttpUtils Response Listener
     */
    @Override
    public void onSuccess(String url, JSONObject body)
    {
        Log.d(TAG, "onSuccess()");
        Log.d(TAG, "url: " + url);

        try
        {
            // toString(2) is the only call here that can throw JSONException; it comes first, so
            // such a failure also skips the feed reload.
            Log.d(TAG, "body: " + body.toString(2));

            startSubscriptionsFeed();   // load updated list of subscriptions
        }
        catch (JSONException jsonException) { }
    }

    @Override
    public void onFailure(String url, String method, int responseCode)
    {
        // Failures are only logged; the optimistic local change stays until the next feed result
        // replaces the list.
        Log.e(TAG, "onFailure()");
        Log.e(TAG, "url: " + url);
        Log.e(TAG, "method: " + method);
        Log.e(TAG, "code: " + responseCode);
    }

    /**
     * Observer - SubscriptionsFeed
     */
    @Override
    public void update(Observable observable, Object data)
    {
        if (observable == subscriptionsFeed)
        {
            Log.d(TAG, "observable == subscriptionsFeed");

            // A null notification is ignored and leaves the current list untouched.
            if (data != null)
            {
                Log.d(TAG, "data: " + data.toString());

                ArrayList<Subscription> updatedSubscriptions = subscriptionsFeed.getSubscriptions();

                if (updatedSubscriptions != null)
                {
                    Log.d(TAG, "updatedSubscriptions: " + updatedSubscriptions.toString());

                    // Between clear and addAll a concurrent reader can briefly see an empty list.
                    subscriptions.clear();
                    subscriptions.addAll(updatedSubscriptions);

                    setChanged();
                    notifyObservers();
                }
            }
        }
    }



}
