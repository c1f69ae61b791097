package ru.solrovia.maralyschat.server;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Accepts only sequence numbers above the player's last accepted one; the first packet after a
 * join is always accepted. Used on the server thread only.
 */
final class ReplayGuard {
    private final Map<UUID, Long> lastSequence = new HashMap<>();

    boolean accept(UUID playerId, long sequence) {
        Long last = lastSequence.get(playerId);
        if (last != null && sequence <= last) return false;
        lastSequence.put(playerId, sequence);
        return true;
    }

    void clear(UUID playerId) {
        lastSequence.remove(playerId);
    }
}
