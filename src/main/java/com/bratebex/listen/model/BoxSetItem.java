/*
 * Gson model for a box set, each field bound to a PascalCase JSON key by @SerializedName. Until
 * Gson fills it, the no-argument constructor leaves the ids at 0, the strings null and the
 * adults-only flag false. toString prints only the title and subtitle, with no separator between
 * them.
 */
package com.bratebex.listen.model;

import com.google.gson.annotations.SerializedName;

public class BoxSetItem
{
    @SerializedName("BoxSetId")
    public int boxSetId;

    @SerializedName("BoxSetTitle")
    public String boxSetTitle;

    @SerializedName("BoxSetSubtitle")
    public String boxSetSubtitle;

    @SerializedName("BoxSetImageUrl")
    public String boxSetImageUrl;

    @SerializedName("BoxSetWideImageUrl")
    public String boxSetWideImageUrl;

    @SerializedName("BoxSetDescription")
    public String boxSetDescription;

    @SerializedName("BoxSetAdultsOnly")
    public boolean boxSetAdultsOnly;

    @SerializedName("StationId")
    public int stationId;

    public BoxSetItem() { }

    @Override
    public String toString()
    {
        return "BoxSetItem{" +
                "boxSetTitle='" + boxSetTitle + "'" +
                "boxSetSubtitle='" + boxSetSubtitle + "'" +
                '}';
    }

}
