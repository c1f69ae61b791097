/*
 * Records one warning, active while not removed and expiring strictly after now; unlike mutes,
 * warnings have no permanent value.
 */
package ru.solrovia.maralyschat.moderation;

import java.util.UUID;

public record WarningEntry(UUID id, UUID playerId, UUID administratorId, String reason, long createdAt, long expiresAt,
                           String comment, UUID relatedMessageId, Long removedAt, UUID removedBy) {
    public boolean activeAt(long now) {
        return removedAt == null && expiresAt > now;
    }
}
