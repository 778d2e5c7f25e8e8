/*
 * Gson model of one played track, with helpers that format its duration, start position and play
 * time. nowPlayingTime is parsed with a format the caller passes in, and the three fields after
 * nowPlayingTrackId are filled by the feed after parsing. Equality uses the track id, title and
 * artist only.
 */
package com.bratebex.listen.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public class TracklistItem {
    public String nowPlayingTrack;
    public String nowPlayingArtist;
    public String nowPlayingTime;
    /**
     * Seconds, as both helpers below treat it.
     */
    public int nowPlayingDuration;
    public String nowPlayingSmallImage;
    public int nowPlayingTrackId;

    /**
     * Milliseconds, either a place in a recording or an epoch time, depending on the feed mode.
     */
    public long startPositionMs = 0;
    public long endPositionMs = 0;
    public String liveStartTime = null;

    @Override
    public String toString() {
        return "TracklistItem{" +
                "nowPlayingTrack='" + nowPlayingTrack + '\'' +
                ", nowPlayingArtist='" + nowPlayingArtist + '\'' +
                ", nowPlayingTime='" + nowPlayingTime + '\'' +
                ", nowPlayingDuration=" + nowPlayingDuration +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TracklistItem that = (TracklistItem) o;
        // Times and positions are ignored, so the same track played twice compares equal.
        return nowPlayingTrackId == that.nowPlayingTrackId &&
                Objects.equals(nowPlayingTrack, that.nowPlayingTrack) &&
                Objects.equals(nowPlayingArtist, that.nowPlayingArtist);
    }

    @Override
    public int hashCode() {
        return Objects.hash(nowPlayingTrackId, nowPlayingTrack, nowPlayingArtist);
    }

    /**
     * Under a minute only seconds are shown: 45 gives "45", while 125 gives "02:05".
     */
    public String getDurationMinsSecs() {
        int mins = nowPlayingDuration / 60;
        int secs = nowPlayingDuration % 60;
        if (nowPlayingDuration < 60) {
            return String.format("%02d", secs);
        }
        return String.format("%02d:%02d", mins, secs);
    }

    /**
     * The live clock text wins when set. Otherwise the position is split, so 3725000 ms gives
     * 1:02:05 and 65000 ms gives 01:05; hours wrap at 24.
     */
    public String getStartHoursMinsSecs() {
        if (liveStartTime != null) {
            return liveStartTime;
        }

        int secs = (int) (startPositionMs / 1000) % 60;
        int mins = (int) (startPositionMs / (1000 * 60) % 60);
        int hours = (int) (startPositionMs / (1000 * 60 * 60) % 24);

        if (hours > 0) {
            return String.format(Locale.US,"%d:%02d:%02d", hours, mins, secs);
        } else {
            return String.format(Locale.US,"%02d:%02d", mins, secs);
        }
    }

    /**
     * Falls back to the current time when the text is null or cannot be parsed, so callers always
     * get a Date.
     */
    public Date getNowPlayingDate(SimpleDateFormat trackTimeFormat) {
        try {
            return trackTimeFormat.parse(nowPlayingTime);
        } catch (Exception e) {
            return new Date();
        }
    }

    /**
     * On a parse failure the raw text is returned as it is.
     */
    public String getNowPlayingDateText(SimpleDateFormat trackTimeFormat, SimpleDateFormat trackDateOutputFormat) {
        try {
            Date date = trackTimeFormat.parse(nowPlayingTime);
            return trackDateOutputFormat.format(date);
        } catch (Exception e) {
            return nowPlayingTime;
        }
    }

    public String getNowPlayingTime(SimpleDateFormat trackTimeFormat, SimpleDateFormat trackTimeOutputFormat) {
        try {
            // Because getNowPlayingDate already substitutes the current time, a bad time string
            // renders as the current clock time.
            Date date = getNowPlayingDate(trackTimeFormat);
            return trackTimeOutputFormat.format(date);
        } catch (Exception e) {
            return nowPlayingTime;
        }
    }

}
