/*
 * Holds at most one pending deep link for the whole process, built from an incoming Uri by
 * setLink. The action is chosen from the Uri host. Other code then calls hasLink, reads
 * getDeepLink and calls clearLink once the link is handled. A universal link id and default
 * station and action strings are also kept on the same shared instance.
 */
package com.bratebex.listen.model;

import android.net.Uri;

import com.renvolia.framework.utils.Log;

public class DeepLinkManager {

    // Deep linking
    private static final String URI_HOST_HOME = "home";
    private static final String URI_HOST_SHOWS = "shows";
    private static final String URI_HOST_QUEUE = "queue";
    private static final String URI_HOST_SETTINGS = "settings";
    private static final String URI_HOST_LISTEN_AGAIN = "listenagain";
    private static final String URI_HOST_BOX_SET = "boxset";
    private static final String URI_HOST_PODCAST = "podcast";
    private static final String URI_HOST_RADIO = "radio";
    private static final String URI_HOST_WEB = "web";
    private static final String URI_HOST_LOGIN  = "login";
    private static final String URI_HOST_BRAND = "brand";
    private static final String URI_HOST_PREMIUM = "premium";

    /**
     * The pending link; null means nothing is waiting, which is exactly what hasLink tests.
     */
    private DeepLink link = null;
    private String universalLinkId;

    private String defaultAction = null;
    private String defaultStation = null;

    private static DeepLinkManager instance;

    protected DeepLinkManager() {
    }

    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call.
     */
    public static DeepLinkManager getInstance() {
        if (instance == null) {
            instance = new DeepLinkManager();
        }
        return instance;
    }

    /**
     * A null Uri clears the pending link just as clearLink does. Otherwise the host, encoded path
     * and encoded query are stored still percent-encoded, with the action taken from getAction.
     */
    public void setLink(final Uri lnk) {
        Log.d("LNK setLink(" + (lnk != null ? lnk.toString() : null) + ")");
        if (lnk != null)
            link = new DeepLink(getAction(lnk),
                    lnk.getHost(),
                    lnk.getEncodedPath(),
                    lnk.getEncodedQuery());
        else
            link = null;
    }

    public void clearLink() {
        Log.d("LNK clearLink()");
        link = null;
    }

    public void setUniversalLinkId(String id) {
        Log.d("LNK setUniversalLinkId(" + id + ")");
        universalLinkId = id;
    }

    public String getUniversalLinkId() {
        Log.d("LNK getUniversalLinkId()");
        return universalLinkId;
    }

    public void setDefaultStation(String defaultStationStr) {
        defaultStation = defaultStationStr;
    }

    public void setDefaultAction(String defaultActionStr) {
        defaultAction = defaultActionStr;
    }

    /**
     * Matches the host exactly and case-sensitively against the known hosts. A missing host gives
     * NONE, and any unknown host falls through to STATION_CODE, so a Uri with host "abc" yields
     * STATION_CODE with "abc" kept as the host. "Home" in capitals is not HOME.
     */
    private DeepLinkActionType getAction(final Uri link) {
        final String host = link.getHost();
        if (host == null) return DeepLinkActionType.NONE;
        if (host.equals(URI_HOST_HOME)) return DeepLinkActionType.HOME;
        if (host.equals(URI_HOST_SHOWS)) return DeepLinkActionType.SHOWS;
        if (host.equals(URI_HOST_QUEUE)) return DeepLinkActionType.QUEUE;
        if (host.equals(URI_HOST_SETTINGS)) return DeepLinkActionType.SETTINGS;
        if (host.equals(URI_HOST_LISTEN_AGAIN)) return DeepLinkActionType.LISTEN_AGAIN;
        if (host.equals(URI_HOST_BOX_SET)) return DeepLinkActionType.BOX_SET;
        if (host.equals(URI_HOST_PODCAST)) return DeepLinkActionType.PODCAST;
        if (host.equals(URI_HOST_RADIO)) return DeepLinkActionType.RADIO;
        if (host.equals(URI_HOST_WEB)) return DeepLinkActionType.WEB;
        if (host.equals(URI_HOST_LOGIN)) return DeepLinkActionType.LOGIN;
        if (host.equals(URI_HOST_BRAND)) return DeepLinkActionType.BRAND;
        if (host.equals(URI_HOST_PREMIUM)) return DeepLinkActionType.PREMIUM;
        return DeepLinkActionType.STATION_CODE;

    }

    public DeepLink getDeepLink() {
        return link;
    }

    public boolean hasLink() {
        return (link != null);
    }

}
