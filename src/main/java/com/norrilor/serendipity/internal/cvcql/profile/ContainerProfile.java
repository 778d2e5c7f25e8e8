/*
 * Pairs a parsed profile with its local evaluation state: whether the user belongs, as a
 * three-valued result, and a timestamp. Both state fields are mutable, while the profile itself is
 * fixed. Values taken from the metadata go through metadata(), which stands in an empty metadata
 * object when the profile has none, and the dependency getters return an empty list instead of
 * null. Equality and hashing use only the profile name, so updating belongs or the timestamp never
 * changes how a container is found in a set or map.
 */
package com.norrilor.serendipity.internal.cvcql.profile;

import com.norrilor.serendipity.internal.cvcql.parser.CvcqlMetadata;
import com.norrilor.serendipity.internal.cvcql.parser.CvcqlProfile;

import java.util.ArrayList;
import java.util.List;

/**
 * A profile definition with its local evaluation state. Two containers are equal when their profiles
 * have the same name, so a local and a remote copy of one profile match.
 */
public class ContainerProfile {

    private final CvcqlProfile cvcqlProfile;
    private ProfileTrilean belongs;
    private long timestamp;

    public ContainerProfile(CvcqlProfile cvcqlProfile, ProfileTrilean belongs) {
        this.cvcqlProfile = cvcqlProfile;
        this.belongs = belongs;
    }

    public CvcqlProfile getCvcqlProfile() {
        return cvcqlProfile;
    }

    /**
     * Gives a fresh empty metadata object when the profile has none, so each getter below can call
     * through it without a null check on the metadata itself.
     */
    private CvcqlMetadata metadata() {
        return cvcqlProfile.getMetadata() != null ? cvcqlProfile.getMetadata() : new CvcqlMetadata();
    }

    public String getProfileName() {
        return metadata().getName();
    }

    public List<String> getProfileDependencies() {
        List<String> list = metadata().getAnnotations().getProfileDependencies();
        // The empty list is new on each call, so adding to it changes nothing stored.
        return list != null ? list : new ArrayList<String>();
    }

    public List<String> getPoiDependencies() {
        List<String> list = metadata().getAnnotations().getProfilePoiDependencies();
        return list != null ? list : new ArrayList<String>();
    }

    public long getExpiry() {
        return metadata().getExpires();
    }

    public long getUpdateEvery() {
        return metadata().getUpdateEvery();
    }

    public int getProfileVersion() {
        return metadata().getVersion();
    }

    public ProfileTrilean isBelongs() {
        return belongs;
    }

    public void setBelongs(ProfileTrilean belongs) {
        this.belongs = belongs;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ContainerProfile)) {
            return false;
        }
        String name = getProfileName();
        String other = ((ContainerProfile) o).getProfileName();
        // Two containers whose names are both null count as equal; belongs and timestamp take no
        // part.
        return name != null ? name.equals(other) : other == null;
    }

    @Override
    public int hashCode() {
        String name = getProfileName();
        // A null name hashes to 0, which keeps hashCode in line with equals treating two null
        // names as equal.
        return name != null ? name.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "ContainerProfile{name='" + getProfileName() + "', belongs=" + belongs + ", timestamp=" + timestamp + '}';
    }
}
