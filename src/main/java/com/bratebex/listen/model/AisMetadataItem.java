/*
 * Models the buffered-playback window and the track metadata read from JSON, and answers questions
 * about positions inside that window. The window bounds arrive as strings in Buffer and are parsed
 * on every call by getStart and getLatest, which fall back to 0; the other methods are built on
 * those two. With no buffer info, the rewind interval falls back to two hours, every position
 * counts as outside the window and the stream is not live.
 */
package com.bratebex.listen.model;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class AisMetadataItem {
    /**
     * Filled from the metadata-list key of the JSON.
     */
    @SerializedName("metadata-list")
    public ArrayList<Track> trackList;

    @SerializedName("buffer-info")
    public Buffer bufferInfo;

    /**
     * Returned by getValidPauseStartTime when a pause point lies outside the window.
     */
    public static final int INVALID_WINDOW_POSITION = -1;
    /**
     * 3,600,000 ms, so the default rewind interval below is 7,200,000 ms.
     */
    public static final int HOUR_MS = 60 * 60 * 1000;
    public static final int DEFAULT_REWIND_INTERVAL_MS = 2 * HOUR_MS;
    public static final long MIN_WINDOW_LENGTH_MS = (long) HOUR_MS;

    public static final String TAG = AisMetadataItem.class.getSimpleName();

    public AisMetadataItem() {
    }

    public AisMetadataItem(Buffer _bufferInfo) {
        bufferInfo = _bufferInfo;
    }

    public long getStart() {
        if (bufferInfo != null) {
            try {
                // Any parse failure, including a null string, yields 0 instead of an exception;
                // getLatest follows the same rule.
                return Long.parseLong(bufferInfo.start);
            } catch (Exception e) {
                return 0;
            }
        } else {
            return 0;
        }
    }

    public long getLatest() {
        if (bufferInfo != null) {
            try {
                return Long.parseLong(bufferInfo.latest);
            } catch (Exception e) {
                return 0;
            }
        } else {
            return 0;
        }
    }

    public boolean isWindowValid() {
        return bufferInfo != null && getRewindInterval() > MIN_WINDOW_LENGTH_MS;
    }

    public long getRewindInterval() {
        if (bufferInfo != null) {
            // Example: start 1,000,000 and latest 2,800,000 give 1,800,000 ms (30 minutes), which
            // is below 3,600,000, so 7,200,000 is returned instead.
            long interval = getLatest() - getStart();
            if (interval < (int) MIN_WINDOW_LENGTH_MS) {
                Log.e(TAG, "DVR window size less than 1 hour(s), so using default value 2 hour(s) (Actual = " +
                        ((getLatest() - getStart()) / 60000) + " minutes)");
                return DEFAULT_REWIND_INTERVAL_MS;
            } else {
                return interval;
            }
        } else {
            Log.e(TAG, "DVR window size unknown, so using default value 2 hour(s)");
            return DEFAULT_REWIND_INTERVAL_MS;
        }
    }

    public long getValidStartTime(long startTime) {
        Log.d(TAG, "getValidStartTime(" + startTime + ")");

        if (isTimeInWindow(startTime)) {
            return startTime;
        } else {
            // A start time outside the window snaps to the window start, which is 0 when buffer
            // info is absent or start cannot be parsed.
            return getStart();
        }
    }

    public long getValidPauseStartTime(long pauseStartTime) {
        Log.d(TAG, "getValidPauseStartTime(" + pauseStartTime + ")");

        if (isTimeInWindow(pauseStartTime)) {
            return pauseStartTime;
        } else {
            return INVALID_WINDOW_POSITION;
        }
    }

    public boolean isTimeInWindow(long timeMs) {
        if (bufferInfo != null) {
            // The range is half-open: with start 100 and latest 200, a time of 100 is inside and
            // 200 is not.
            boolean timeValid = (timeMs >= getStart()) && (timeMs < getLatest());
            Log.d(TAG, "timeValid: " + timeValid);
            return timeValid;
        } else {
            Log.e(TAG, "timeValid: false [No buffer info]");
            return false;
        }
    }

    public boolean isLive() {
        if (bufferInfo != null) {
            // HOUR_MS / 12 is 300,000 ms, so the stream counts as live while latest is less than
            // five minutes behind the device clock, both read as epoch milliseconds.
            return ((System.currentTimeMillis() - getLatest()) < (int) (HOUR_MS / 12));
        }
        return false;
    }

    @Override
    public String toString() {
        return "AisMetadataItem{" +
                "trackList=" + trackList +
                ", bufferInfo=" + bufferInfo +
                '}';
    }

    /**
     * Non-static inner class for one metadata-list entry; both fields stay as raw strings.
     */
    public class Track {
        public String start;
        public String metadata;

        @Override
        public String toString() {
            return "Track{" +
                    "start='" + start + '\'' +
                    ", metadata='" + metadata + '\'' +
                    '}';
        }
    }

    /**
     * Holds the window bounds as strings; getStart and getLatest parse them into longs when asked.
     */
    public static class Buffer {
        String start;
        String latest;
        @SerializedName("max-buffer-size")
        String maxBufferSize;

        public Buffer() {
        }

        public Buffer(String _start, String _latest, String _maxBufferSize) {
            start = _start;
            latest = _latest;
            maxBufferSize = _maxBufferSize;
        }

        @Override
        public String toString() {
            return "Buffer{" +
                    "start='" + start + '\'' +
                    ", latest='" + latest + '\'' +
                    ", maxBufferSize='" + maxBufferSize + '\'' +
                    '}';
        }
    }
}
