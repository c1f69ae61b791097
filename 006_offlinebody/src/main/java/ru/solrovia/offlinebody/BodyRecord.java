/*
 * Plain mutable holder for one offline body, filled by Gson when BodyRecords reads its file and
 * written back as JSON. UUIDs are stored as strings and parsed on demand by the accessors, which
 * throw on malformed text.
 */
package ru.solrovia.offlinebody;

import java.util.UUID;

final class BodyRecord {
    String ownerId;
    String ownerName;
    String entityId;
    String dimension;
    double x;
    double y;
    double z;
    boolean combatBody;
    boolean killed;
    String killerId;
    String killerName;
    String deathCause;

    /**
     * Gives Gson a constructor to create records when reading the file.
     */
    @SuppressWarnings("unused")
    BodyRecord() {
    }

    BodyRecord(UUID ownerId, String ownerName, UUID entityId, String dimension, double x, double y, double z, boolean combatBody) {
        this.ownerId = ownerId.toString();
        this.ownerName = ownerName;
        this.entityId = entityId.toString();
        this.dimension = dimension;
        this.x = x;
        this.y = y;
        this.z = z;
        this.combatBody = combatBody;
    }

    UUID ownerUuid() {
        return UUID.fromString(this.ownerId);
    }

    UUID entityUuid() {
        return UUID.fromString(this.entityId);
    }

    UUID killerUuid() {
        // A null or blank killer id yields null; anything else must be valid UUID text.
        return this.killerId == null || this.killerId.isBlank() ? null : UUID.fromString(this.killerId);
    }
}
