/*
 * Channel provider for clan chat, built on a ClanProvider. A player sees and may send to the
 * channel only while the ClanProvider reports a clan for them. Recipients are all online players
 * whose clan id matches the sender's, which includes the sender.
 */
package ru.solrovia.maralyschat.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Clan chat channel backed by a {@link ClanProvider}. */
public final class ClanChannelProvider implements ChannelProvider {
    /**
     * Equal to ChannelId.fromLegacy(CLAN), so the legacy enum and this provider refer to the same
     * channel.
     */
    public static final ChannelId ID = ChannelId.of("solrovia_clans", "clan");
    private static final ChannelDefinition DEFINITION = new ChannelDefinition(
            ID, "channel.maralyschat.clan", "C", "tooltip.maralyschat.clan", 300);
    private final ClanProvider clans;

    public ClanChannelProvider(ClanProvider clans) {
        this.clans = Objects.requireNonNull(clans, "clans");
    }

    @Override
    public ChannelDefinition definition() {
        return DEFINITION;
    }

    @Override
    public boolean isAvailableFor(ServerPlayer player) {
        return clans.clanFor(player.getUUID()).isPresent();
    }

    @Override
    public boolean canSend(ServerPlayer player) {
        return isAvailableFor(player);
    }

    @Override
    public Collection<ServerPlayer> resolveRecipients(MinecraftServer server, ServerPlayer sender, String message) {
        // A sender without a clan gets no recipients, so nothing is delivered.
        if (clans.clanFor(sender.getUUID()).isEmpty()) {
            return List.of();
        }
        ArrayList<ServerPlayer> result = new ArrayList<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // sameClan compares clan ids, so the sender's own entry is always added when they have
            // a clan.
            if (clans.sameClan(sender.getUUID(), player.getUUID())) {
                result.add(player);
            }
        }
        return result;
    }
}
