package ru.solrovia.maralyschat.server;

import java.util.EnumMap;
import java.util.Map;

import ru.solrovia.maralyschat.chat.ChatChannel;
import ru.solrovia.maralyschat.config.ServerConfig;
import ru.solrovia.maralyschat.storage.DatabaseService;

/**
 * Holds the channel policies and general settings. Defaults come from the server config at each
 * reset; restore takes stored values without writing them back, update and updateGeneral also
 * save them. Restores run on the database thread, so every member is synchronized.
 */
public final class ChannelSettingsService {
    public static final ChannelSettingsService INSTANCE = new ChannelSettingsService();

    private final Map<ChatChannel, ChannelPolicy> policies = new EnumMap<>(ChatChannel.class);
    private GeneralSettings general;

    private ChannelSettingsService() {
        reset();
    }

    /**
     * Every channel is enabled and writable with the configured maximum length, anti-spam and
     * duplicate protection on. Links are allowed only in ADMIN. The radius, history size and
     * default channel are localChatRadius, maximumHistoryMessages and defaultChannel.
     */
    public synchronized void reset() {
        for (ChatChannel channel : ChatChannel.values()) {
            policies.put(channel, new ChannelPolicy(true, false, "", 0L, ServerConfig.MAX_MESSAGE_LENGTH.getAsInt(),
                    channel == ChatChannel.ADMIN, true, true, ""));
        }
        ChatChannel defaultChannel = "GLOBAL".equalsIgnoreCase(ServerConfig.DEFAULT_CHANNEL.get()) ? ChatChannel.GLOBAL : ChatChannel.LOCAL;
        general = new GeneralSettings(true, false, 0L, defaultChannel, "", ServerConfig.LOCAL_CHAT_RADIUS.get(), 7,
                ServerConfig.MAX_HISTORY_MESSAGES.getAsInt());
    }

    public synchronized ChannelPolicy policy(ChatChannel channel) {
        return policies.get(channel);
    }

    public synchronized GeneralSettings general() {
        return general;
    }

    public synchronized boolean chatEnabled() {
        return general.chatEnabled();
    }

    public synchronized boolean staffOnly() {
        return general.staffOnly();
    }

    public synchronized Map<ChatChannel, ChannelPolicy> snapshot() {
        return Map.copyOf(policies);
    }

    public synchronized void restore(ChatChannel channel, ChannelPolicy policy) {
        policies.put(channel, policy);
    }

    public synchronized void restoreGeneral(GeneralSettings settings) {
        general = settings;
    }

    public synchronized void update(ChatChannel channel, ChannelPolicy policy) {
        policies.put(channel, policy);
        DatabaseService.INSTANCE.saveChannelPolicy(channel, policy);
    }

    public synchronized void updateGeneral(GeneralSettings settings) {
        general = settings;
        DatabaseService.INSTANCE.saveGeneralSettings(settings);
    }
}
