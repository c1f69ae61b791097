/*
 * Describes an archive message search. The compact constructor trims the text fields, turns nulls
 * into empty strings and keeps at most 20 non-blank player names.
 */
package ru.solrovia.maralyschat.storage;

import java.util.List;
import java.util.UUID;

public record MessageQuery(String channel, List<String> players, long fromEpochMillis, long toEpochMillis,
                           String clan, String role, Boolean deleted, boolean punishedOnly,
                           String text, boolean exactText, String messageId) {
    public MessageQuery {
        channel = safe(channel);
        players = players == null ? List.of() : players.stream().map(MessageQuery::safe)
                .filter(value -> !value.isBlank()).limit(20).toList();
        clan = safe(clan);
        role = safe(role);
        text = safe(text);
        messageId = safe(messageId);
    }

    public static MessageQuery simple(String channel, String search) {
        String value = safe(search);
        // Times stay 0 and deleted stays null. A search that parses as a UUID is copied into
        // messageId as well as text, and otherwise messageId is empty.
        return new MessageQuery(channel, List.of(), 0L, 0L, "", "", null, false,
                value, false, looksLikeUuid(value) ? value : "");
    }

    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }

    private static boolean looksLikeUuid(String value) {
        // Any text that UUID.fromString rejects, including the empty string, counts as not a UUID.
        try {
            UUID.fromString(value);
            return true;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }
}
