/*
 * Describes one audit record and builds new ones with a random id and the current time. The
 * compact constructor replaces null text fields with fixed defaults. create and createAction take
 * the category from the action name through categoryForAction.
 */
package ru.solrovia.maralyschat.storage;

import java.util.Locale;
import java.util.UUID;

public record AuditEntry(UUID id, long createdAt, String category, UUID actorId, String actorName, String displayedRole,
                         String targetType, String targetId, String targetName,
                         String action, String reason, String duration, String oldValue, String newValue,
                         String details, String result, String source) {
    /**
     * Nulls become defaults so readers get text here, but id, actorId and targetId are kept as
     * passed and may still be null.
     */
    public AuditEntry {
        category = value(category, "SYSTEM");
        actorName = value(actorName, "SYSTEM");
        displayedRole = value(displayedRole, "SYSTEM");
        targetType = value(targetType, "SYSTEM");
        targetName = value(targetName, "");
        action = value(action, "UNKNOWN");
        reason = value(reason, "");
        duration = value(duration, "");
        oldValue = value(oldValue, "");
        newValue = value(newValue, "");
        details = value(details, "");
        result = value(result, "SUCCESS");
        source = value(source, "SYSTEM");
    }

    public String target() {
        return targetName;
    }

    /**
     * A shortcut for a successful entry with empty type, id, duration and details, where the
     * single target string becomes the target name.
     */
    public static AuditEntry create(UUID actorId, String actorName, String displayedRole, String action, String target,
                                    String reason, String oldValue, String newValue, String source) {
        return createAction(actorId, actorName, displayedRole, action, "", "", target,
                reason, "", oldValue, newValue, "", "SUCCESS", source);
    }

    public static AuditEntry createAction(UUID actorId, String actorName, String displayedRole, String action,
                                          String targetType, String targetId, String targetName, String reason,
                                          String duration, String oldValue, String newValue, String details,
                                          String result, String source) {
        String safeAction = value(action, "UNKNOWN");
        // The action is normalised first so the stored action and its category agree; for example,
        // null gives action UNKNOWN and category SYSTEM.
        return new AuditEntry(UUID.randomUUID(), System.currentTimeMillis(), categoryForAction(safeAction),
                actorId, actorName, displayedRole, targetType, targetId, targetName, safeAction, reason, duration,
                oldValue, newValue, details, result, source);
    }

    public static String categoryForAction(String action) {
        // Uppercasing makes matching case-insensitive, and checks run in order so the first group
        // that matches wins: "mute_read_only" gives MODERATION, while "toggle_read_only" gives
        // CHANNELS through the contains check.
        String value = action == null ? "" : action.toUpperCase(Locale.ROOT);
        if (value.startsWith("MUTE") || value.startsWith("UNMUTE") || value.startsWith("WARN")
                || value.startsWith("REMOVE_WARNING") || value.startsWith("AUTO_MUTE")) return "MODERATION";
        if (value.startsWith("SET_STAFF") || value.startsWith("REMOVE_STAFF") || value.startsWith("ADD_STAFF")
                || value.startsWith("DISABLE_STAFF") || value.startsWith("ENABLE_STAFF")) return "ADMINISTRATION";
        if (value.startsWith("TOGGLE_CHANNEL") || value.startsWith("SET_CHANNEL") || value.contains("READ_ONLY")
                || value.contains("CHANNEL_POLICY")) return "CHANNELS";
        if (value.startsWith("SET_GENERAL") || value.startsWith("CONFIG_")) return "CONFIG";
        return "SYSTEM";
    }

    private static String value(String value, String fallback) {
        return value == null ? fallback : value;
    }
}
