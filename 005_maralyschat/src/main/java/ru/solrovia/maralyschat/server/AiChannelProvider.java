/*
 * Defines the AI chat channel, which is available to every player only while the AI chat config
 * flag is on. A message sent to it is handed to AiChatService together with its sender, and an
 * empty recipient list is returned, so normal delivery sends the original message to no player.
 */
package ru.solrovia.maralyschat.server;

import java.util.Collection;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import ru.solrovia.maralyschat.api.ChannelDefinition;
import ru.solrovia.maralyschat.api.ChannelId;
import ru.solrovia.maralyschat.api.ChannelProvider;
import ru.solrovia.maralyschat.config.ServerConfig;

/** Private channel that answers only the requesting player. */
public final class AiChannelProvider implements ChannelProvider {
    public static final ChannelId ID = ChannelId.AI;
    public static final AiChannelProvider INSTANCE = new AiChannelProvider();

    private static final ChannelDefinition DEFINITION = new ChannelDefinition(
            ID,
            "channel.maralyschat.ai",
            "AI",
            "tooltip.maralyschat.ai",
            350
    );

    private AiChannelProvider() {
    }

    @Override
    public ChannelDefinition definition() {
        return DEFINITION;
    }

    @Override
    public boolean isAvailableFor(ServerPlayer player) {
        return ServerConfig.AI_CHAT_ENABLED.getAsBoolean();
    }

    @Override
    public Collection<ServerPlayer> resolveRecipients(MinecraftServer server, ServerPlayer sender, String message) {
        AiChatService.INSTANCE.ask(sender, message);
        return List.of();
    }
}
