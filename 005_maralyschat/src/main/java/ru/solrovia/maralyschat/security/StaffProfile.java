/*
 * Immutable record of a staff member. It combines a displayed role, extra permissions and flags,
 * and updates are made by building a new copy.
 */
package ru.solrovia.maralyschat.security;

import java.util.Set;
import java.util.UUID;

public record StaffProfile(UUID playerId, String lastKnownName, StaffRole displayedRole, Set<Permission> explicitPermissions,
                           boolean hiddenFullAccess, boolean protectedOwner, long appointedAt,
                           UUID appointedBy, long lastActivityAt) {
    /**
     * Copies the permission set so later changes by the caller cannot leak in, and stores a null
     * name as an empty string.
     */
    public StaffProfile {
        explicitPermissions = Set.copyOf(explicitPermissions);
        lastKnownName = lastKnownName == null ? "" : lastKnownName;
    }

    /**
     * Grants access if any of three sources allows it: the hidden full-access flag, the role's
     * defaults, or an explicit grant.
     */
    public boolean has(Permission permission) {
        return hiddenFullAccess
                || displayedRole.defaultPermissions().contains(permission)
                || explicitPermissions.contains(permission);
    }

    /**
     * Returns a copy with a new name and activity time. All role, permission and appointment
     * fields are kept.
     */
    public StaffProfile withLastActivity(String name, long now) {
        return new StaffProfile(playerId, name, displayedRole, explicitPermissions,
                hiddenFullAccess, protectedOwner, appointedAt, appointedBy, now);
    }
}
