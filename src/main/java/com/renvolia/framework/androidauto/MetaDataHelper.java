/*
 * Builds the MediaMetadataCompat records and playable browse items shown in Android Auto.
 * createNowPlayingMediaMetaData starts from createMediaMetaData's record and adds the display
 * fields. createPlayableItem takes a record's description and prefixes its media id with the
 * browse node, so MediaIDHelper can later split a pick into category, music id and music type.
 */
package com.renvolia.framework.androidauto;

import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;

/**
 * Builds the metadata and playable items Android Auto shows. Metadata media ids are
 * "musicId|musicType".
 */
public class MetaDataHelper {

    /**
     * The values meant for the part after "|" in a media id, which extractMusicTypeFromMediaID
     * returns.
     */
    public static final String MUSIC_TYPE_LIVE = "live";
    public static final String MUSIC_TYPE_OD = "od";

    public static MediaMetadataCompat createMediaMetaData(String mediaId, long duration, String artist,
                                                          String iconUrl, String title) {
        // One icon url fills both the display icon and the album art.
        return new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaId)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, iconUrl)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, iconUrl)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .build();
    }

    /**
     * As createMediaMetaData, with the title and artist also as the display title and subtitle.
     */
    public static MediaMetadataCompat createNowPlayingMediaMetaData(String mediaId, String artist, long duration,
                                                                    String iconUrl, String title) {
        // The copying builder keeps every field of the base record, so only the two display keys
        // are added here.
        return new MediaMetadataCompat.Builder(createMediaMetaData(mediaId, duration, artist, iconUrl, title))
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, artist)
                .build();
    }

    /**
     * A playable item whose id is "parentId/musicId|musicType", so a pick tells where it was
     * picked from.
     */
    public static MediaBrowserCompat.MediaItem createPlayableItem(MediaMetadataCompat metadata, String parentId) {
        MediaDescriptionCompat description = metadata.getDescription();
        // Example: parentId "podcasts" and metadata id "42|od" give "podcasts/42|od", which
        // extractBrowseCategoryFromMediaID splits into {"podcasts", "42|od"}; the item is flagged
        // playable, not browsable.
        return new MediaBrowserCompat.MediaItem(new MediaDescriptionCompat.Builder()
                .setMediaId(parentId + MediaIDHelper.CATEGORY_SEPARATOR + description.getMediaId())
                .setTitle(description.getTitle())
                .setSubtitle(description.getSubtitle())
                .setIconUri(description.getIconUri())
                .build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
    }
}
