/*
 * Gson-mapped promotional block, with helpers that pick an image, button text or URL, icon and row
 * type from its fields. Fields with @SerializedName read snake_case JSON keys; the others match
 * their own names. The targeting value decides whether a block is shown to premium users,
 * non-premium users or both. Equality and hashing use only title, subtitle and url, so blocks that
 * differ only in slug, images or status compare equal.
 */
package com.bratebex.listen.model;

import com.bratebex.listen.R;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Objects;

public class BlockItem
{
    /**
     * Positions in buttons.data read by getButtonUrl and getButtonText.
     */
    public static final int BUTTON1_IDX = 0;
    public static final int BUTTON2_IDX = 1;

    public String           slug;

    public String           title;
    public String           subtitle;
    public String           url;
    public ImagesItem       images;
    public ButtonsItem      buttons;
    public String           status;
    public String           type;

    @SerializedName("highlighted_until")
    public String           highlightedUntil;

    @SerializedName("published_at")
    public String           publishedAt;

    @SerializedName("application_id")
    public String           applicationId;

    @SerializedName("expires_at")
    public String           expiresAt;

    @SerializedName("is_premium_only")
    public boolean          isPremiumOnly;

    /**
     * Private, but Gson still fills it by reflection from a "targeting" key.
     */
    private String targeting;

    public boolean closed = false;
    
    @Override
    public String toString()
    {
        return "BlockItem{" +
                "title='" + title + '\'' +
                ", type='" + type + '\'' +
                '}';
    }

    /**
     * type must be non-null; any type containing "episode" or "listenagain" (for example
     * "listenagain_show") maps to PROMO_AUDIO, everything else to PROMO_GENERIC.
     */
    public PageItemType getType()
    {
        if (type.contains("episode") || type.contains("listenagain")) { return PageItemType.PROMO_AUDIO; }
        return PageItemType.PROMO_GENERIC;
    }

    /**
     * The first image is kept as a fallback, then replaced by each image of type "feed", so the
     * last "feed" image wins. Example: types [hero, feed, thumb] give the feed image's URL; [hero,
     * thumb] give hero's. No images give null.
     */
    public String getImageUrl() {
        String url = null;

        if (images != null && images.data != null && images.data.size() > 0)
        {
            for (BlockImageItem i : images.data)
            {
                if (url == null || i.type.equals("feed")) { url = i.url; }
            }
        }

        return url;
    }

    /**
     * Same rule as getImageUrl with "highlighted" in place of "feed".
     */
    public String getHighlightedImageUrl() {
        String url = null;

        if (images != null && images.data != null && images.data.size() > 0)
        {
            for (BlockImageItem i : images.data)
            {
                if (url == null || i.type.equals("highlighted")) { url = i.url; }
            }
        }

        return url;
    }

    /**
     * An index at or past the list size returns null; a negative index passes the size check and
     * makes get throw.
     */
    public String getButtonUrl(int index)
    {
        if (buttons != null && buttons.data != null && buttons.data.size() > index)
        {
            BlockButtonItem button = buttons.data.get(index);
            return button.url;
        }

        return null;
    }

    public String getButtonText(int index)
    {
        if (buttons != null && buttons.data != null && buttons.data.size() > index)
        {
            BlockButtonItem button = buttons.data.get(index);
            return button.text;
        }

        return null;
    }

    /**
     * Trimmed subtitle, or null when there is none.
     */
    public String getInfoText() { return subtitle != null ? subtitle.trim() : null; }

    /**
     * "all_users" passes both this and isNonPremiumBlock; a null targeting fails here, so such
     * blocks reach non-premium users only.
     */
    public boolean isPremiumBlock() {
        return targeting != null && (targeting.equals("all_users") || targeting.equals("premium_users"));
    }

    public boolean isNonPremiumBlock() {
        return targeting == null || targeting.equals("all_users") || targeting.equals("non_premium_users");
    }

    /**
     * type must be non-null; any unlisted type falls back to the audio icon.
     */
    public int getTypeImageResId() {
        if(type.equals("video")) {
            return R.drawable.video;
        } else if(type.equals("news")) {
            return R.drawable.news;
        } else if(type.equals("competition")) {
            return R.drawable.competition;
        } else if(type.equals("tickets")) {
            return R.drawable.tickets;
        } else if(type.equals("offer")) {
            return R.drawable.offer;
        } else if(type.equals("coming_up")) {
            return R.drawable.coming_up;
        } else {
            return R.drawable.audio;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BlockItem blockItem = (BlockItem) o;
        // hashCode below uses the same three fields, keeping equal blocks in the same hash bucket.
        return Objects.equals(title, blockItem.title) && Objects.equals(subtitle, blockItem.subtitle) && Objects.equals(url, blockItem.url);
    }

    @Override
    public int hashCode() {
        return Objects.hash(title, subtitle, url);
    }

    public static class ButtonsItem
    {
        public ArrayList<BlockButtonItem> data;
    }

    public static class ImagesItem
    {
        public ArrayList<BlockImageItem> data;
    }

}
