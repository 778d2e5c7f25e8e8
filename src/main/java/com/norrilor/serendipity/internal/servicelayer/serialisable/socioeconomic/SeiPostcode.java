/*
 * Holds one postcode record read from JSON: an integer acorn code and two code strings, read
 * through getters and printed by toString.
 */
package com.norrilor.serendipity.internal.servicelayer.serialisable.socioeconomic;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SeiPostcode implements Serializable {

    private static final long serialVersionUID = -3985547432448485989L;

    @SerializedName("postcode")
    public String postcode;

    /**
     * As a primitive int, this field is left at 0 rather than null when the acorn_code key is
     * missing.
     */
    @SerializedName("acorn_code")
    public int acornCode;

    /**
     * The empty-string default stays when the JSON omits the key, so getOnsCode returns empty text
     * for absent data.
     */
    @SerializedName("ons_code")
    public String onsCode = "";

    @SerializedName("experianCode")
    public String experianCode = "";

    public int getAcornCode() {
        return acornCode;
    }

    public String getExperianCode() {
        return experianCode;
    }

    public String getOnsCode() {
        return onsCode;
    }

    public String getPostcode() {
        return postcode;
    }

    @Override
    public String toString() {
        // Output is labelled PoiPoint, and unlike postcode the two code strings are printed
        // without quotes.
        return "PoiPoint{" +
                "postcode='" + postcode + '\'' +
                ", acornCode=" + acornCode +
                ", onsCode=" + onsCode +
                ", experianCode=" + experianCode +
                '}';
    }
}
