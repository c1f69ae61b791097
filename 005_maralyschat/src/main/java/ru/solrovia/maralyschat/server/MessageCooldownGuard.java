package ru.solrovia.maralyschat.server;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The time of each player's last accepted message, whatever its text. Used on the server thread
 * only.
 */
final class MessageCooldownGuard {
    private final Map<UUID, Long> lastMessage = new HashMap<>();

    long remainingMillis(UUID playerId, long now, long cooldown) {
        Long last = lastMessage.get(playerId);
        return last == null ? 0L : Math.max(0L, last + cooldown - now);
    }

    void record(UUID playerId, long now) {
        lastMessage.put(playerId, now);
    }

    void clear(UUID playerId) {
        lastMessage.remove(playerId);
    }
}
