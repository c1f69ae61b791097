/*
 * Defines the staff roles, each with a Russian display name and a fixed default permission set.
 * `StaffProfile.has` combines these defaults with explicit grants.
 */
package ru.solrovia.maralyschat.security;

import java.util.EnumSet;
import java.util.Set;

public enum StaffRole {
    OWNER("Владелец", EnumSet.allOf(Permission.class)),
    HEAD_ADMIN("Главный администратор", EnumSet.allOf(Permission.class)),
    /**
     * Every permission except `SYSTEM_SETTINGS`.
     */
    ADMIN("Администратор", EnumSet.complementOf(EnumSet.of(Permission.SYSTEM_SETTINGS))),
    MODERATOR("Модератор", EnumSet.of(Permission.OPEN_PANEL, Permission.ADMIN_CHAT, Permission.LOGS, Permission.ARCHIVE,
            Permission.DELETE_MESSAGES, Permission.WARNINGS, Permission.MUTES, Permission.AUDIT_LOG, Permission.HELP)),
    HELPER("Помощник", EnumSet.of(Permission.OPEN_PANEL, Permission.ADMIN_CHAT, Permission.LOGS, Permission.WARNINGS, Permission.HELP)),
    /**
     * `CUSTOM` and `PLAYER` carry no defaults, so their holders get access only through explicit
     * grants or the hidden full-access flag.
     */
    CUSTOM("Пользовательская роль", EnumSet.noneOf(Permission.class)),
    PLAYER("Игрок", EnumSet.noneOf(Permission.class));

    private final String displayName;
    private final Set<Permission> defaults;

    StaffRole(String displayName, Set<Permission> defaults) {
        this.displayName = displayName;
        // `Set.copyOf` stores an unmodifiable copy, so callers of `defaultPermissions` cannot
        // change a role's defaults.
        this.defaults = Set.copyOf(defaults);
    }

    public String displayName() {
        return displayName;
    }

    public Set<Permission> defaultPermissions() {
        return defaults;
    }
}
