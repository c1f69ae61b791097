/*
 * Records one mute; it is active while not revoked and either permanent (negative expiresAt) or
 * ending strictly after now, so an expiresAt equal to now is inactive.
 */
package ru.solrovia.maralyschat.moderation;

import java.util.UUID;

public record MuteEntry(UUID id, UUID playerId, MuteScope scope, long createdAt, long expiresAt,
                        String reason, UUID administratorId, String internalComment, UUID relatedMessageId,
                        Long revokedAt, UUID revokedBy) {
    public boolean activeAt(long now) {
        return revokedAt == null && (expiresAt < 0 || expiresAt > now);
    }

    public boolean permanent() {
        return expiresAt < 0;
    }
}
