/*
 * Contract for an extra chat channel: its definition, who sees it, who may send, and who receives
 * a given message. By default, sending is allowed exactly when the channel is available.
 */
package ru.solrovia.maralyschat.api;

import java.util.Collection;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public interface ChannelProvider {
    ChannelDefinition definition();

    boolean isAvailableFor(ServerPlayer player);

    default boolean canSend(ServerPlayer player) {
        return isAvailableFor(player);
    }

    Collection<ServerPlayer> resolveRecipients(MinecraftServer server, ServerPlayer sender, String message);
}
