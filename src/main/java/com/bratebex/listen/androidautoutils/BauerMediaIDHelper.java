package com.bratebex.listen.androidautoutils;

import com.renvolia.framework.androidauto.MediaIDHelper;

/**
 * Browse-tree IDs for the Android Auto media hierarchy. Each value must stay distinct from every
 * other so a node can be told apart by its ID. The regions node carries the home ID.
 */
public class BauerMediaIDHelper extends MediaIDHelper {
    public static final String MEDIA_ID_ALL_STATIONS = "__ALL_STATIONS__";
    public static final String MEDIA_ID_ALL_STATION = "__ALL_STATION__";
    public static final String MEDIA_ID_REGIONS = "__HOME__";
    public static final String MEDIA_ID_LOCATIONS = "__LOCATIONS__";
    public static final String MEDIA_ID_BOXSET = "__BOXSET__";
    public static final String MEDIA_ID_LISTEN_AGAIN = "__LISTEN_AGAIN__";
    public static final String MEDIA_ID_PODCASTS = "__PODCASTS__";
    public static final String MEDIA_ID_MORE_STATIONS = "__MORE_STATIONS__";
    public static final String MEDIA_ID_SHOWS = "__SHOWS__";
    public static final String MEDIA_ID_AUDIBLES = "__AUDIBLES__";
    public static final String MEDIA_ID_BOOKMARKS = "__BOOKMARKS__";
    public static final String MEDIA_ID_STATION = "___STATION__";
    public static final String MEDIA_ID_LAST_PLAYED_STATION = "__LAST_PLAYED_STATION__";
}
