/*
 * Gson model of one show that binds PascalCase JSON keys such as ShowId to camelCase fields
 * through @SerializedName.
 */
package com.bratebex.listen.model;

import com.google.gson.annotations.SerializedName;

public class ListenAgainShowItem {
    @SerializedName("ShowId")
    public int showId;
    @SerializedName("ShowTitle")
    public String showTitle;
    @SerializedName("ShowDescription")
    public String showDescription;
    @SerializedName("ShowImageUrl")
    public String showImageUrl;
    @SerializedName("ShowWideImageUrl")
    public String showWideImageUrl;
    @SerializedName("ShowSquareImageUrl")
    public String showSquareImageUrl;

    /**
     * Only the title is printed, so two items with the same title look identical in logs.
     */
    @Override
    public String toString() {
        return "ListenAgainShowItem{" +
                "showTitle='" + showTitle + '\'' +
                '}';
    }
}
