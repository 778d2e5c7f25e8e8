package com.bratebex.listen.model;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * One station of the stationlist feeds. Gson maps the JSON keys onto the member names. Flags such
 * as premiumOnlyStation come as 0/1. stationNowPlaying and stationOnAir are absent when nothing is
 * playing or on air; stationBrand only comes with include=brand, stationRelated with
 * include=stationRelated (empty without it). Times are "yyyy-MM-dd HH:mm:ss" in the device time zone.
 */
public class StationListItem {
    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public int stationId;
    public String stationCode;
    public String stationName;
    public String stationType;
    public int stationStreamDelay;
    public int brandOrder;
    public int premiumOnlyStation;
    public int premiumEnabled;
    public String stationListenBarLogo;
    public String stationPlaylistUrl;
    public String stationScheduleURL;
    public int hasSchedule;
    public String stationStudioEmail;
    public String stationBrandColour;
    public String stationStrapline;
    public String stationTwitter;
    public String stationSmartLink;
    public ArrayList<StationListItem> stationRelated = new ArrayList<>();
    public StationNowPlaying stationNowPlaying;
    public StationOnAir stationOnAir;
    public StationBrand stationBrand;

    public static class StationNowPlaying {
        public String nowPlayingTrack;
        public String nowPlayingArtist;
        public String nowPlayingImage;
        public String nowPlayingSmallImage;
        /** Start of the track. */
        public String nowPlayingTime;
        /** Length of the track in seconds. */
        public int nowPlayingDuration;
        public int nowPlayingTrackId;
    }

    public static class StationOnAir {
        public String showTitle;
        public String showDescription;
        public String showImageUrl;
        public String showFinish;
    }

    public static class StationBrand {
        public String brandCode;
    }

    public String getName() { return stationName; }

    public boolean isPremium() { return premiumOnlyStation == 1; }

    public String getAnalyticsId() { return "station:" + stationCode; }

    public String getBrandCode() { return stationBrand != null ? stationBrand.brandCode : null; }

    public boolean isBrand(String brandCode) {
        return brandCode != null && brandCode.equalsIgnoreCase(getBrandCode());
    }

    public String getStationSmartLink() { return stationSmartLink; }

    public String getStationTwitter() { return stationTwitter; }

    // Track

    public boolean hasTrackInfo() {
        return stationNowPlaying != null && stationNowPlaying.nowPlayingTrack != null && !stationNowPlaying.nowPlayingTrack.isEmpty();
    }

    /**
     * A track is valid until its start time plus its duration. An unparseable start time makes it
     * invalid.
     */
    public boolean isTrackValid() {
        if (stationNowPlaying == null) return false;
        Date start = parseTime(stationNowPlaying.nowPlayingTime);
        return start != null && start.getTime() + stationNowPlaying.nowPlayingDuration * 1000L > System.currentTimeMillis();
    }

    public String getTrack() { return stationNowPlaying != null ? stationNowPlaying.nowPlayingTrack : null; }

    public String getArtist() { return stationNowPlaying != null ? stationNowPlaying.nowPlayingArtist : null; }

    /**
     * Null unless a valid track is playing, so callers fall back to the station's own image.
     */
    public String getNowPlayingSmallImageUrl() {
        return (hasTrackInfo() && isTrackValid()) ? stationNowPlaying.nowPlayingSmallImage : null;
    }

    // Show

    public boolean hasShow() {
        return stationOnAir != null && stationOnAir.showTitle != null && !stationOnAir.showTitle.isEmpty();
    }

    /**
     * A show is valid until its finish time. An unparseable finish time makes it invalid.
     */
    public boolean isShowValid() {
        if (stationOnAir == null) return false;
        Date finish = parseTime(stationOnAir.showFinish);
        return finish != null && finish.getTime() > System.currentTimeMillis();
    }

    public String getShow() { return hasShow() ? stationOnAir.showTitle : null; }

    /**
     * The show title followed by its description, e.g. "Breakfast - News and music". Null when no
     * show is on air.
     */
    public String getShowInfo() {
        if (!hasShow()) return null;
        if (stationOnAir.showDescription == null || stationOnAir.showDescription.isEmpty()) return stationOnAir.showTitle;
        return stationOnAir.showTitle + " - " + stationOnAir.showDescription;
    }

    public String getShowImageUrl() { return hasShow() ? stationOnAir.showImageUrl : null; }

    /**
     * A valid track gives "Track - Artist", else a valid show gives its info, else the strapline.
     */
    public String getTrackOrShowInfo() {
        if (hasTrackInfo() && isTrackValid()) {
            return (getArtist() == null || getArtist().isEmpty()) ? getTrack() : getTrack() + " - " + getArtist();
        } else if (hasShow() && isShowValid()) {
            return getShowInfo();
        }
        return stationStrapline;
    }

    /**
     * The now-playing event of this station, or null when no valid track is playing.
     */
    public NowPlayingItem toNowPlayingItem() {
        if (!hasTrackInfo() || !isTrackValid()) return null;
        NowPlayingItem item = new NowPlayingItem();
        item.eventId = stationNowPlaying.nowPlayingTrackId;
        item.eventSongTitle = stationNowPlaying.nowPlayingTrack;
        item.eventSongArtist = stationNowPlaying.nowPlayingArtist;
        item.eventImageUrl = stationNowPlaying.nowPlayingImage;
        item.eventImageUrlSmall = stationNowPlaying.nowPlayingSmallImage;
        item.eventStart = stationNowPlaying.nowPlayingTime;
        Date start = parseTime(stationNowPlaying.nowPlayingTime);
        item.eventFinish = new SimpleDateFormat(TIME_FORMAT).format(new Date(start.getTime() + stationNowPlaying.nowPlayingDuration * 1000L));
        return item;
    }

    private static Date parseTime(String time) {
        try {
            return new SimpleDateFormat(TIME_FORMAT).parse(time);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return "StationListItem{" + "stationCode='" + stationCode + '\'' + ", stationName='" + stationName + '\'' + '}';
    }
}
