package ru.solrovia.maralyschat.server;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Remembers when each player last sent each normalized text. Entries older than the cooldown are
 * dropped on the next record, so the map stays small. Used on the server thread only.
 */
final class DuplicateGuard {
    private final Map<UUID, Map<String, Long>> sent = new HashMap<>();

    /**
     * 0 when the text was not sent within the cooldown; otherwise the time left, e.g. sent at
     * 1000 with a 3000 ms cooldown gives 1500 at 2500.
     */
    long remainingMillis(UUID playerId, String normalized, long now, long cooldown) {
        Long sentAt = sent.getOrDefault(playerId, Map.of()).get(normalized);
        return sentAt == null ? 0L : Math.max(0L, sentAt + cooldown - now);
    }

    void record(UUID playerId, String normalized, long now, long cooldown) {
        Map<String, Long> texts = sent.computeIfAbsent(playerId, ignored -> new HashMap<>());
        texts.values().removeIf(sentAt -> sentAt + cooldown <= now);
        texts.put(normalized, now);
    }

    void clear(UUID playerId) {
        sent.remove(playerId);
    }
}
