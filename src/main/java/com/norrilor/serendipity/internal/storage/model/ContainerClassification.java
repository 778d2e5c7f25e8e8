/*
 * Holds one container classification record as a Serializable bean whose fields map to JSON keys
 * through Gson's SerializedName annotations. The record can be filled by the no-argument
 * constructor plus setters, by the seven-argument constructor, or by Gson deserialization. Every
 * getter returns the stored field unchanged.
 */
package com.norrilor.serendipity.internal.storage.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A POJO to represent a container classification.
 */
public class ContainerClassification implements Serializable {

    /**
     * Fixed serialization id: changing it makes previously serialized instances fail to
     * deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = -7267447313048214470L;


    /**
     * Key names are mixed: some are snake_case and some are camelCase, so the JSON must use
     * exactly these spellings.
     */
    @SerializedName("classification_id")
    private String classificationId;

    @SerializedName("postcode")
    private String postcode;

    /**
     * An int with no initializer, so it reads 0 when built through the empty constructor without a
     * setter call or when the key is absent.
     */
    @SerializedName("acorn_code")
    private int acornCode;

    /**
     * The empty-string default holds only for the no-argument path; the full constructor replaces
     * it with whatever it is passed, including null.
     */
    @SerializedName("ons_code")
    private String onsCode = "";

    @SerializedName("experianCode")
    private String experianCode = "";

    @SerializedName("tileId")
    private String tileId;

    /**
     * A long that defaults to 0 when never set.
     */
    @SerializedName("lastUsed")
    private long lastUsed;

    /**
     * Leaves every field at its default, which gives "" for the ons and experian codes, null for
     * the other strings and 0 for the numbers.
     */
    public ContainerClassification() {

    }

    /**
     * Assigns all seven values as given, with no checks on null or range.
     */
    public ContainerClassification(String classificationId, String postcode, int acornCode, String onsCode, String experianCode, String tileId,
                                   long lastUsed) {
        this.classificationId = classificationId;
        this.postcode = postcode;
        this.acornCode = acornCode;
        this.onsCode = onsCode;
        this.experianCode = experianCode;
        this.tileId = tileId;
        this.lastUsed = lastUsed;
    }

    public int getAcornCode() {
        return acornCode;
    }

    public String getClassificationId() {
        return classificationId;
    }

    public String getExperianCode() {
        return experianCode;
    }

    public long getLastUsed() {
        return lastUsed;
    }

    public String getOnsCode() {
        return onsCode;
    }

    public String getPostcode() {
        return postcode;
    }

    public String getTileId() {
        return tileId;
    }

    public void setAcornCode(int acornCode) {
        this.acornCode = acornCode;
    }

    public void setClassificationId(String classificationId) {
        this.classificationId = classificationId;
    }

    public void setExperianCode(String experianCode) {
        this.experianCode = experianCode;
    }

    public void setLastUsed(long lastUsed) {
        this.lastUsed = lastUsed;
    }

    public void setOnsCode(String onsCode) {
        this.onsCode = onsCode;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public void setTileId(String tileId) {
        this.tileId = tileId;
    }
}
