package com.norrilor.serendipity.internal.servicelayer.retrofit.response;

import com.google.gson.annotations.SerializedName;

/**
 * Answer to a data export request: the export's id and where it can be fetched.
 */
public class ResponseExport {

    @SerializedName("export_id")
    public String exportId;

    @SerializedName("url")
    public String url;
}
