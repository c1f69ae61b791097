/*
 * Registers the chat mod's network payloads with NeoForge and routes each incoming payload to the
 * code that acts on it. `register` pairs every payload type with its stream codec and a handler,
 * using one protocol version. Client-to-server payloads go to the server chat manager or the admin
 * services, but only when the sender resolves to a `ServerPlayer`. Server-to-client payloads are
 * passed unchanged, with their context, to `ClientPayloadHandlers`. `register` must run during
 * `RegisterPayloadHandlersEvent`; a payload sent before it is registered has no codec or handler.
 */
package ru.solrovia.maralyschat.network;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import ru.solrovia.maralyschat.client.ClientPayloadHandlers;
import ru.solrovia.maralyschat.server.AdminActionService;
import ru.solrovia.maralyschat.server.AdminDataService;
import ru.solrovia.maralyschat.server.ServerChatManager;

/**
 * Static-only holder: the private constructor blocks instances, and all state lives in the
 * registrar passed to `register`.
 */
public final class ModNetwork {
    /**
     * Both sides register under this string, so a client and server built with different values do
     * not agree on the payload set.
     */
    private static final String PROTOCOL_VERSION = "8";

    private ModNetwork() {
    }

    /**
     * `playToServer` entries are decoded on the server and `playToClient` entries on the client.
     * Each payload type must be registered once, with the same codec on both sides, or the peers
     * cannot decode each other's packets.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar(PROTOCOL_VERSION);

        // Chat input from the client: message text and channel selection, each tagged with a
        // sequence number that the chat manager receives.
        registrar.playToServer(ChatPayloads.SendChatPayload.TYPE, ChatPayloads.SendChatPayload.STREAM_CODEC, ModNetwork::handleSendChat);
        registrar.playToServer(ChatPayloads.SelectChannelPayload.TYPE, ChatPayloads.SelectChannelPayload.STREAM_CODEC, ModNetwork::handleSelectChannel);

        registrar.playToClient(ChatPayloads.SyncChannelPayload.TYPE, ChatPayloads.SyncChannelPayload.STREAM_CODEC, ModNetwork::handleChannelSync);
        registrar.playToClient(ChatPayloads.SyncSessionPayload.TYPE, ChatPayloads.SyncSessionPayload.STREAM_CODEC, ModNetwork::handleSessionSync);
        registrar.playToClient(ChatPayloads.OpenAdminPanelPayload.TYPE, ChatPayloads.OpenAdminPanelPayload.STREAM_CODEC, ModNetwork::handleOpenAdminPanel);
        registrar.playToClient(ChatPayloads.OpenHelpPayload.TYPE, ChatPayloads.OpenHelpPayload.STREAM_CODEC, ModNetwork::handleOpenHelp);
        // Admin request/response pairs are interleaved. `AdminPageRequest` and
        // `MessageDetailsRequest` go up, and `AdminPage` and `MessageDetails` come back down.
        registrar.playToServer(ChatPayloads.AdminActionPayload.TYPE, ChatPayloads.AdminActionPayload.STREAM_CODEC, ModNetwork::handleAdminAction);
        registrar.playToServer(ChatPayloads.AdminPageRequestPayload.TYPE, ChatPayloads.AdminPageRequestPayload.STREAM_CODEC, ModNetwork::handleAdminPageRequest);
        registrar.playToClient(ChatPayloads.AdminPagePayload.TYPE, ChatPayloads.AdminPagePayload.STREAM_CODEC, ModNetwork::handleAdminPage);
        registrar.playToClient(ChatPayloads.MessageDeletedPayload.TYPE, ChatPayloads.MessageDeletedPayload.STREAM_CODEC, ModNetwork::handleMessageDeleted);
        registrar.playToClient(ChatPayloads.ClearVisibleChatPayload.TYPE, ChatPayloads.ClearVisibleChatPayload.STREAM_CODEC, ModNetwork::handleClearVisibleChat);
        registrar.playToServer(ChatPayloads.MessageDetailsRequestPayload.TYPE, ChatPayloads.MessageDetailsRequestPayload.STREAM_CODEC, ModNetwork::handleMessageDetailsRequest);
        registrar.playToClient(ChatPayloads.MessageDetailsPayload.TYPE, ChatPayloads.MessageDetailsPayload.STREAM_CODEC, ModNetwork::handleMessageDetails);
        registrar.playToClient(ChatPayloads.AdminSettingsPayload.TYPE, ChatPayloads.AdminSettingsPayload.STREAM_CODEC, ModNetwork::handleAdminSettings);
registrar.playToClient(ChatPayloads.ChatDeliveryPayload.TYPE, ChatPayloads.ChatDeliveryPayload.STREAM_CODEC, ModNetwork::handleDelivery);
        registrar.playToClient(ChatPayloads.SystemEventPayload.TYPE, ChatPayloads.SystemEventPayload.STREAM_CODEC, ModNetwork::handleSystemEvent);
        registrar.playToClient(ChatPayloads.NoticePayload.TYPE, ChatPayloads.NoticePayload.STREAM_CODEC, ModNetwork::handleNotice);
        registrar.playToClient(ChatPayloads.AiMemoryPayload.TYPE, ChatPayloads.AiMemoryPayload.STREAM_CODEC, ModNetwork::handleAiMemory);
    }

    /**
     * Drops the packet when the context player is not a `ServerPlayer`. Otherwise it hands the
     * sequence, channel and text to the shared `ServerChatManager`.
     */
    private static void handleSendChat(ChatPayloads.SendChatPayload payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            // `enqueueWork` defers the call to the main game thread, so the chat manager's state
            // is changed there. The `player` captured here is reused when the task runs.
            context.enqueueWork(() -> ServerChatManager.INSTANCE.handleChatPacket(player, payload.sequence(), payload.channelId(), payload.text()));
        }
    }

    /**
     * Same guard-and-enqueue pattern as chat sending, forwarding only the sequence and the chosen
     * channel id.
     */
    private static void handleSelectChannel(ChatPayloads.SelectChannelPayload payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            context.enqueueWork(() -> ServerChatManager.INSTANCE.selectChannel(player, payload.sequence(), payload.channelId()));
        }
    }

    /**
     * Every client-bound handler is a one-line pass-through. `ClientPayloadHandlers` gets the raw
     * payload and context and decides its own threading.
     */
    private static void handleChannelSync(ChatPayloads.SyncChannelPayload payload, IPayloadContext context) {
        ClientPayloadHandlers.handleChannelSync(payload, context);
    }

    private static void handleDelivery(ChatPayloads.ChatDeliveryPayload payload, IPayloadContext context) {
        ClientPayloadHandlers.handleDelivery(payload, context);
    }

    private static void handleSystemEvent(ChatPayloads.SystemEventPayload payload, IPayloadContext context) {
        ClientPayloadHandlers.handleSystemEvent(payload, context);
    }

    private static void handleSessionSync(ChatPayloads.SyncSessionPayload payload, IPayloadContext context) {
        ClientPayloadHandlers.handleSessionSync(payload, context);
    }

    private static void handleOpenAdminPanel(ChatPayloads.OpenAdminPanelPayload payload, IPayloadContext context) {
        ClientPayloadHandlers.handleOpenAdminPanel(payload, context);
    }

    private static void handleOpenHelp(ChatPayloads.OpenHelpPayload payload, IPayloadContext context) {
        ClientPayloadHandlers.handleOpenHelp(payload, context);
    }

    /**
     * Unlike the chat handlers, this calls `AdminActionService` directly without `enqueueWork`,
     * passing the whole payload. Any permission checks are left to the service.
     */
    private static void handleAdminAction(ChatPayloads.AdminActionPayload payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            AdminActionService.handle(player, payload);
        }
    }

    /**
     * Page requests for the admin panel are answered by `AdminDataService`, which receives the
     * requesting player and the full request.
     */
    private static void handleAdminPageRequest(ChatPayloads.AdminPageRequestPayload payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            AdminDataService.handle(player, payload);
        }
    }

    private static void handleAdminPage(ChatPayloads.AdminPagePayload payload, IPayloadContext context) {
        ClientPayloadHandlers.handleAdminPage(payload, context);
    }

    private static void handleMessageDeleted(ChatPayloads.MessageDeletedPayload payload, IPayloadContext context) {
        ClientPayloadHandlers.handleMessageDeleted(payload, context);
    }

    private static void handleClearVisibleChat(ChatPayloads.ClearVisibleChatPayload payload, IPayloadContext context) {
        ClientPayloadHandlers.handleClearVisibleChat(payload, context);
    }

    /**
     * Message-detail lookups also go to `AdminDataService`, under a separate entry point from page
     * requests.
     */
    private static void handleMessageDetailsRequest(ChatPayloads.MessageDetailsRequestPayload payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            AdminDataService.handleMessageDetails(player, payload);
        }
    }

    private static void handleMessageDetails(ChatPayloads.MessageDetailsPayload payload, IPayloadContext context) {
        ClientPayloadHandlers.handleMessageDetails(payload, context);
    }

    private static void handleAdminSettings(ChatPayloads.AdminSettingsPayload payload, IPayloadContext context) {
        ClientPayloadHandlers.handleAdminSettings(payload, context);
    }

    private static void handleNotice(ChatPayloads.NoticePayload payload, IPayloadContext context) {
        ClientPayloadHandlers.handleNotice(payload, context);
    }

    /**
     * Last client-bound route. It delivers AI memory payloads to the client handler like the
     * others.
     */
    private static void handleAiMemory(ChatPayloads.AiMemoryPayload payload, IPayloadContext context) {
        ClientPayloadHandlers.handleAiMemory(payload, context);
    }
}
