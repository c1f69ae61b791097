/*
 * Receives server payloads on the client and passes each one to a client state holder, or opens a
 * screen for it. The handlers that open screens, store admin data, mark deletions or clear chat
 * wrap their work in context.enqueueWork, so it runs on the client's main thread. The channel,
 * delivery, system-event, session and notice handlers call ClientSessionState, ClientChatState or
 * ClientNoticeManager directly. Channel and session sync keep two selections in step: the
 * ChannelId held by ClientSessionState and the value given to ClientChatState.setSelectedChannel.
 */
package ru.solrovia.maralyschat.client;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import ru.solrovia.maralyschat.api.ChannelId;
import ru.solrovia.maralyschat.network.ChatPayloads;

/**
 * Обработчики серверных пакетов. Здесь нет чтения ConfigManager.
 */
@OnlyIn(Dist.CLIENT)
public final class ClientPayloadHandlers {
    private ClientPayloadHandlers() {}

    public static void handleChannelSync(ChatPayloads.SyncChannelPayload payload, IPayloadContext context) {
        // The legacy channel value is converted with ChannelId.fromLegacy for the session copy,
        // while ClientChatState gets the raw value, so both selections follow the same server
        // choice.
        ClientSessionState.setSelectedChannelId(ChannelId.fromLegacy(payload.channel()));
        ClientChatState.setSelectedChannel(payload.channel());
    }

    public static void handleDelivery(ChatPayloads.ChatDeliveryPayload payload, IPayloadContext context) {
        ClientChatState.accept(payload.message(), payload.channelId());
    }

    public static void handleSystemEvent(ChatPayloads.SystemEventPayload payload, IPayloadContext context) {
        ClientChatState.acceptServerEvent(payload.kind(), payload.message());
    }
    public static void handleSessionSync(ChatPayloads.SyncSessionPayload payload, IPayloadContext context) {
        ClientSessionState.update(payload.permissionMask(), payload.hasClan(), payload.clanName(), payload.maintenanceMessage(), payload.enabledChannelMask(), payload.readOnlyChannelMask(), payload.quickGlobalPrefixEnabled(), payload.quickGlobalPrefix());
        ClientSessionState.setUnreadIndicatorsEnabled(payload.unreadIndicatorsEnabled());
        // updateChannels replaces the whole channel list. If the selected id is not among the new
        // definitions, the selection falls back to the first listed channel, or to null.
        ClientSessionState.updateChannels(payload.availableChannels(), payload.selectedChannelId(), payload.unreadChannelIds());
        ClientChatState.setSelectedChannel(payload.channel());
    }

    public static void handleOpenAdminPanel(ChatPayloads.OpenAdminPanelPayload payload, IPayloadContext context) {
        // Permissions are stored at once, before the queued screen opens, and the screen is built
        // from the same payload mask.
        ClientSessionState.updatePermissions(payload.permissionMask());
        context.enqueueWork(() -> Minecraft.getInstance().setScreen(new AdminPanelScreen(payload.permissionMask())));
    }

    public static void handleOpenHelp(ChatPayloads.OpenHelpPayload payload, IPayloadContext context) {
        // Minecraft.getInstance().screen is read inside the queued task, so the parent is whatever
        // screen is open when the task runs.
        context.enqueueWork(() -> Minecraft.getInstance().setScreen(new HelpDocumentationScreen(Minecraft.getInstance().screen)));
    }

    public static void handleAdminPage(ChatPayloads.AdminPagePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> ClientAdminDataState.accept(payload));
    }

    public static void handleMessageDeleted(ChatPayloads.MessageDeletedPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> ClientChatState.markDeleted(payload.messageId()));
    }

    public static void handleClearVisibleChat(ChatPayloads.ClearVisibleChatPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Minecraft minecraft = Minecraft.getInstance();
            // The vanilla chat HUD and the local history are cleared in one queued task, so they
            // are emptied together.
            minecraft.gui.getChat().clearMessages(true);
            ClientChatState.clearHistory();
        });
    }

    public static void handleMessageDetails(ChatPayloads.MessageDetailsPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> Minecraft.getInstance().setScreen(new MessageDetailsScreen(Minecraft.getInstance().screen, payload.messageId(), payload.details())));
    }

    public static void handleAdminSettings(ChatPayloads.AdminSettingsPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> ClientAdminSettingsState.accept(payload));
    }

    public static void handleAiMemory(ChatPayloads.AiMemoryPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> Minecraft.getInstance().setScreen(new AiMemoryScreen(payload.entries())));
    }

    public static void handleNotice(ChatPayloads.NoticePayload payload, IPayloadContext context) {
        ClientNoticeManager.show(payload);
    }

}
