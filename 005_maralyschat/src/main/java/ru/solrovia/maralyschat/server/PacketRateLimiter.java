package ru.solrovia.maralyschat.server;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Counts each player's packets in a rolling one-second window. A refused packet is not counted,
 * so a steady flood is let through again at the allowed rate. Used on the server thread only.
 */
final class PacketRateLimiter {
    private final Map<UUID, ArrayDeque<Long>> packets = new HashMap<>();

    /**
     * With a limit of 12, the 13th packet within 1000 ms is refused.
     */
    boolean allow(UUID playerId, long now, int maxPerSecond) {
        ArrayDeque<Long> times = packets.computeIfAbsent(playerId, ignored -> new ArrayDeque<>());
        while (!times.isEmpty() && times.peekFirst() <= now - 1000L) times.removeFirst();
        if (times.size() >= maxPerSecond) return false;
        times.addLast(now);
        return true;
    }

    void clear(UUID playerId) {
        packets.remove(playerId);
    }
}
