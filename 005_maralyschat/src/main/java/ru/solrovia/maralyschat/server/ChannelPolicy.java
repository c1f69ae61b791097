package ru.solrovia.maralyschat.server;

import java.util.Locale;

import ru.solrovia.maralyschat.security.StaffRole;

/**
 * The panel-managed rules of one channel. bypassRoles is a comma-separated list of StaffRole
 * names, e.g. "ADMIN,MODERATOR"; the listed roles pass the policy's restrictions.
 */
public record ChannelPolicy(boolean enabled, boolean readOnly, String disabledReason, long cooldownMillis, int maximumLength,
                            boolean linksAllowed, boolean duplicateProtection, boolean antiSpam, String bypassRoles) {
    public ChannelPolicy {
        // Both strings go on the wire and into NOT NULL columns, so null becomes "".
        disabledReason = disabledReason == null ? "" : disabledReason;
        bypassRoles = bypassRoles == null ? "" : bypassRoles;
    }

    /**
     * Names are compared trimmed and case-insensitively, so " moderator" matches MODERATOR. A null
     * role never bypasses.
     */
    public boolean bypasses(StaffRole role) {
        if (role == null) return false;
        for (String item : bypassRoles.split(",")) {
            if (item.trim().toUpperCase(Locale.ROOT).equals(role.name())) return true;
        }
        return false;
    }
}
