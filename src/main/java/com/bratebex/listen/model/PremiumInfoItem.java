/*
 * Holds premium offer texts and an id, deserialized by Gson, with each field filled from the JSON
 * key named in its SerializedName annotation. getAccessibilityText fills a template supplied by
 * the caller with a header and the five benefit texts, and toString lists every field, which
 * PremiumInfoFeed writes to its log.
 */
package com.bratebex.listen.model;

import com.google.gson.annotations.SerializedName;

public class PremiumInfoItem {

    /**
     * Stays 0 when the key is missing from the JSON, because Gson leaves an absent primitive field
     * at its default.
     */
    @SerializedName("PremiumId")
    public int premiumId;

    @SerializedName("PremiumHeader")
    public String premiumHeader;

    @SerializedName("PremiumHeaderGeneric")
    public String premiumHeaderGeneric;

    @SerializedName("PremiumHeaderStations")
    public String premiumHeaderStations;

    @SerializedName("PremiumHeaderShows")
    public String premiumHeaderShows;

    @SerializedName("PremiumHeaderSkips")
    public String premiumHeaderSkips;

    @SerializedName("PremiumHeaderDownload")
    public String premiumHeaderDownload;

    /**
     * The five benefit texts are the only fields of this item that getAccessibilityText reads.
     */
    @SerializedName("PremiumBenefit1")
    public String premiumBenefit1;

    @SerializedName("PremiumBenefit2")
    public String premiumBenefit2;

    @SerializedName("PremiumBenefit3")
    public String premiumBenefit3;

    @SerializedName("PremiumBenefit4")
    public String premiumBenefit4;

    @SerializedName("PremiumBenefit5")
    public String premiumBenefit5;

    @SerializedName("PremiumButtonTrial")
    public String premiumButtonTrial;

    @SerializedName("PremiumButtonActivate")
    public String premiumButtonActivate;

    @SerializedName("PremiumButtonDismiss")
    public String premiumButtonDismiss;

    @SerializedName("PremiumBannerHeader")
    public String premiumBannerHeader;

    @SerializedName("PremiumBannerDescription")
    public String premiumBannerDescription;

    @SerializedName("PremiumBannerButton")
    public String premiumBannerButton;

    @SerializedName("PremiumFooter")
    public String premiumFooter;

    @SerializedName("PremiumPrice")
    public String premiumPrice;

    public int getPremiumId() {
        return premiumId;
    }

    /**
     * Each placeholder is replaced at every occurrence, one after another. The header comes from
     * the caller rather than from this item, and #FOOTER# is removed instead of being filled with
     * premiumFooter. For example, the template "#HEADER#: #BENEFIT1#" with header "Go" and
     * benefit1 "No ads" gives "Go: No ads". String.replace throws NullPointerException on a null
     * replacement, so the header and all five benefits must be non-null when this is called.
     */
    public String getAccessibilityText(String splashHeader, String splashTemplate) {
        return splashTemplate
                .replace("#HEADER#", splashHeader)
                .replace("#BENEFIT1#", premiumBenefit1)
                .replace("#BENEFIT2#", premiumBenefit2)
                .replace("#BENEFIT3#", premiumBenefit3)
                .replace("#BENEFIT4#", premiumBenefit4)
                .replace("#BENEFIT5#", premiumBenefit5)
                .replace("#FOOTER#", "");
    }

    @Override
    public String toString() {
        // Null fields print as the word null.
        return "PremiumInfoItem{" +
                "premiumId=" + premiumId +
                ", premiumHeader='" + premiumHeader + '\'' +
                ", premiumHeaderGeneric='" + premiumHeaderGeneric + '\'' +
                ", premiumHeaderStations='" + premiumHeaderStations + '\'' +
                ", premiumHeaderShows='" + premiumHeaderShows + '\'' +
                ", premiumHeaderSkips='" + premiumHeaderSkips + '\'' +
                ", premiumHeaderDownload='" + premiumHeaderDownload + '\'' +
                ", premiumBenefit1='" + premiumBenefit1 + '\'' +
                ", premiumBenefit2='" + premiumBenefit2 + '\'' +
                ", premiumBenefit3='" + premiumBenefit3 + '\'' +
                ", premiumBenefit4='" + premiumBenefit4 + '\'' +
                ", premiumBenefit5='" + premiumBenefit5 + '\'' +
                ", premiumButtonTrial='" + premiumButtonTrial + '\'' +
                ", premiumButtonActivate='" + premiumButtonActivate + '\'' +
                ", premiumButtonDismiss='" + premiumButtonDismiss + '\'' +
                ", premiumBannerHeader='" + premiumBannerHeader + '\'' +
                ", premiumBannerDescription='" + premiumBannerDescription + '\'' +
                ", premiumBannerButton='" + premiumBannerButton + '\'' +
                ", premiumFooter='" + premiumFooter + '\'' +
                ", premiumPrice='" + premiumPrice + '\'' +
                '}';
    }
}
