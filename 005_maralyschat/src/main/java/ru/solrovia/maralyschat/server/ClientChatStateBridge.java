package ru.solrovia.maralyschat.server;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

import ru.solrovia.maralyschat.api.ChannelId;

/**
 * The server's record of which channels each player has unread messages in. It is sent to the
 * client with every session sync.
 */
public final class ClientChatStateBridge {
    private static final Map<UUID, Set<ChannelId>> UNREAD = new ConcurrentHashMap<>();

    private ClientChatStateBridge() {
    }

    public static void markUnread(ServerPlayer player, ChannelId channel) {
        if (channel != null) UNREAD.computeIfAbsent(player.getUUID(), ignored -> ConcurrentHashMap.newKeySet()).add(channel);
    }

    public static void clear(ServerPlayer player, ChannelId channel) {
        Set<ChannelId> unread = UNREAD.get(player.getUUID());
        if (unread != null && channel != null) unread.remove(channel);
    }

    /**
     * A copy, so later marks do not change a payload already built.
     */
    public static Set<ChannelId> unread(ServerPlayer player) {
        return Set.copyOf(UNREAD.getOrDefault(player.getUUID(), Set.of()));
    }

    public static void clearPlayer(UUID playerId) {
        UNREAD.remove(playerId);
    }

    public static void reset() {
        UNREAD.clear();
    }
}
