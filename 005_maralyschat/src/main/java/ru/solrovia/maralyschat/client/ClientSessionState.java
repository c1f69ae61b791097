/*
 * Holds the client's copy of the server session in static fields: bit masks for permissions,
 * enabled channels and read-only channels, clan data, maintenance text, the quick-global prefix,
 * and a list of channel definitions with a selected id and an unread set. Payload handlers write
 * it through update, updateChannels and the setters, and UI code reads it through the accessors.
 * The channel-list methods are synchronized on the class, and clear restores every field to its
 * initial value.
 */
package ru.solrovia.maralyschat.client;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.solrovia.maralyschat.api.ChannelDefinition;
import ru.solrovia.maralyschat.api.ChannelId;
import ru.solrovia.maralyschat.chat.ChatChannel;
import ru.solrovia.maralyschat.security.Permission;

/** Клиентская копия серверной сессии. */
public final class ClientSessionState {
    private static long permissionMask;
    private static boolean hasClan;
    private static String clanName = "";
    private static String maintenanceMessage = "";
    /**
     * Bit n stands for the ChatChannel with ordinal n, so 0b1111 enables ordinals 0 to 3 until the
     * server sends a mask.
     */
    private static int enabledChannelMask = 0b1111;
    private static int readOnlyChannelMask;
    private static boolean quickGlobalPrefixEnabled = true;
    private static String quickGlobalPrefix = "!";
    private static boolean unreadIndicatorsEnabled = true;
    private static final Map<ChannelId, ChannelDefinition> channels = new LinkedHashMap<>();
    private static ChannelId selectedChannelId = ChannelId.LOCAL;
    private static final Set<ChannelId> unreadChannels = new HashSet<>();

    private ClientSessionState() {}

    public static void update(long permissions, boolean playerHasClan, String playerClanName, String maintenance,
            int enabledMask, int readOnlyMask) {
        // Shorter overload: it keeps the quick-global prefix enabled, with "!" as the prefix.
        update(permissions, playerHasClan, playerClanName, maintenance, enabledMask, readOnlyMask, true, "!");
    }

    public static void update(long permissions, boolean playerHasClan, String playerClanName, String maintenance,
            int enabledMask, int readOnlyMask, boolean prefixEnabled, String prefix) {
        permissionMask = permissions; hasClan = playerHasClan; clanName = playerClanName == null ? "" : playerClanName;
        maintenanceMessage = maintenance == null ? "" : maintenance; enabledChannelMask = enabledMask;
        readOnlyChannelMask = readOnlyMask; quickGlobalPrefixEnabled = prefixEnabled;
        // A null clan name or maintenance text becomes an empty string. A null or blank prefix
        // falls back to "!", so quickGlobalPrefix never returns a blank value.
        quickGlobalPrefix = prefix == null || prefix.isBlank() ? "!" : prefix;
    }

    /**
     * The permission's ordinal selects the bit: ordinal 3 tests 1L << 3 = 8, so a mask of 0b1010
     * grants ordinals 1 and 3.
     */
    public static boolean has(Permission permission) { return (permissionMask & (1L << permission.ordinal())) != 0L; }
    public static void updatePermissions(long permissions) { permissionMask = permissions; }
    public static long permissionMask() { return permissionMask; }
    public static boolean hasClan() { return hasClan; }
    public static String clanName() { return clanName; }
    public static String maintenanceMessage() { return maintenanceMessage; }
    public static boolean channelEnabled(ChatChannel channel) { return (enabledChannelMask & (1 << channel.ordinal())) != 0; }
    public static boolean channelReadOnly(ChatChannel channel) { return (readOnlyChannelMask & (1 << channel.ordinal())) != 0; }
    public static boolean quickGlobalPrefixEnabled() { return quickGlobalPrefixEnabled; }
    public static String quickGlobalPrefix() { return quickGlobalPrefix; }

    public static boolean unreadIndicatorsEnabled() { return unreadIndicatorsEnabled; }
    public static void setUnreadIndicatorsEnabled(boolean value) { unreadIndicatorsEnabled = value; }
    public static synchronized void updateChannels(List<ChannelDefinition> definitions, ChannelId selected, Set<ChannelId> unread) {
        channels.clear();
        if (definitions != null) definitions.forEach(definition -> { if (definition != null) channels.put(definition.id(), definition); });
        // Definitions keep their list order, and a repeated id overwrites the earlier definition
        // in place. If the requested selection is missing, the first stored id is chosen, or null
        // when the list is empty.
        selectedChannelId = selected != null && channels.containsKey(selected) ? selected : channels.keySet().stream().findFirst().orElse(null);
        // retainAll drops unread ids for channels the server no longer lists.
        unreadChannels.clear(); if (unread != null) unreadChannels.addAll(unread); unreadChannels.retainAll(channels.keySet());
    }
    public static synchronized List<ChannelDefinition> channelDefinitions() { return List.copyOf(channels.values()); }
    public static synchronized ChannelId selectedChannelId() { return selectedChannelId; }
    public static synchronized void setSelectedChannelId(ChannelId selected) { if (selected != null) selectedChannelId = selected; }
    /**
     * Unlike the ChatChannel overload, this checks membership in the synced definition list, not
     * the enable mask.
     */
    public static synchronized boolean channelEnabled(ChannelId id) { return channels.containsKey(id); }
    public static synchronized boolean hasUnread(ChannelId id) { return unreadIndicatorsEnabled && unreadChannels.contains(id); }
    /**
     * The call is ignored while indicators are off or when the channel is unknown. hasUnread also
     * reports false while indicators are off, even if ids remain stored.
     */
    public static synchronized void markUnread(ChannelId id) { if (unreadIndicatorsEnabled && channels.containsKey(id)) unreadChannels.add(id); }
    public static synchronized void clearUnread(ChannelId id) { unreadChannels.remove(id); }

public static void clear() { permissionMask = 0L; hasClan = false; clanName = ""; maintenanceMessage = ""; enabledChannelMask = 0b1111; readOnlyChannelMask = 0; quickGlobalPrefixEnabled = true; quickGlobalPrefix = "!"; unreadIndicatorsEnabled = true; channels.clear(); unreadChannels.clear(); selectedChannelId = ChannelId.LOCAL; }
}
