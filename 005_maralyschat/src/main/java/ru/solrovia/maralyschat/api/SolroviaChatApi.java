/*
 * Static entry point for other mods: it swaps the active ClanProvider and forwards channel
 * provider registration to ChannelRegistry. After an unregister, or when asked, it makes
 * ServerChatManager resend channel lists.
 */
package ru.solrovia.maralyschat.api;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import ru.solrovia.maralyschat.server.ServerChatManager;

public final class SolroviaChatApi {
    public static final int API_VERSION = 1;
    /**
     * Fallback that reports no clan for anyone; sameClan then always returns false.
     */
    private static final ClanProvider NO_CLANS = playerId -> Optional.empty();
    /**
     * Volatile, so a provider set or cleared on one thread is seen by chat code on another.
     */
    private static volatile ClanProvider clanProvider = NO_CLANS;

    private SolroviaChatApi() {}

    public static void registerClanProvider(ClanProvider provider) {
        clanProvider = Objects.requireNonNull(provider, "provider");
    }

    /** Registers a channel provider; returns false if one with the same id is already registered. */
    public static boolean registerChannelProvider(ChannelProvider provider) {
        return ChannelRegistry.INSTANCE.register(provider);
    }

    public static boolean unregisterChannelProvider(ChannelId id) {
        // Channel lists are refreshed for all players only when a provider was actually removed;
        // registering does not refresh them.
        boolean removed = ChannelRegistry.INSTANCE.unregister(id);
        if (removed) ServerChatManager.INSTANCE.refreshAllChannels();
        return removed;
    }

    public static void refreshChannels(ServerPlayer player) {
        if (player != null) ServerChatManager.INSTANCE.refreshChannels(player);
    }

    /** Clears the clan provider only if the given one is the currently registered provider. */
    public static void clearClanProvider(ClanProvider provider) {
        // Reference comparison, so a provider that was already replaced cannot clear its
        // successor.
        if (clanProvider == provider) {
            clanProvider = NO_CLANS;
        }
    }

    public static Optional<ClanSnapshot> clanFor(UUID playerId) {
        return clanProvider.clanFor(playerId);
    }

    public static boolean sameClan(UUID firstPlayerId, UUID secondPlayerId) {
        return clanProvider.sameClan(firstPlayerId, secondPlayerId);
    }
}
