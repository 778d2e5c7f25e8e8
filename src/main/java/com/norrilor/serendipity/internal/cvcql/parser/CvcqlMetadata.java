/*
 * Gson target for profile metadata: name, version, expiry and update interval. The class declares
 * no constructor, so Gson runs the field initializers, and an absent "annotations" key leaves the
 * default object in place. An explicit JSON null still sets the field to null, which is why the
 * getter checks it.
 */
package com.norrilor.serendipity.internal.cvcql.parser;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Profile metadata. "expires" is an epoch time and "update_every" an interval, both in ms.
 */
public class CvcqlMetadata implements Serializable {

    private static final long serialVersionUID = -1817310779066917795L;

    @SerializedName("name")
    public String name;

    /**
     * Primitive fields default to 0 when their key is absent.
     */
    @SerializedName("version")
    public int version;

    @SerializedName("expires")
    public long expires;

    @SerializedName("update_every")
    public long updateEvery;

    /**
     * The initializer covers a missing key; a JSON null overwrites it, which the getter handles.
     */
    @SerializedName("annotations")
    public ProfileAnnotations annotations = new ProfileAnnotations();

    public String getName() {
        return name;
    }

    public int getVersion() {
        return version;
    }

    public long getExpires() {
        return expires;
    }

    public long getUpdateEvery() {
        return updateEvery;
    }

    /**
     * Never null: a JSON null gives empty annotations.
     */
    public ProfileAnnotations getAnnotations() {
        // The replacement is a new object on each call, so changes made to it are not kept.
        return annotations != null ? annotations : new ProfileAnnotations();
    }

    @Override
    public String toString() {
        return "CvcqlMetadata{" +
                "name='" + name + '\'' +
                ", version=" + version +
                ", expires=" + expires +
                ", updateEvery=" + updateEvery +
                ", annotations=" + annotations +
                '}';
    }
}
