package com.renvolia.framework.androidauto;

/**
 * Hierarchy-aware media ids: "category/musicId|musicType", where category is the browse node the
 * item was picked from (see MetaDataHelper.createPlayableItem).
 */
public class MediaIDHelper {

    public static final String CATEGORY_SEPARATOR = "/";
    public static final String LEAF_SEPARATOR = "|";

    /**
     * {category, "musicId|musicType"}; a single element for an id without a category.
     */
    public static String[] extractBrowseCategoryFromMediaID(String mediaId) {
        return mediaId.split(CATEGORY_SEPARATOR, 2);
    }

    public static String extractMusicIDFromMediaID(String mediaId) {
        String leaf = leaf(mediaId);
        int pos = leaf.lastIndexOf(LEAF_SEPARATOR);
        return pos < 0 ? leaf : leaf.substring(0, pos);
    }

    /**
     * MetaDataHelper.MUSIC_TYPE_LIVE or MUSIC_TYPE_OD; null when the id has none.
     */
    public static String extractMusicTypeFromMediaID(String mediaId) {
        String leaf = leaf(mediaId);
        int pos = leaf.lastIndexOf(LEAF_SEPARATOR);
        return pos < 0 ? null : leaf.substring(pos + 1);
    }

    private static String leaf(String mediaId) {
        return mediaId.substring(mediaId.indexOf(CATEGORY_SEPARATOR) + 1);
    }
}
