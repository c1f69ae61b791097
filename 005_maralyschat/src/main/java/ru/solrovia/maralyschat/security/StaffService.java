/*
 * Keeps staff profiles in memory keyed by player UUID, plus a set of UUIDs whose profile-based
 * access is switched off and a UUID-to-name list of additional admins mirrored to admins.json. On
 * join, authenticatedJoin takes the first match from three sources: a stored profile, the
 * additional-admin list, or a fixed name table. The name table is used only when the server
 * authenticates players or the player is the singleplayer host. Vanilla permission level 2 skips
 * every check in has and clientPermissionMask. Actor-driven changes pass through mayModify first.
 * loadAdditionalAdmins must run before admin edits reach disk, because saving does nothing while
 * no file path is set.
 */
package ru.solrovia.maralyschat.security;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;

import ru.solrovia.maralyschat.storage.DatabaseService;

/**
 * Stores explicit staff grants. Vanilla operators (permission level 2) always receive full permissions.
 */
public final class StaffService {

    public static final StaffService INSTANCE = new StaffService();

    /**
     * Keys are lowercase names, matching the Locale.ROOT lowercasing in authenticatedJoin; Map.of
     * rejects a duplicate key when the class is initialised.
     */
    private static final Map<String, BootstrapStaff> BOOTSTRAP = Map.of(
            "owner_player", new BootstrapStaff(StaffRole.OWNER, false, true),
            "headadmin_player", new BootstrapStaff(StaffRole.HEAD_ADMIN, false, false),
            "__DISABLED__", new BootstrapStaff(StaffRole.MODERATOR, false, false)
    );

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Concurrent collections because only some methods are synchronized and the rest read or write
     * these maps directly.
     */
    private final Map<UUID, StaffProfile> staff = new ConcurrentHashMap<>();
    /**
     * Membership only blocks profile-based grants in has and clientPermissionMask; operators at
     * level 2 are unaffected.
     */
    private final Set<UUID> disabledAccess = ConcurrentHashMap.newKeySet();
    private final Map<UUID, String> additionalAdmins = new ConcurrentHashMap<>();

    /**
     * Stays null until loadAdditionalAdmins runs, and reset sets it back to null; while null,
     * saveAdditionalAdmins returns without writing.
     */
    private Path adminsFile;

    private StaffService() {
    }

    public void reset() {
        staff.clear();
        disabledAccess.clear();
        additionalAdmins.clear();
        adminsFile = null;
    }

    /**
     * The list is cleared before reading, so a missing file leaves it empty. An unreadable or
     * unparsable file also leaves it empty, because reading and parsing finish before the loop
     * adds anything. Staff profiles are not touched here.
     */
    public synchronized void loadAdditionalAdmins(Path serverDirectory) {
        adminsFile = serverDirectory.resolve("config").resolve("solrovia-chat").resolve("admins.json");
        additionalAdmins.clear();
        if (!Files.exists(adminsFile)) {
            return;
        }
        try {
            AdminFile file = GSON.fromJson(Files.readString(adminsFile), AdminFile.class);
            if (file != null && file.admins != null) {
                for (AdminEntry entry : file.admins) {
                    // Null entries and entries without a uuid are skipped, and a missing name is
                    // stored as an empty string.
                    if (entry != null && entry.uuid != null) {
                        try {
                            additionalAdmins.put(UUID.fromString(entry.uuid),
                                    entry.lastKnownName == null ? "" : entry.lastKnownName);
                        } catch (IllegalArgumentException ignored) {
                            // Ignore invalid UUID values and keep other entries.
                        }
                    }
                }
            }
        } catch (IOException | JsonParseException exception) {
            System.err.println("[Solrovia Chat] Could not read admins.json: " + exception.getMessage());
        }
    }

    /**
     * Persists the whole list and then puts a fresh ADMIN profile, replacing any profile the
     * player already had; the result is always true.
     */
    public synchronized boolean addAdditionalAdmin(ServerPlayer player) {
        additionalAdmins.put(player.getUUID(), player.getGameProfile().getName());
        saveAdditionalAdmins();
        grantAdminProfile(player);
        return true;
    }

    /**
     * Only records the UUID; an ADMIN profile is created later in authenticatedJoin, and only if
     * the player has no stored profile by then.
     */
    public synchronized boolean addAdditionalAdmin(UUID playerId, String name) {
        additionalAdmins.put(playerId, name == null ? "" : name);
        saveAdditionalAdmins();
        return true;
    }

    /**
     * The file is rewritten even when nothing was removed. The profile and its database row are
     * dropped only if the player is not a level 2 operator, so operators keep their stored
     * profile.
     */
    public synchronized boolean removeAdditionalAdmin(ServerPlayer player) {
        boolean removed = additionalAdmins.remove(player.getUUID()) != null;
        saveAdditionalAdmins();
        if (removed && !player.hasPermissions(2)) {
            staff.remove(player.getUUID());
            DatabaseService.INSTANCE.deleteStaff(player.getUUID());
        }
        return removed;
    }

    /**
     * Without a live player there is no operator check, so a successful removal always drops the
     * profile and the database row.
     */
    public synchronized boolean removeAdditionalAdmin(UUID playerId) {
        boolean removed = additionalAdmins.remove(playerId) != null;
        saveAdditionalAdmins();
        if (removed) {
            staff.remove(playerId);
            DatabaseService.INSTANCE.deleteStaff(playerId);
        }
        return removed;
    }

    /**
     * Appointed-at and last-activity share one timestamp, appointedBy is null, there are no
     * explicit permissions, and both protection flags are false.
     */
    private void grantAdminProfile(ServerPlayer player) {
        long now = System.currentTimeMillis();
        staff.put(player.getUUID(), new StaffProfile(player.getUUID(), player.getGameProfile().getName(),
                StaffRole.ADMIN, Set.of(), false, false, now, null, now));
    }

    /**
     * Writes the complete list each time. Entry order follows ConcurrentHashMap iteration, so it
     * is not stable between saves.
     */
    private void saveAdditionalAdmins() {
        if (adminsFile == null) {
            return;
        }
        try {
            Files.createDirectories(adminsFile.getParent());
            AdminFile file = new AdminFile();
            file.admins = new ArrayList<>();
            additionalAdmins.forEach((uuid, name) -> file.admins.add(new AdminEntry(uuid.toString(), name)));
            Files.writeString(adminsFile, GSON.toJson(file));
        } catch (IOException exception) {
            System.err.println("[Solrovia Chat] Could not save admins.json: " + exception.getMessage());
        }
    }

    /**
     * Gson maps this to {"admins":[{"uuid":...,"lastKnownName":...}]}, the same shape that
     * loadAdditionalAdmins reads.
     */
    private static final class AdminFile {
        private List<AdminEntry> admins;
    }

    private record AdminEntry(String uuid, String lastKnownName) {
    }

    /**
     * The first matching source wins. A stored profile only gets its name and activity refreshed,
     * so a later admin-list entry or name-table entry does not replace it.
     */
    public StaffProfile authenticatedJoin(ServerPlayer player) {
        UUID playerId = player.getUUID();
        String name = player.getGameProfile().getName();
        long now = System.currentTimeMillis();
        StaffProfile existing = staff.get(playerId);
        if (existing != null) {
            StaffProfile updated = existing.withLastActivity(name, now);
            staff.put(playerId, updated);
            return updated;
        }
        if (additionalAdmins.containsKey(playerId)) {
            grantAdminProfile(player);
            return staff.get(playerId);
        }

        // Lookup is by lowercased name, so "Owner_Player" matches the "owner_player" entry.
        BootstrapStaff bootstrap = BOOTSTRAP.get(name.toLowerCase(Locale.ROOT));
        // Name-table roles are granted only when the server uses authentication or the player is
        // the singleplayer owner; otherwise the player falls through to a PLAYER profile.
        boolean trustedIdentity = player.getServer().usesAuthentication()
                || player.getServer().isSingleplayerOwner(player.getGameProfile());
        if (bootstrap == null || !trustedIdentity) {
            // This PLAYER profile is returned but never stored, so role and displayedRole still
            // resolve through their null branch.
            return playerProfile(playerId, name, now);
        }

        StaffProfile created = new StaffProfile(
                playerId,
                name,
                bootstrap.role(),
                Set.of(),
                bootstrap.hiddenFullAccess(),
                bootstrap.protectedOwner(),
                now,
                null,
                now);
        staff.put(playerId, created);
        return created;
    }

    /**
     * Profiles with role PLAYER are ignored, so the map holds staff only.
     */
    public void restore(StaffProfile profile) {
        if (profile.displayedRole() != StaffRole.PLAYER) {
            staff.put(profile.playerId(), profile);
        }
    }

    public Optional<StaffProfile> find(UUID playerId) {
        return Optional.ofNullable(staff.get(playerId));
    }

    /**
     * The level 2 check comes first, so operators pass even without a profile and even when their
     * UUID is in the disabled set.
     */
    public boolean has(ServerPlayer player, Permission permission) {
        if (player.hasPermissions(Commands.LEVEL_GAMEMASTERS)) {
            return true;
        }
        StaffProfile profile = staff.get(player.getUUID());
        return profile != null && !disabledAccess.contains(player.getUUID()) && profile.has(permission);
    }

    public String displayedRole(UUID playerId) {
        StaffProfile profile = staff.get(playerId);
        return profile == null ? StaffRole.PLAYER.displayName() : profile.displayedRole().displayName();
    }

    public StaffRole role(UUID playerId) {
        StaffProfile profile = staff.get(playerId);
        return profile == null ? StaffRole.PLAYER : profile.displayedRole();
    }

    /**
     * Each permission sets the bit at its ordinal; a permission with ordinal 3 adds 1L << 3 = 8.
     * Java masks long shift counts to six bits, so distinct bits exist for at most 64 permissions.
     */
    public long clientPermissionMask(ServerPlayer player) {
        if (player.hasPermissions(Commands.LEVEL_GAMEMASTERS)) {
            return allPermissionsMask();
        }
        StaffProfile profile = staff.get(player.getUUID());
        if (profile == null) {
            return 0L;
        }
        if (disabledAccess.contains(player.getUUID())) {
            return 0L;
        }
        long mask = 0L;
        for (Permission permission : Permission.values()) {
            // The granted set is the union of the role's defaults and the profile's explicit
            // permissions.
            if (profile.displayedRole().defaultPermissions().contains(permission)
                    || profile.explicitPermissions().contains(permission)) {
                mask |= 1L << permission.ordinal();
            }
        }
        return mask;
    }

    private static long allPermissionsMask() {
        long mask = 0L;
        for (Permission permission : Permission.values()) {
            mask |= 1L << permission.ordinal();
        }
        return mask;
    }

    /**
     * Returns every stored profile, sorted by StaffRole declaration order, since enum compareTo
     * uses ordinals.
     */
    public List<StaffProfile> visibleStaff() {
        return staff.values().stream()
                .sorted((left, right) -> left.displayedRole().compareTo(right.displayedRole()))
                .toList();
    }

    public List<StaffProfile> principals() {
        return staff.values().stream()
                .filter(profile -> profile.displayedRole() == StaffRole.OWNER
                        || profile.displayedRole() == StaffRole.HEAD_ADMIN)
                .toList();
    }

    /**
     * Profiles flagged protectedOwner or hiddenFullAccess can never be changed through this path,
     * not even by an operator.
     */
    public boolean mayModify(ServerPlayer actor, StaffProfile target) {
        return has(actor, Permission.MANAGE_STAFF)
                && !target.protectedOwner()
                && !target.hiddenFullAccess();
    }

    /**
     * An existing target must pass mayModify. The new role may not be OWNER, HEAD_ADMIN or PLAYER.
     * The rebuilt profile clears explicit permissions and both flags, keeps the original
     * appointedAt, and records the actor as appointer.
     */
    public Optional<StaffProfile> assign(ServerPlayer actor, ServerPlayer target, StaffRole role) {
        StaffProfile existing = staff.get(target.getUUID());
        if (existing != null && !mayModify(actor, existing)) {
            return Optional.empty();
        }
        if (!has(actor, Permission.MANAGE_STAFF)
                || role == StaffRole.OWNER
                || role == StaffRole.HEAD_ADMIN
                || role == StaffRole.PLAYER) {
            return Optional.empty();
        }
        long now = System.currentTimeMillis();
        StaffProfile created = new StaffProfile(
                target.getUUID(),
                target.getGameProfile().getName(),
                role,
                java.util.Set.of(),
                false,
                false,
                existing == null ? now : existing.appointedAt(),
                actor.getUUID(),
                now);
        staff.put(target.getUUID(), created);
        return Optional.of(created);
    }

    /**
     * Removing also clears the disabled flag, so a profile created later for the same UUID starts
     * with access on.
     */
    public Optional<StaffProfile> remove(ServerPlayer actor, UUID targetId) {
        StaffProfile existing = staff.get(targetId);
        if (existing == null || !mayModify(actor, existing)) {
            return Optional.empty();
        }
        staff.remove(targetId);
        disabledAccess.remove(targetId);
        return Optional.of(existing);
    }


/**
 * Returns false without changing anything when the target has no profile or the actor fails
 * mayModify.
 */
public boolean setDisabled(ServerPlayer actor, UUID targetId, boolean disabled) {
    StaffProfile existing = staff.get(targetId);
    if (existing == null || !mayModify(actor, existing)) return false;
    if (disabled) disabledAccess.add(targetId); else disabledAccess.remove(targetId);
    return true;
}

/**
 * Adds the UUID with no profile or permission check.
 */
public void restoreDisabled(UUID targetId) { disabledAccess.add(targetId); }
public boolean disabled(UUID targetId) { return disabledAccess.contains(targetId); }

    /**
     * Replaces the explicit permissions and keeps role and appointment data. The flags are written
     * as false, which mayModify has already required of the existing profile.
     */
    public Optional<StaffProfile> setExplicitPermissions(
            ServerPlayer actor,
            UUID targetId,
            java.util.Set<Permission> permissions
    ) {
        StaffProfile existing = staff.get(targetId);
        if (existing == null || !mayModify(actor, existing)) {
            return Optional.empty();
        }
        // EnumSet.copyOf throws on an empty collection that is not itself an EnumSet, hence the
        // separate empty branch; the copy also detaches the stored set from the caller's set.
        java.util.Set<Permission> safePermissions = permissions.isEmpty()
                ? EnumSet.noneOf(Permission.class)
                : EnumSet.copyOf(permissions);
        StaffProfile updated = new StaffProfile(
                existing.playerId(),
                existing.lastKnownName(),
                existing.displayedRole(),
                safePermissions,
                false,
                false,
                existing.appointedAt(),
                existing.appointedBy(),
                System.currentTimeMillis());
        staff.put(targetId, updated);
        return Optional.of(updated);
    }

    private static StaffProfile playerProfile(UUID id, String name, long now) {
        return new StaffProfile(
                id,
                name,
                StaffRole.PLAYER,
                EnumSet.noneOf(Permission.class),
                false,
                false,
                now,
                null,
                now);
    }

    private record BootstrapStaff(StaffRole role, boolean hiddenFullAccess, boolean protectedOwner) {
    }
}
