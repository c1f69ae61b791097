/*
 * Process-wide registry of extra channel providers keyed by ChannelId. It also builds the
 * per-player channel list sent to clients, merging the GLOBAL and LOCAL channels when their
 * settings policy enables them, every provider available to the player, and ADMIN for staff,
 * sorted by order.
 */
package ru.solrovia.maralyschat.api;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

import ru.solrovia.maralyschat.SolroviaChat;
import ru.solrovia.maralyschat.chat.ChatChannel;
import ru.solrovia.maralyschat.config.ServerConfig;
import ru.solrovia.maralyschat.security.Permission;
import ru.solrovia.maralyschat.security.StaffService;
import ru.solrovia.maralyschat.server.ChannelSettingsService;

public final class ChannelRegistry {
    public static final ChannelRegistry INSTANCE = new ChannelRegistry();
    /**
     * Concurrent map, so registration and lookup can come from different threads without extra
     * locking.
     */
    private final Map<ChannelId, ChannelProvider> providers = new ConcurrentHashMap<>();

    private ChannelRegistry() {}

    public boolean register(ChannelProvider provider) {
        if (provider == null || provider.definition() == null) {
            return false;
        }
        ChannelId id = provider.definition().id();
        // putIfAbsent keeps the first provider for an id; a later one with the same id is logged
        // and refused.
        if (providers.putIfAbsent(id, provider) != null) {
            SolroviaChat.LOGGER.warn("Rejected duplicate Solrovia Chat channel provider: {}", id);
            return false;
        }
        return true;
    }

    public boolean unregister(ChannelId id) {
        return id != null && providers.remove(id) != null;
    }

    public Optional<ChannelProvider> provider(ChannelId id) {
        return Optional.ofNullable(providers.get(id));
    }

    /**
     * Sorted by definition order into an unmodifiable list; equal orders keep the map's
     * unspecified iteration order.
     */
    public List<ChannelProvider> providers() {
        return providers.values().stream()
                .sorted(Comparator.comparingInt(provider -> provider.definition().order()))
                .toList();
    }

    public List<ChannelDefinition> effectiveDefinitions(ServerPlayer player) {
        ArrayList<ChannelDefinition> result = new ArrayList<>();
        ChannelSettingsService settings = ChannelSettingsService.INSTANCE;
        if (settings.policy(ChatChannel.GLOBAL).enabled()) {
            // Built-in orders are 100, 200 and 400, so the clan channel (300) lands between LOCAL
            // and ADMIN after the final sort.
            result.add(new ChannelDefinition(ChannelId.GLOBAL, "channel.maralyschat.global", "G", "tooltip.maralyschat.global", 100));
        }
        if (settings.policy(ChatChannel.LOCAL).enabled()) {
            result.add(new ChannelDefinition(ChannelId.LOCAL, "channel.maralyschat.local", "L", "tooltip.maralyschat.local", 200));
        }
        for (ChannelProvider provider : providers()) {
            try {
                // A provider is left out of this list when it is not available for the player.
                if (!provider.isAvailableFor(player)) {
                    continue;
                }
                result.add(provider.definition());
            } catch (RuntimeException exception) {
                SolroviaChat.LOGGER.warn("Channel provider failed availability check", exception);
            }
        }
        // ADMIN needs both the config switch and the player's ADMIN_CHAT permission.
        if (ServerConfig.ADMIN_CHAT_ENABLED.getAsBoolean() && StaffService.INSTANCE.has(player, Permission.ADMIN_CHAT)) {
            result.add(new ChannelDefinition(ChannelId.ADMIN, "channel.maralyschat.admin", "A", "tooltip.maralyschat.admin", 400));
        }
        return result.stream().sorted(Comparator.comparingInt(ChannelDefinition::order)).toList();
    }
}
