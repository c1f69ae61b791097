package ru.solrovia.maralyschat.server;

import ru.solrovia.maralyschat.chat.ChatChannel;

/**
 * Chat-wide settings from the admin panel. slowModeMillis is the shortest time between two
 * messages of one player, localRadius the LOCAL hearing distance in blocks and
 * inMemoryMessageLimit the size of the server's recent-message history.
 */
public record GeneralSettings(boolean chatEnabled, boolean staffOnly, long slowModeMillis, ChatChannel defaultChannel,
                              String maintenanceMessage, double localRadius, int operativeRetentionDays, int inMemoryMessageLimit) {
    public GeneralSettings {
        defaultChannel = defaultChannel == null ? ChatChannel.LOCAL : defaultChannel;
        maintenanceMessage = maintenanceMessage == null ? "" : maintenanceMessage;
    }
}
