package ru.solrovia.maralyschat.client;

import java.util.EnumMap;
import java.util.Map;

import ru.solrovia.maralyschat.chat.ChatChannel;
import ru.solrovia.maralyschat.network.ChatPayloads;
import ru.solrovia.maralyschat.server.ChannelPolicy;
import ru.solrovia.maralyschat.server.GeneralSettings;

/** The last admin settings the server sent for the panel's management form. */
public final class ClientAdminSettingsState {
    private static GeneralSettings general;
    private static final Map<ChatChannel, ChannelPolicy> policies = new EnumMap<>(ChatChannel.class);
    private static String aiModel = "";

    private ClientAdminSettingsState() {
    }

    public static synchronized void accept(ChatPayloads.AdminSettingsPayload payload) {
        general = payload.general();
        policies.clear();
        policies.putAll(payload.policies());
        aiModel = payload.aiModel() == null ? "" : payload.aiModel();
    }

    /** Null until the first settings payload. */
    public static synchronized GeneralSettings general() {
        return general;
    }

    /** Null for a channel the server has not sent. */
    public static synchronized ChannelPolicy policy(ChatChannel channel) {
        return policies.get(channel);
    }

    /** Never null; "" when unknown. */
    public static synchronized String aiModel() {
        return aiModel;
    }

    public static synchronized void clear() {
        general = null;
        policies.clear();
        aiModel = "";
    }
}
