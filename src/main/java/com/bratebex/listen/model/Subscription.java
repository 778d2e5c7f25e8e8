/*
 * Gson model of one subscription record, whose first entity metadata entry carries the subscribed
 * entity's id and its audible data. Equality and hashing use only the metadata list, and metadata
 * entries compare by entity id alone. So a probe built from a show id matches a fetched record for
 * the same entity, whatever its server id, type or dates.
 */
package com.bratebex.listen.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Objects;

public class Subscription {

    public String type;
    /**
     * Server-side id of the subscription record, separate from the entity id; stays 0 on objects
     * built with the constructor.
     */
    public int id;
    @SerializedName("region_code")
    public String regionCode;
    public String source;
    @SerializedName("entity_metadata")
    public ArrayList<EntityMetadata> entityMetadata;
    @SerializedName("created_at")
    public String createdAt;

    /**
     * Builds a lookup probe with a single metadata entry holding just the entity id; the other
     * fields stay null or 0, which equality ignores.
     */
    public Subscription(int showId) {
        entityMetadata = new ArrayList<>();
        entityMetadata.add(new EntityMetadata(showId));
    }

    /**
     * Reads the first metadata entry only and returns -1 when the list is null or empty.
     */
    public int getEntityId() {
        if (entityMetadata != null && entityMetadata.size() > 0) {
            return entityMetadata.get(0).entityId;
        } else {
            return -1;
        }
    }

    public int getId() {
        return id;
    }

    /**
     * Null when there is no metadata, and also when the first entry has no data, as on a probe.
     */
    public AudibleItem getAudible() {
        if (entityMetadata != null && entityMetadata.size() > 0) {
            return entityMetadata.get(0).data;
        } else {
            return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Subscription that = (Subscription) o;
        // Compares whole lists, so new Subscription(7) equals a fetched record whose metadata is
        // [entity 7], while a record with a second entry would differ.
        return Objects.equals(entityMetadata, that.entityMetadata);
    }

    @Override
    public int hashCode() {
        return Objects.hash(entityMetadata);
    }

    @Override
    public String toString() {
        return "Subscription{" +
                "type='" + type + '\'' +
                ", id=" + id +
                ", regionCode='" + regionCode + '\'' +
                ", source='" + source + '\'' +
                ", entityMetadata=" + entityMetadata +
                ", createdAt='" + createdAt + '\'' +
                '}';
    }

    private class EntityMetadata {

        @SerializedName("entity_id")
        public int entityId;
        @SerializedName("entity_type")
        public String entityType;
        public AudibleItem data;

        public EntityMetadata(int showId) {
            entityId = showId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            EntityMetadata that = (EntityMetadata) o;
            // Only entityId counts; entityType and data are ignored.
            return entityId == that.entityId;
        }

        @Override
        public int hashCode() {
            return Objects.hash(entityId);
        }

        @Override
        public String toString() {
            return "EntityMetadata{" +
                    "entityId=" + entityId +
                    ", entityType='" + entityType + '\'' +
                    ", data=" + data +
                    '}';
        }
    }

}
