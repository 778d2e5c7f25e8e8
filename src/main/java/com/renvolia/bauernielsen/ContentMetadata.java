/*
 * Holds the content description that BauerNielsen turns into its metadata JSON. Callers fill a
 * Builder through chained setters, and build() formats any Date values into strings before copying
 * every builder field into a new ContentMetadata. The fields are public and are read directly by
 * generateContentMetadata. toString lists all fields for logging.
 */
package com.renvolia.bauernielsen;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ContentMetadata {

    /**
     * Uses the same layout as the builder's formatter, with no separator between date and time, so
     * the default and formatted values have one shape.
     */
    private static final String DEFAULT_TIME_STAMP = "1970-01-0100:00:00";

    public String type;
    public boolean isAudio;
    public String assetId;
    public String program;
    public String title;
    public long length;
    public String airDateStr;
    public String scheduledEndDateStr;
    public boolean isfullepisode;
    public int adLoadType;
    public StationType stationType;
    public String stationId;
    public String clientId;
    public String subBrand;
    public String progen;


    /**
     * Copies only the string forms of the dates; the builder's Date objects are not kept.
     */
    public ContentMetadata(Builder builder) {
        this.type = builder.type;
        this.isAudio = builder.isAudio;
        this.assetId = builder.assetId;
        this.program = builder.program;
        this.title = builder.title;
        this.length = builder.length;
        this.airDateStr = builder.airDateStr;
        this.scheduledEndDateStr = builder.scheduledEndDateStr;
        this.isfullepisode = builder.isfullepisode;
        this.adLoadType = builder.adLoadType;
        this.stationType = builder.stationType;
        this.stationId = builder.stationId;
        this.clientId = builder.clientId;
        this.subBrand = builder.subBrand;
        this.progen = builder.progen;
    }

    /**
     * Sent to the SDK by ordinal (CUSTOM 0, OTA1 1, OTA2 2, MULTI_CAST 3, OD 4). Reordering or
     * inserting constants changes the numbers sent.
     */
    public enum StationType {
        CUSTOM,
        OTA1,
        OTA2,
        MULTI_CAST,
        OD
    }

    /**
     * Wraps string fields in quotes but prints numbers, booleans and the enum bare.
     */
    @Override
    public String toString() {
        return "ContentMetadata{" +
                "type='" + type + '\'' +
                ", isAudio='" + isAudio + '\'' +
                ", assetId='" + assetId + '\'' +
                ", program='" + program + '\'' +
                ", title='" + title + '\'' +
                ", length=" + length +
                ", airDateStr='" + airDateStr + '\'' +
                ", scheduledEndDateStr='" + scheduledEndDateStr + '\'' +
                ", isfullepisode=" + isfullepisode +
                ", adLoadType=" + adLoadType +
                ", stationType=" + stationType +
                ", stationId='" + stationId + '\'' +
                ", clientId='" + clientId + '\'' +
                ", subBrand='" + subBrand + '\'' +
                ", progen='" + progen + '\'' +
                '}';
    }

    public static class Builder {

        /**
         * Static and shared by all builders; it formats in the default locale and the JVM's
         * default time zone.
         */
        private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-ddHH:mm:ss", Locale.getDefault());


        /**
         * type defaults to "content" and isAudio to true, so both are sent even when never set.
         */
        private String type = "content";

        private boolean isAudio = true;

        private String assetId;

        private String program;

        private String title;

        /**
         * These defaults (86400 for length, 2 for adLoadType) are sent unless a setter overrides
         * them.
         */
        private long length = 86400;

        private String airDateStr = DEFAULT_TIME_STAMP;
        /**
         * There is no setter for the string forms. Without setAirDate or setScheduledEndDate,
         * build() leaves DEFAULT_TIME_STAMP in place.
         */
        private Date airDate;
        private String scheduledEndDateStr = DEFAULT_TIME_STAMP;
        private Date scheduledEndDate;

        private boolean isfullepisode;

        private int adLoadType = 2;

        /**
         * Left null by default, which BauerNielsen sends as CUSTOM's ordinal.
         */
        private StationType stationType;
        private String stationId;
        private String clientId;
        private String subBrand;
        private String progen;

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        public Builder setAudio(boolean audio) {
            isAudio = audio;
            return this;
        }

        public Builder setAssetId(String assetId) {
            this.assetId = assetId;
            return this;
        }

        public Builder setProgram(String program) {
            this.program = program;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setLength(long length) {
            this.length = length;
            return this;
        }

        public Builder setAirDate(Date airDate) {
            this.airDate = airDate;
            return this;
        }

        public Builder setScheduledEndDate(Date scheduledEndDate) {
            this.scheduledEndDate = scheduledEndDate;
            return this;
        }

        public Builder setIsfullepisode(boolean isfullepisode) {
            this.isfullepisode = isfullepisode;
            return this;
        }

        public Builder setAdLoadType(int adLoadType) {
            this.adLoadType = adLoadType;
            return this;
        }

        public Builder setStationType(StationType stationType) {
            this.stationType = stationType;
            return this;
        }

        public Builder setStationId(String stationId) {
            this.stationId = stationId;
            return this;
        }

        public Builder setClientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public Builder setSubBrand(String subBrand) {
            this.subBrand = subBrand;
            return this;
        }

        public Builder setProgen(String progen) {
            this.progen = progen;
            return this;
        }

        /**
         * Dates are formatted at build time, so setting a new date and calling build again yields
         * a fresh object with the new string. Each build returns a separate instance.
         */
        public ContentMetadata build() {
            if (airDate != null) {
                this.airDateStr = sdf.format(airDate);
            }

            if (scheduledEndDate != null) {
                this.scheduledEndDateStr = sdf.format(scheduledEndDate);
            }

            return new ContentMetadata(this);
        }
    }
}
