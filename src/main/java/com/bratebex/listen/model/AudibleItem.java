/*
 * Gson fills these fields from the feed's JSON through the SerializedName keys. The show title is
 * the exception: it is transient, so Gson skips it, and code outside sets it. The getters derive
 * the show id, the publish date and the analytics key from the raw strings. toAudibleOnDemandItem
 * copies everything into the playable form, and getCategory, getPubDateText and getInfo each build
 * a fresh copy on every call to reuse its formatting.
 */
package com.bratebex.listen.model;

import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * One episode of the audibles feed. Exactly one of podcastEpisode, listenAgain and boxsetEpisode
 * is set, matching type ("podcast_episode", "listenagain" or "boxset_episode"); its id is the id
 * of the show the episode belongs to. Dates are "yyyy-MM-dd HH:mm:ss" in the device time zone.
 */
public class AudibleItem {
    @SerializedName("id")
    public String id;

    @SerializedName("type")
    public String type;

    @SerializedName("title")
    public String title;

    @SerializedName("description")
    public String description;

    @SerializedName("published_at")
    public String publishedAt;

    @SerializedName("expires_at")
    public String expiresAt;

    /** Seconds. */
    @SerializedName("duration")
    public int duration;

    @SerializedName("is_premium_only")
    public boolean isPremiumOnly;

    @SerializedName("is_downloadable")
    public boolean isDownloadable;

    /**
     * The Java name differs from the JSON key, and callers read it through isTeaser.
     */
    @SerializedName("is_teaser")
    public boolean teaser;

    @SerializedName("image_url")
    public String imageUrl;

    @SerializedName("wide_image_url")
    public String wideImageUrl;

    @SerializedName("media_url")
    public String mediaUrl;

    @SerializedName("media_url_lq")
    public String mediaUrlLq;

    @SerializedName("mime_type")
    public String mimeType;

    @SerializedName("station_code")
    public String stationCode;

    @SerializedName("smart_link")
    public String smartLink;

    @SerializedName("handle")
    public String handle;

    /**
     * Gson keeps this -1 when the key is absent, because the class has a no-argument constructor.
     */
    @SerializedName("order")
    public int order = -1;

    @SerializedName("station_nielsen_vcid")
    public String stationNielsenVcid;

    @SerializedName("podcast_episode")
    public PodcastEpisode podcastEpisode;

    @SerializedName("listenagain")
    public ListenAgainEpisode listenAgain;

    @SerializedName("boxset_episode")
    public BoxSetEpisode boxsetEpisode;

    /**
     * The show title, set by AudiblesFeed from the show it loads; not in the feed.
     */
    public transient String show;

    /**
     * The nested episode objects use capitalised keys, unlike the outer object.
     */
    public static class PodcastEpisode {
        @SerializedName("PodcastChannelId")
        public int podcastChannelId;

        @SerializedName("PodcastSeasonNumber")
        public int podcastSeasonNumber;

        @SerializedName("PodcastEpisodeNumber")
        public int podcastEpisodeNumber;
    }

    public static class ListenAgainEpisode {
        @SerializedName("ShowId")
        public int showId;
    }

    public static class BoxSetEpisode {
        @SerializedName("BoxSetId")
        public int boxSetId;
    }

    /**
     * A non-numeric id gives -1.
     */
    public int getId() {
        try {
            // id arrives as a string. "123" gives 123, while "abc" or a null id throws and gives
            // -1.
            return Integer.parseInt(id);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * The id of the episode's show (podcast channel, listen-again show or box set), or -1.
     */
    private int getShowIdInt() {
        // The first non-null nested object wins, in this order. A nested object without its id key
        // yields 0, not -1.
        if (podcastEpisode != null) return podcastEpisode.podcastChannelId;
        if (listenAgain != null) return listenAgain.showId;
        if (boxsetEpisode != null) return boxsetEpisode.boxSetId;
        return -1;
    }

    public String getShowId() {
        // A missing show gives the string "-1", never null.
        return String.valueOf(getShowIdInt());
    }

    public String getStationCode() { return stationCode; }

    public String getImageUrl() { return imageUrl; }

    /**
     * Falls back to the square image when the feed has no wide one.
     */
    public String getImageWideUrl() { return wideImageUrl != null ? wideImageUrl : imageUrl; }

    public boolean isTeaser() { return teaser; }

    /**
     * Same mapping as AudibleOnDemandItem.getCategory.
     */
    public String getCategory() {
        // Builds a full copy on each call, Chromecast data included.
        return toAudibleOnDemandItem().getCategory();
    }

    public String getAnalyticsId() {
        // For example, type "podcast_episode" and id "42" give "podcast_episode:42".
        return type + ":" + id;
    }

    /**
     * The publish date for sorting; an unparseable date sorts as the oldest.
     */
    public Date getPubDate() {
        try {
            // A new formatter per call, since SimpleDateFormat is not thread-safe. The default
            // time zone applies. A null or malformed publishedAt gives the epoch.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(publishedAt);
        } catch (Exception e) {
            return new Date(0);
        }
    }

    /**
     * The publish date for display, e.g. "3 Mar".
     */
    public String getPubDateText() {
        return toAudibleOnDemandItem().getPubDate();
    }

    /**
     * Date, expiry and duration as AudibleOnDemandItem.getInfo shows them.
     */
    public String getInfo() {
        return toAudibleOnDemandItem().getInfo();
    }

    /**
     * The playable copy of this episode, with the Chromecast data built as for stored episodes.
     */
    public AudibleOnDemandItem toAudibleOnDemandItem() {
        AudibleOnDemandItem item = new AudibleOnDemandItem();
        item.id = id;
        item.title = title;
        item.description = description;
        item.hqUrl = mediaUrl;
        // Without a low-quality URL, both qualities play mediaUrl.
        item.lqUrl = mediaUrlLq != null ? mediaUrlLq : mediaUrl;
        item.imageUrl = imageUrl;
        item.mimeType = mimeType;
        item.expiry = expiresAt;
        item.publishedAt = publishedAt;
        item.duration = duration;
        item.type = type;
        // typeId is the show's id, not the episode's, which is what the shows-feed lookup on tap
        // expects.
        item.typeId = getShowIdInt();
        item.smartLink = smartLink;
        // Only podcast episodes carry season and episode numbers. Other types leave
        // AudibleOnDemandItem's own values.
        if (podcastEpisode != null) {
            item.season = podcastEpisode.podcastSeasonNumber;
            item.episode = podcastEpisode.podcastEpisodeNumber;
        }
        // Copied as it stands, so AudiblesFeed must set show before converting, or the copy's show
        // is null.
        item.show = show;
        item.handle = handle;
        item.stationCode = stationCode;
        item.wideImageUrl = wideImageUrl;
        item.order = order;
        item.stationNielsenVcid = stationNielsenVcid;
        item.isPremiumOnly = isPremiumOnly;
        item.isDownloadable = isDownloadable;

        item.remoteUrlForChromecast = mediaUrl;
        item.chromecastCustomMetadata = new HashMap<>();
        item.chromecastCustomMetadata.put("title", title);
        item.chromecastCustomMetadata.put("subtitle", description);
        item.chromecastCustomMetadata.put("images", imageUrl);
        try {
            item.chromecastCustomData = new JSONObject();
            // Every type but "podcast_episode", box sets and a null type included, is sent to the
            // receiver as "listenagain" with date, duration and station.
            if ("podcast_episode".equals(type)) {
                item.chromecastCustomData.put("mediaType", "podcast");
            } else {
                item.chromecastCustomData.put("mediaType", "listenagain");
                item.chromecastCustomData.put("publishDate", publishedAt);
                item.chromecastCustomData.put("duration", String.valueOf(duration));
                item.chromecastCustomData.put("stationCode", stationCode);
            }
            // The mediaId is the show id from typeId, not the episode id.
            item.chromecastCustomData.put("mediaId", item.typeId);
        } catch (Exception e) {
        }
        return item;
    }

    @Override
    public String toString() {
        return "AudibleItem{" + "id='" + id + '\'' + ", title='" + title + '\'' + ", type='" + type + '\'' + '}';
    }
}
