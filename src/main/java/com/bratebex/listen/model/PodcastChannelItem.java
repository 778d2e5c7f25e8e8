/*
 * Holds one podcast channel as Gson reads it from JSON with capitalised keys such as
 * PodcastChannelTitle. Unlike NowPlayingItem, no alternate key names are accepted, so a key
 * spelled any other way leaves the field null or 0.
 */
package com.bratebex.listen.model;

import com.google.gson.annotations.SerializedName;

public class PodcastChannelItem {
    @SerializedName(value = "PodcastChannelId")
    public int podcastChannelId;

    @SerializedName(value = "StationId")
    public int stationId;

    @SerializedName(value = "PodcastChannelTitle")
    public String podcastChannelTitle;

    @SerializedName(value = "PodcastChannelImageUrl")
    public String podcastChannelImageUrl;

    @SerializedName(value = "PodcastChannelWideImageUrl")
    public String podcastChannelWideImageUrl;

    @SerializedName(value = "PodcastChannelDescription")
    public String podcastChannelDescription;

    @SerializedName(value = "PodcastChannelEpisodeType")
    public String podcastChannelEpisodeType;

    @SerializedName(value = "PodcastChannelTags")
    public String podcastChannelTags;

    @SerializedName(value = "PodcastChannelFeatured")
    public int podcastChannelFeatured;

    /**
     * Includes only the title, for example PodcastChannelItem{podcastChannelTitle='News'}.
     */
    public String toString() {
        return "PodcastChannelItem{" +
                "podcastChannelTitle='" + podcastChannelTitle + '\'' + '}';
    }
}
