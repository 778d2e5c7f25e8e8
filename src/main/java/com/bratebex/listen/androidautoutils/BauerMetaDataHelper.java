package com.bratebex.listen.androidautoutils;

import android.support.v4.media.MediaMetadataCompat;

import com.bratebex.listen.model.AudibleItem;
import com.bratebex.listen.model.AudibleOnDemandItem;
import com.bratebex.listen.model.ShowItem;
import com.bratebex.listen.model.StationItem;
import com.bratebex.listen.model.StationListItem;
import com.renvolia.framework.androidauto.MetaDataHelper;

/**
 * Builds Android Auto metadata for live stations and on-demand items. Media IDs take the form
 * "id|type", with an optional "&extra" placed before the pipe.
 */
public class BauerMetaDataHelper extends MetaDataHelper {
    /**
     * Premium marker put in front of titles. The trailing space keeps it apart from the name.
     */
    public static final String CROWN = "\uD83D\uDC51 ";

    /**
     * Returns null for a null station. The crown is added only when a station-list entry is passed
     * and it is premium. Example: id "abc" gives "abc|" + MUSIC_TYPE_LIVE.
     */
    public static MediaMetadataCompat createMediaMetaData (final StationItem item, final StationListItem sliItem) {
        if (item == null) return null;
        String name = item.getName();
        if (sliItem != null) {
            if (sliItem.isPremium()) {
                name = CROWN + name;
            }
        }
        final String logo = item.getLogoUrl();
        return createMediaMetaData(item.getId() + "|" + MUSIC_TYPE_LIVE, 0, null, logo, name);
    }

    public static MediaMetadataCompat createMediaMetaData (final StationItem item, final String artist) {
        if (item == null) return null;
        final String name = item.getName();
        final String logo = item.getLogoUrl();
        // The artist goes between "&" and "|". A null artist is written into the ID as "null".
        return createMediaMetaData(item.getId() + "&" + artist + "|" + MUSIC_TYPE_LIVE, 0, null, logo, name);
    }

    public static MediaMetadataCompat createMediaMetaData (final AudibleOnDemandItem item) {
        if (item == null) return null;

        // Title reads "pubDate | title", with the crown in front for premium-only items.
        String title = item.getPubDate() + " | " + item.title;
        if (item.isPremiumOnly) title = CROWN + title;

        final String icon = item.imageUrl;
        return createNowPlayingMediaMetaData(item.id + "|" + MUSIC_TYPE_OD, item.show, 0, icon, title);
    }

    public static MediaMetadataCompat createMediaMetaData (final AudibleItem item, final ShowItem show) {
        if (item == null) return null;

        String title = item.getPubDateText() + " | " + item.title;
        // show is not null-checked. Its id is built into the media ID as "item&show|type".
        if (show.isPremiumOnly) title = CROWN + title;

        final String icon = item.getImageUrl();
        return createNowPlayingMediaMetaData(item.id + "&" + show.id + "|" + MUSIC_TYPE_OD, show.title, 0, icon, title);
    }
}
