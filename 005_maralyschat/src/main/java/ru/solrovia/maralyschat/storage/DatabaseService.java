/*
 * Persists the chat system's state over one JDBC connection: the user directory, staff records,
 * player and server settings, channel policies, the message archive with per-recipient delivery
 * rows, warnings, mutes, the audit log, and AI memory and dialog rows. start opens the database on
 * a background thread and runs the schema migrations, and the resulting future is stored in ready.
 * Every public operation chains onto ready and runs on one single-threaded executor, so statements
 * run one at a time and in submission order. Writes go through execute, which logs failures, and
 * reads go through query, which leaves failures to the caller. close waits for startup, then
 * checkpoints and closes the connection on that same thread.
 */
package ru.solrovia.maralyschat.storage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.stream.Collectors;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

import ru.solrovia.maralyschat.SolroviaChat;
import ru.solrovia.maralyschat.chat.ChatChannel;
import ru.solrovia.maralyschat.chat.ChatMessage;
import ru.solrovia.maralyschat.chat.SenderPresentation;
import ru.solrovia.maralyschat.config.ServerConfig;
import ru.solrovia.maralyschat.moderation.MuteEntry;
import ru.solrovia.maralyschat.moderation.MuteScope;
import ru.solrovia.maralyschat.moderation.WarningEntry;
import ru.solrovia.maralyschat.security.Permission;
import ru.solrovia.maralyschat.security.StaffProfile;
import ru.solrovia.maralyschat.security.StaffRole;
import ru.solrovia.maralyschat.server.ChannelPolicy;
import ru.solrovia.maralyschat.server.GeneralSettings;

public final class DatabaseService implements AutoCloseable {
    /**
     * Process-wide singleton; the constructor is private, so all callers share this one
     * connection, executor and readiness future.
     */
    public static final DatabaseService INSTANCE = new DatabaseService();
    /**
     * Schema statements run in list order on every open and on every reconnect, tables first and
     * then indexes. Each uses IF NOT EXISTS, so a rerun against an existing database leaves it
     * unchanged. For MySQL, openAndMigrate rewrites the CREATE INDEX entries and tolerates their
     * failure. Columns added to the audit table after its first release are handled separately in
     * ensureAuditColumns, because CREATE TABLE IF NOT EXISTS does nothing to a table that already
     * exists.
     */
    private static final List<String> MIGRATIONS = List.of(
            "CREATE TABLE IF NOT EXISTS solrovia_users (\n" +
                    "  player_id VARCHAR(36) PRIMARY KEY, last_name VARCHAR(64) NOT NULL,\n" +
                    "  first_seen_at BIGINT NOT NULL, last_seen_at BIGINT NOT NULL\n)\n",
            "CREATE TABLE IF NOT EXISTS solrovia_staff (\n" +
                    "  player_id VARCHAR(36) PRIMARY KEY, last_name VARCHAR(64) NOT NULL,\n" +
                    "  role_name VARCHAR(32) NOT NULL, permissions TEXT NOT NULL,\n" +
                    "  hidden_full_access INTEGER NOT NULL, protected_owner INTEGER NOT NULL,\n" +
                    "  appointed_at BIGINT NOT NULL, appointed_by VARCHAR(36), last_activity_at BIGINT NOT NULL\n)\n",
            "CREATE TABLE IF NOT EXISTS solrovia_staff_disabled (\n" +
                    "  player_id VARCHAR(36) PRIMARY KEY, disabled_at BIGINT NOT NULL\n)\n",
            "CREATE TABLE IF NOT EXISTS solrovia_player_settings (\n" +
                    "  player_id VARCHAR(36) PRIMARY KEY, selected_channel VARCHAR(16) NOT NULL,\n" +
                    "  local_enabled INTEGER NOT NULL\n)\n",
            "CREATE TABLE IF NOT EXISTS solrovia_general_settings (\n" +
                    "  settings_id INTEGER PRIMARY KEY, chat_enabled INTEGER NOT NULL,\n" +
                    "  staff_only INTEGER NOT NULL, slow_mode_millis BIGINT NOT NULL,\n" +
                    "  default_channel VARCHAR(16) NOT NULL, maintenance_message TEXT NOT NULL,\n" +
                    "  local_radius DOUBLE NOT NULL, operative_retention_days INTEGER NOT NULL,\n" +
                    "  in_memory_limit INTEGER NOT NULL\n)\n",
            "CREATE TABLE IF NOT EXISTS solrovia_channel_settings (\n" +
                    "  channel_name VARCHAR(16) PRIMARY KEY, enabled INTEGER NOT NULL,\n" +
                    "  read_only INTEGER NOT NULL, disabled_reason TEXT NOT NULL,\n" +
                    "  cooldown_millis BIGINT NOT NULL, maximum_length INTEGER NOT NULL,\n" +
                    "  links_allowed INTEGER NOT NULL, duplicate_protection INTEGER NOT NULL\n)\n",
            "CREATE TABLE IF NOT EXISTS solrovia_channel_policies_v2 (\n" +
                    "  channel_name VARCHAR(16) PRIMARY KEY, enabled INTEGER NOT NULL,\n" +
                    "  read_only INTEGER NOT NULL, disabled_reason TEXT NOT NULL,\n" +
                    "  cooldown_millis BIGINT NOT NULL, maximum_length INTEGER NOT NULL,\n" +
                    "  links_allowed INTEGER NOT NULL, duplicate_protection INTEGER NOT NULL,\n" +
                    "  anti_spam INTEGER NOT NULL, bypass_roles TEXT NOT NULL\n)\n",
            "CREATE TABLE IF NOT EXISTS solrovia_messages (\n" +
                    "  id VARCHAR(36) PRIMARY KEY, channel VARCHAR(16) NOT NULL,\n" +
                    "  player_id VARCHAR(36) NOT NULL, player_name VARCHAR(64) NOT NULL,\n" +
                    "  role_name VARCHAR(64) NOT NULL, sent_at BIGINT NOT NULL, message_text TEXT NOT NULL,\n" +
                    "  dimension_name VARCHAR(256), position_x DOUBLE, position_y DOUBLE, position_z DOUBLE,\n" +
                    "  local_radius DOUBLE, clan_id VARCHAR(128), clan_name VARCHAR(128),\n" +
                    "  clan_tag VARCHAR(64), clan_role VARCHAR(64), delivery_state VARCHAR(32) NOT NULL,\n" +
                    "  deleted INTEGER NOT NULL, deletion_reason TEXT, deleted_at BIGINT,\n" +
                    "  deleted_by VARCHAR(36), warning_id VARCHAR(36), mute_id VARCHAR(36)\n)\n",
            "CREATE TABLE IF NOT EXISTS solrovia_message_recipients (\n" +
                    "  message_id VARCHAR(36) NOT NULL, player_id VARCHAR(36) NOT NULL,\n" +
                    "  player_name VARCHAR(64) NOT NULL, delivered INTEGER NOT NULL,\n" +
                    "  distance_value DOUBLE, failure_reason VARCHAR(64),\n" +
                    "  PRIMARY KEY (message_id, player_id)\n)\n",
            "CREATE TABLE IF NOT EXISTS solrovia_warnings (\n" +
                    "  id VARCHAR(36) PRIMARY KEY, player_id VARCHAR(36) NOT NULL,\n" +
                    "  administrator_id VARCHAR(36) NOT NULL, reason TEXT NOT NULL,\n" +
                    "  created_at BIGINT NOT NULL, expires_at BIGINT NOT NULL, comment TEXT NOT NULL,\n" +
                    "  related_message_id VARCHAR(36), removed_at BIGINT, removed_by VARCHAR(36)\n)\n",
            "CREATE TABLE IF NOT EXISTS solrovia_mutes (\n" +
                    "  id VARCHAR(36) PRIMARY KEY, player_id VARCHAR(36) NOT NULL,\n" +
                    "  scope_name VARCHAR(16) NOT NULL, created_at BIGINT NOT NULL, expires_at BIGINT NOT NULL,\n" +
                    "  reason TEXT NOT NULL, administrator_id VARCHAR(36) NOT NULL,\n" +
                    "  internal_comment TEXT NOT NULL, related_message_id VARCHAR(36),\n" +
                    " revoked_at BIGINT, revoked_by VARCHAR(36)\n )\n",
            "CREATE TABLE IF NOT EXISTS solrovia_audit (\n" +
                    "  id VARCHAR(36) PRIMARY KEY, created_at BIGINT NOT NULL,\n" +
                    "  category_name VARCHAR(32) NOT NULL DEFAULT 'SYSTEM', actor_id VARCHAR(36),\n" +
                    "  actor_name VARCHAR(64) NOT NULL, role_name VARCHAR(64) NOT NULL,\n" +
                    "  target_type VARCHAR(32) NOT NULL DEFAULT 'SYSTEM', target_id VARCHAR(128),\n" +
                    "  target_name TEXT, action_name VARCHAR(96) NOT NULL, reason TEXT,\n" +
                    "  duration_value VARCHAR(64), old_value TEXT, new_value TEXT, details_text TEXT,\n" +
                    "  result_name VARCHAR(32) NOT NULL DEFAULT 'SUCCESS', source_name VARCHAR(32) NOT NULL\n)\n",
            "CREATE TABLE IF NOT EXISTS solrovia_ai_memory (\n" +
                    "  memory_id VARCHAR(36) PRIMARY KEY, player_id VARCHAR(36), player_name VARCHAR(64) NOT NULL,\n" +
                    "  scope_name VARCHAR(16) NOT NULL, memory_text TEXT NOT NULL, created_at BIGINT NOT NULL\n)\n",
            "CREATE TABLE IF NOT EXISTS solrovia_ai_dialog (\n" +
                    "  dialog_id VARCHAR(36) PRIMARY KEY, player_id VARCHAR(36) NOT NULL, player_name VARCHAR(64) NOT NULL,\n" +
                    "  role_name VARCHAR(16) NOT NULL, message_text TEXT NOT NULL, created_at BIGINT NOT NULL\n)\n",
            "CREATE INDEX IF NOT EXISTS idx_solrovia_messages_channel_time ON solrovia_messages(channel, sent_at)",
            "CREATE INDEX IF NOT EXISTS idx_solrovia_messages_player_time ON solrovia_messages(player_id, sent_at)",
            "CREATE INDEX IF NOT EXISTS idx_solrovia_warnings_player ON solrovia_warnings(player_id, created_at)",
            "CREATE INDEX IF NOT EXISTS idx_solrovia_mutes_player ON solrovia_mutes(player_id, created_at)",
            "CREATE INDEX IF NOT EXISTS idx_solrovia_audit_time ON solrovia_audit(created_at)",
            "CREATE INDEX IF NOT EXISTS idx_solrovia_ai_memory_scope ON solrovia_ai_memory(scope_name, created_at)",
            "CREATE INDEX IF NOT EXISTS idx_solrovia_ai_dialog_player ON solrovia_ai_dialog(player_id, created_at)"
    );

    /**
     * One worker thread runs every statement, so the shared Connection is only touched by one
     * thread at a time, and a task submitted earlier finishes before a later one starts. The
     * factory marks the thread as a daemon.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new DatabaseThreadFactory());
    /**
     * Assigned in openAndMigrate and cleared in close; volatile because close and
     * requiredConnection read it outside the executor's own ordering guarantees.
     */
    private volatile Connection connection;
    /**
     * Set by start and cleared by close. requiredConnection needs it to reconnect, so once it is
     * null a lost connection is reported as an error instead of reopened.
     */
    private volatile Path activeDataDirectory;
    /**
     * Stays at SQLITE until openAndMigrate reads the configured type; upsertSql and close branch
     * on it, so the dialect chosen depends on this being set before those run.
     */
    private volatile String databaseType = "SQLITE";
    /**
     * Starts as an already-completed future, so work submitted before start runs at once and fails
     * in requiredConnection with no data directory. start replaces it with the open-and-migrate
     * future; tasks created afterwards wait for it, and if it fails they fail too without running.
     */
    private volatile CompletableFuture<Void> ready = CompletableFuture.completedFuture(null);

    private DatabaseService() {
    }

    /**
     * Begins opening the database in the world folder and returns at once. Callers that need the
     * schema in place can wait on ready().
     */
    public void start(MinecraftServer server) {
        // The database lives under the world's root, so each world gets its own SQLite file when
        // no JDBC URL is configured.
        Path dataDirectory = server.getWorldPath(LevelResource.ROOT).resolve("maralyschat");
        this.activeDataDirectory = dataDirectory;
        // Runs on the database executor, so the migrations complete before any task queued after
        // this point.
        ready = CompletableFuture.runAsync(() -> openAndMigrate(dataDirectory), executor);
    }

    /**
     * Returns whichever future start last stored; before start it is the already-completed initial
     * future.
     */
    public CompletableFuture<Void> ready() {
        return ready;
    }

    /**
     * Upserts the player's directory row. On conflict only the name and last-seen time change, so
     * first_seen_at keeps the time from the first insert even though the same now is bound to both
     * columns.
     */
    public CompletableFuture<Void> saveUser(UUID playerId, String name, long now) {
        return execute(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(upsertSql(
                    "INSERT INTO solrovia_users\n" +
                            "(player_id, last_name, first_seen_at, last_seen_at)\n" +
                            "VALUES (?, ?, ?, ?)\n" +
                            "ON CONFLICT (player_id) DO UPDATE SET\n" +
                            "  last_name = excluded.last_name,\n" +
                            "  last_seen_at = excluded.last_seen_at\n",
                    "INSERT INTO solrovia_users\n" +
                            "(player_id, last_name, first_seen_at, last_seen_at)\n" +
                            "VALUES (?, ?, ?, ?)\n" +
                            "ON DUPLICATE KEY UPDATE last_name = VALUES(last_name),\n" +
                            "  last_seen_at = VALUES(last_seen_at)\n"))) {
                statement.setString(1, playerId.toString());
                // Trims the name to 64 characters to fit the VARCHAR(64) column; a null name is
                // stored as an empty string. For example, a 70-character name keeps its first 64.
                statement.setString(2, name == null ? "" : name.substring(0, Math.min(64, name.length())));
                statement.setLong(3, now);
                statement.setLong(4, now);
                statement.executeUpdate();
            }
        });
    }

    /**
     * Inserts one AI memory row with a fresh random id and the current time. A null playerId is
     * stored as SQL NULL, and null strings become empty strings.
     */
    public CompletableFuture<Void> saveAiMemory(UUID playerId, String playerName, String scope, String text) {
        return execute(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(
                    "INSERT INTO solrovia_ai_memory (memory_id, player_id, player_name, scope_name, memory_text, created_at) VALUES (?, ?, ?, ?, ?, ?)")) {
                statement.setString(1, UUID.randomUUID().toString());
                if (playerId == null) {
                    statement.setNull(2, java.sql.Types.VARCHAR);
                } else {
                    statement.setString(2, playerId.toString());
                }
                statement.setString(3, safe(playerName));
                statement.setString(4, safe(scope));
                statement.setString(5, safe(text));
                statement.setLong(6, System.currentTimeMillis());
                statement.executeUpdate();
            }
        });
    }

    /**
     * Reads AI memory in insertion-time order, oldest first. With a player id the result holds
     * every SERVER-scope row plus that player's own rows; with null it holds only SERVER-scope
     * rows. The returned list is unmodifiable.
     */
    public CompletableFuture<java.util.List<AiMemoryRow>> loadAiMemory(UUID playerId) {
        return query(connection -> {
            java.util.ArrayList<AiMemoryRow> result = new java.util.ArrayList<>();
            // Two fixed SQL texts instead of an optional clause, so the single parameter is only
            // bound when the second text, which has a placeholder, is used.
            String sql = playerId == null
                    ? "SELECT player_name, scope_name, memory_text FROM solrovia_ai_memory WHERE scope_name = 'SERVER' ORDER BY created_at ASC"
                    : "SELECT player_name, scope_name, memory_text FROM solrovia_ai_memory WHERE scope_name = 'SERVER' OR player_id = ? ORDER BY created_at ASC";
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                if (playerId != null) {
                    statement.setString(1, playerId.toString());
                }
                try (ResultSet rows = statement.executeQuery()) {
                    while (rows.next()) {
                        result.add(new AiMemoryRow(rows.getString(1), rows.getString(2), rows.getString(3)));
                    }
                }
            }
            return java.util.List.copyOf(result);
        });
    }

    /**
     * Appends one line of an AI conversation for a player, with a random id and the current time;
     * role and text are stored as given, with null turned into an empty string.
     */
    public CompletableFuture<Void> saveAiDialog(UUID playerId, String playerName, String role, String text) {
        return execute(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(
                    "INSERT INTO solrovia_ai_dialog (dialog_id, player_id, player_name, role_name, message_text, created_at) VALUES (?, ?, ?, ?, ?, ?)")) {
                statement.setString(1, UUID.randomUUID().toString());
                statement.setString(2, playerId.toString());
                statement.setString(3, safe(playerName));
                statement.setString(4, safe(role));
                statement.setString(5, safe(text));
                statement.setLong(6, System.currentTimeMillis());
                statement.executeUpdate();
            }
        });
    }

    /**
     * Returns at most the ten newest dialog rows for the player, in chronological order.
     */
    public CompletableFuture<java.util.List<AiDialogRow>> loadAiDialog(UUID playerId) {
        return query(connection -> {
            java.util.ArrayList<AiDialogRow> result = new java.util.ArrayList<>();
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT role_name, message_text FROM solrovia_ai_dialog WHERE player_id = ? ORDER BY created_at DESC LIMIT 10")) {
                statement.setString(1, playerId.toString());
                try (ResultSet rows = statement.executeQuery()) {
                    while (rows.next()) {
                        result.add(new AiDialogRow(rows.getString(1), rows.getString(2)));
                    }
                }
            }
            // The query takes the newest ten by sorting descending; reversing puts them back
            // oldest first. For example, with 15 stored rows the result is rows 6 through 15, with
            // row 6 first.
            java.util.Collections.reverse(result);
            return java.util.List.copyOf(result);
        });
    }


    /**
     * Builds the same newest-ten, oldest-first list from the player's archived chat messages. The
     * role slot of each AiDialogRow holds the message's channel name, and the text slot holds the
     * message text.
     */
    public CompletableFuture<java.util.List<AiDialogRow>> loadPlayerChatContext(UUID playerId) {
        return query(connection -> {
            java.util.ArrayList<AiDialogRow> result = new java.util.ArrayList<>();
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT channel, message_text FROM solrovia_messages WHERE player_id = ? ORDER BY sent_at DESC LIMIT 10")) {
                statement.setString(1, playerId.toString());
                try (ResultSet rows = statement.executeQuery()) {
                    while (rows.next()) {
                        result.add(new AiDialogRow(rows.getString(1), rows.getString(2)));
                    }
                }
            }
            java.util.Collections.reverse(result);
            return java.util.List.copyOf(result);
        });
    }

    /**
     * One AI memory line as read back: author name, scope name and text.
     */
    public record AiMemoryRow(String playerName, String scope, String text) {
    }

    /**
     * A role label and a text; loadPlayerChatContext also uses this shape, putting the channel
     * name in the role slot.
     */
    public record AiDialogRow(String role, String text) {
    }

    /**
     * Upserts a staff profile. On conflict every column except the key is overwritten with the new
     * values, so the row always mirrors the profile last passed in.
     */
    public CompletableFuture<Void> saveStaff(StaffProfile profile) {
        return execute(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(upsertSql(
                    "INSERT INTO solrovia_staff\n" +
                            "(player_id, last_name, role_name, permissions, hidden_full_access,\n" +
                            " protected_owner, appointed_at, appointed_by, last_activity_at)\n" +
                            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)\n" +
                            "ON CONFLICT (player_id) DO UPDATE SET\n" +
                            "  last_name = excluded.last_name,\n" +
                            "  role_name = excluded.role_name,\n" +
                            "  permissions = excluded.permissions,\n" +
                            "  hidden_full_access = excluded.hidden_full_access,\n" +
                            "  protected_owner = excluded.protected_owner,\n" +
                            "  appointed_at = excluded.appointed_at,\n" +
                            "  appointed_by = excluded.appointed_by,\n" +
                            "  last_activity_at = excluded.last_activity_at\n",
                    "INSERT INTO solrovia_staff\n" +
                            "(player_id, last_name, role_name, permissions, hidden_full_access,\n" +
                            " protected_owner, appointed_at, appointed_by, last_activity_at)\n" +
                            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)\n" +
                            "ON DUPLICATE KEY UPDATE\n" +
                            "  last_name = VALUES(last_name), role_name = VALUES(role_name),\n" +
                            "  permissions = VALUES(permissions), hidden_full_access = VALUES(hidden_full_access),\n" +
                            "  protected_owner = VALUES(protected_owner), appointed_at = VALUES(appointed_at),\n" +
                            "  appointed_by = VALUES(appointed_by), last_activity_at = VALUES(last_activity_at)\n"))) {
                statement.setString(1, profile.playerId().toString());
                statement.setString(2, profile.lastKnownName());
                statement.setString(3, profile.displayedRole().name());
                // Permissions are stored as a sorted, comma-separated list of enum names and read
                // back by decodePermissions.
                statement.setString(4, encodePermissions(profile.explicitPermissions()));
                statement.setInt(5, profile.hiddenFullAccess() ? 1 : 0);
                statement.setInt(6, profile.protectedOwner() ? 1 : 0);
                statement.setLong(7, profile.appointedAt());
                // appointed_by may be null; uuid() turns that into SQL NULL.
                statement.setString(8, uuid(profile.appointedBy()));
                statement.setLong(9, profile.lastActivityAt());
                statement.executeUpdate();
            }
        });
    }

    /**
     * Loads every staff row. A role name that no longer matches a StaffRole constant falls back to
     * CUSTOM, and unknown permission names are dropped by decodePermissions. A malformed player_id
     * makes UUID.fromString throw, which fails the whole future.
     */
    public CompletableFuture<List<StaffProfile>> loadStaff() {
        return query(connection -> {
            List<StaffProfile> result = new ArrayList<>();
            try (Statement statement = connection.createStatement();
                 ResultSet rows = statement.executeQuery("SELECT * FROM solrovia_staff")) {
                while (rows.next()) {
                    result.add(new StaffProfile(
                            UUID.fromString(rows.getString("player_id")),
                            rows.getString("last_name"),
                            enumValue(StaffRole.class, rows.getString("role_name"), StaffRole.CUSTOM),
                            decodePermissions(rows.getString("permissions")),
                            rows.getInt("hidden_full_access") != 0,
                            rows.getInt("protected_owner") != 0,
                            rows.getLong("appointed_at"),
                            nullableUuid(rows.getString("appointed_by")),
                            rows.getLong("last_activity_at")
                    ));
                }
            }
            return result;
        });
    }

    /**
     * Returns one page of known players, newest activity first, with an optional case-insensitive
     * substring match on the last known name.
     */
    public CompletableFuture<PlayerPage> queryPlayers(String search, int page, int pageSize) {
        // The search term is trimmed and lowercased once here, before entering the executor, so
        // the same value is used for the count and the page query.
        String value = search == null ? "" : search.trim().toLowerCase(Locale.ROOT);
        int safePage = Math.max(0, page);
        // Page size is clamped to 1..50 and page to 0 or more. For example, page -3 with size 200
        // becomes page 0 with size 50.
        int safeSize = Math.max(1, Math.min(pageSize, 50));
        return query(connection -> {
            // The same WHERE text is shared by the count and the page query, so the total matches
            // the filter applied to the rows.
            String where = value.isBlank() ? "" : " WHERE LOWER(last_name) LIKE ?";
            int total;
            try (PreparedStatement count = connection.prepareStatement(
                    "SELECT COUNT(*) FROM solrovia_users" + where)) {
                if (!value.isBlank()) {
                    count.setString(1, "%" + value + "%");
                }
                try (ResultSet rows = count.executeQuery()) {
                    // An empty result from COUNT is treated as zero.
                    total = rows.next() ? rows.getInt(1) : 0;
                }
            }
            List<PlayerRow> players = new ArrayList<>();
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT player_id, last_name, last_seen_at FROM solrovia_users" + where +
                            " ORDER BY last_seen_at DESC LIMIT ? OFFSET ?")) {
                int index = 1;
                if (!value.isBlank()) {
                    statement.setString(index++, "%" + value + "%");
                }
                statement.setInt(index++, safeSize);
                // The offset is page times size; page 2 with size 20 skips the first 40 rows.
                statement.setInt(index, safePage * safeSize);
                try (ResultSet rows = statement.executeQuery()) {
                    while (rows.next()) {
                        // Rows whose player_id does not parse as a UUID are skipped instead of
                        // failing the whole page.
                        try {
                            players.add(new PlayerRow(UUID.fromString(rows.getString(1)), rows.getString(2), rows.getLong(3)));
                        } catch (IllegalArgumentException ignored) {
                        }
                    }
                }
            }
            return new PlayerPage(safePage, total, List.copyOf(players));
        });
    }

    /**
     * One player listing entry with the last seen time in epoch milliseconds.
     */
    public record PlayerRow(UUID playerId, String name, long lastSeenAt) {
    }

    /**
     * totalRows counts every matching player across all pages, while rows holds only the requested
     * page.
     */
    public record PlayerPage(int page, int totalRows, List<PlayerRow> rows) {
    }

    /**
     * Removes a staff row unless it is marked as the protected owner; for such a row the DELETE
     * matches nothing and the call completes without error.
     */
    public CompletableFuture<Void> deleteStaff(UUID playerId) {
        return execute(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(
                    "DELETE FROM solrovia_staff WHERE player_id = ? AND protected_owner = 0")) {
                statement.setString(1, playerId.toString());
                statement.executeUpdate();
            }
        });
    }

    /**
     * The presence of a row in solrovia_staff_disabled marks a player as disabled. Passing false
     * deletes that row, and passing true upserts it with the current time as disabled_at.
     */
    public CompletableFuture<Void> saveStaffDisabled(UUID playerId, boolean disabled) {
        return execute(connection -> {
            // When re-enabling, the method returns before the upsert, so enabling a player who was
            // never disabled deletes nothing and succeeds.
            if (!disabled) {
                try (PreparedStatement statement = connection.prepareStatement(
                        "DELETE FROM solrovia_staff_disabled WHERE player_id = ?")) {
                    statement.setString(1, playerId.toString());
                    statement.executeUpdate();
                }
                return;
            }
            try (PreparedStatement statement = connection.prepareStatement(upsertSql(
                    "INSERT INTO solrovia_staff_disabled (player_id, disabled_at) VALUES (?, ?)\n" +
                            "ON CONFLICT (player_id) DO UPDATE SET disabled_at = excluded.disabled_at\n",
                    "INSERT INTO solrovia_staff_disabled (player_id, disabled_at) VALUES (?, ?)\n" +
                            "ON DUPLICATE KEY UPDATE disabled_at = VALUES(disabled_at)\n"))) {
                statement.setString(1, playerId.toString());
                statement.setLong(2, System.currentTimeMillis());
                statement.executeUpdate();
            }
        });
    }

    /**
     * Returns the ids of all disabled staff as an unmodifiable list. A malformed id fails the
     * future.
     */
    public CompletableFuture<List<UUID>> loadDisabledStaff() {
        return query(connection -> {
            List<UUID> result = new ArrayList<>();
            try (Statement statement = connection.createStatement();
                 ResultSet rows = statement.executeQuery("SELECT player_id FROM solrovia_staff_disabled")) {
                while (rows.next()) {
                    result.add(UUID.fromString(rows.getString(1)));
                }
            }
            return List.copyOf(result);
        });
    }

    /**
     * Stores the player's selected channel. A new row gets local_enabled = 1; an existing row only
     * has its channel changed, so the local-chat flag is kept.
     */
    public CompletableFuture<Void> saveSelectedChannel(UUID playerId, ChatChannel channel) {
        return execute(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(upsertSql(
                    "INSERT INTO solrovia_player_settings (player_id, selected_channel, local_enabled)\n" +
                            "VALUES (?, ?, 1)\n" +
                            "ON CONFLICT (player_id) DO UPDATE SET selected_channel = excluded.selected_channel\n",
                    "INSERT INTO solrovia_player_settings (player_id, selected_channel, local_enabled)\n" +
                            "VALUES (?, ?, 1)\n" +
                            "ON DUPLICATE KEY UPDATE selected_channel = VALUES(selected_channel)\n"))) {
                statement.setString(1, playerId.toString());
                statement.setString(2, channel.name());
                statement.executeUpdate();
            }
        });
    }

    /**
     * The general settings live in a single row with settings_id fixed at 1, so every save
     * overwrites that row.
     */
    public CompletableFuture<Void> saveGeneralSettings(GeneralSettings settings) {
        return execute(connection -> {
            // The settings_id is a literal 1 in the VALUES list, so the first placeholder is
            // chat_enabled and the bind indexes below run from 1 to 8.
            try (PreparedStatement statement = connection.prepareStatement(upsertSql(
                    "INSERT INTO solrovia_general_settings\n" +
                            "(settings_id, chat_enabled, staff_only, slow_mode_millis, default_channel,\n" +
                            " maintenance_message, local_radius, operative_retention_days,\n" +
                            " in_memory_limit)\n" +
                            " VALUES (1, ?, ?, ?, ?, ?, ?, ?, ?)\n" +
                            "ON CONFLICT (settings_id) DO UPDATE SET\n" +
                            "  chat_enabled = excluded.chat_enabled,\n" +
                            "  staff_only = excluded.staff_only,\n" +
                            "  slow_mode_millis = excluded.slow_mode_millis,\n" +
                            "  default_channel = excluded.default_channel,\n" +
                            "  maintenance_message = excluded.maintenance_message,\n" +
                            "  local_radius = excluded.local_radius,\n" +
                            "  operative_retention_days = excluded.operative_retention_days,\n" +
                            "   in_memory_limit = excluded.in_memory_limit\n",
                    "INSERT INTO solrovia_general_settings\n" +
                            "(settings_id, chat_enabled, staff_only, slow_mode_millis, default_channel,\n" +
                            " maintenance_message, local_radius, operative_retention_days,\n" +
                            "  in_memory_limit)\n" +
                            " VALUES (1, ?, ?, ?, ?, ?, ?, ?, ?)\n" +
                            "ON DUPLICATE KEY UPDATE\n" +
                            "  chat_enabled = VALUES(chat_enabled), staff_only = VALUES(staff_only),\n" +
                            "  slow_mode_millis = VALUES(slow_mode_millis),\n" +
                            "  default_channel = VALUES(default_channel),\n" +
                            "  maintenance_message = VALUES(maintenance_message),\n" +
                            "  local_radius = VALUES(local_radius),\n" +
                            "   operative_retention_days = VALUES(operative_retention_days),\n" +
                            "   in_memory_limit = VALUES(in_memory_limit)\n"))) {
                statement.setInt(1, settings.chatEnabled() ? 1 : 0);
                statement.setInt(2, settings.staffOnly() ? 1 : 0);
                statement.setLong(3, settings.slowModeMillis());
                statement.setString(4, settings.defaultChannel().name());
                statement.setString(5, settings.maintenanceMessage());
                statement.setDouble(6, settings.localRadius());
                statement.setInt(7, settings.operativeRetentionDays());
                statement.setInt(8, settings.inMemoryMessageLimit());
                statement.executeUpdate();
            }
        });
    }

    /**
     * Returns empty until saveGeneralSettings has written row 1. An unrecognised default channel
     * name is read back as LOCAL.
     */
    public CompletableFuture<Optional<GeneralSettings>> loadGeneralSettings() {
        return query(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT * FROM solrovia_general_settings WHERE settings_id = 1");
                 ResultSet rows = statement.executeQuery()) {
                if (!rows.next()) {
                    return Optional.empty();
                }
                return Optional.of(new GeneralSettings(
                        rows.getInt("chat_enabled") != 0,
                        rows.getInt("staff_only") != 0,
                        rows.getLong("slow_mode_millis"),
                        enumValue(ChatChannel.class, rows.getString("default_channel"), ChatChannel.LOCAL),
                        rows.getString("maintenance_message"),
                        rows.getDouble("local_radius"),
                        rows.getInt("operative_retention_days"),
                        rows.getInt("in_memory_limit")
                ));
            }
        });
    }

    /**
     * Stores the local-chat flag. A new row uses LOCAL as the selected channel; an existing row
     * keeps its channel and only changes local_enabled. Together with saveSelectedChannel,
     * whichever call creates the row supplies the default for the other column.
     */
    public CompletableFuture<Void> saveLocalChatEnabled(UUID playerId, boolean enabled) {
        return execute(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(upsertSql(
                    "INSERT INTO solrovia_player_settings (player_id, selected_channel, local_enabled)\n" +
                            "VALUES (?, ?, ?)\n" +
                            "ON CONFLICT (player_id) DO UPDATE SET local_enabled = excluded.local_enabled\n",
                    "INSERT INTO solrovia_player_settings (player_id, selected_channel, local_enabled)\n" +
                            "VALUES (?, ?, ?)\n" +
                            "ON DUPLICATE KEY UPDATE local_enabled = VALUES(local_enabled)\n"))) {
                statement.setString(1, playerId.toString());
                statement.setString(2, ChatChannel.LOCAL.name());
                statement.setInt(3, enabled ? 1 : 0);
                statement.executeUpdate();
            }
        });
    }

    /**
     * Missing rows read as enabled, so players who have never changed the setting get local chat
     * turned on.
     */
    public CompletableFuture<Boolean> loadLocalChatEnabled(UUID playerId) {
        return query(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT local_enabled FROM solrovia_player_settings WHERE player_id = ?")) {
                statement.setString(1, playerId.toString());
                try (ResultSet rows = statement.executeQuery()) {
                    return rows.next() ? rows.getInt(1) != 0 : true;
                }
            }
        });
    }

    /**
     * Upserts a channel's policy into the v2 table, keyed by the channel enum name. All policy
     * columns are replaced on conflict.
     */
    public CompletableFuture<Void> saveChannelPolicy(ChatChannel channel, ChannelPolicy policy) {
        return execute(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(upsertSql(
                    "INSERT INTO solrovia_channel_policies_v2\n" +
                            "(channel_name, enabled, read_only, disabled_reason, cooldown_millis,\n" +
                            " maximum_length, links_allowed, duplicate_protection, anti_spam, bypass_roles)\n" +
                            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)\n" +
                            "ON CONFLICT (channel_name) DO UPDATE SET\n" +
                            "  enabled = excluded.enabled, read_only = excluded.read_only,\n" +
                            "  disabled_reason = excluded.disabled_reason,\n" +
                            "  cooldown_millis = excluded.cooldown_millis,\n" +
                            "  maximum_length = excluded.maximum_length,\n" +
                            "  links_allowed = excluded.links_allowed,\n" +
                            "  duplicate_protection = excluded.duplicate_protection,\n" +
                            "  anti_spam = excluded.anti_spam,\n" +
                            "  bypass_roles = excluded.bypass_roles\n",
                    "INSERT INTO solrovia_channel_policies_v2\n" +
                            "(channel_name, enabled, read_only, disabled_reason, cooldown_millis,\n" +
                            " maximum_length, links_allowed, duplicate_protection, anti_spam, bypass_roles)\n" +
                            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)\n" +
                            "ON DUPLICATE KEY UPDATE\n" +
                            "  enabled = VALUES(enabled), read_only = VALUES(read_only),\n" +
                            "  disabled_reason = VALUES(disabled_reason),\n" +
                            "  cooldown_millis = VALUES(cooldown_millis),\n" +
                            "  maximum_length = VALUES(maximum_length),\n" +
                            "  links_allowed = VALUES(links_allowed),\n" +
                            "  duplicate_protection = VALUES(duplicate_protection),\n" +
                            "  anti_spam = VALUES(anti_spam), bypass_roles = VALUES(bypass_roles)\n"))) {
                statement.setString(1, channel.name());
                statement.setInt(2, policy.enabled() ? 1 : 0);
                statement.setInt(3, policy.readOnly() ? 1 : 0);
                statement.setString(4, policy.disabledReason());
                statement.setLong(5, policy.cooldownMillis());
                statement.setInt(6, policy.maximumLength());
                statement.setInt(7, policy.linksAllowed() ? 1 : 0);
                statement.setInt(8, policy.duplicateProtection() ? 1 : 0);
                statement.setInt(9, policy.antiSpam() ? 1 : 0);
                statement.setString(10, policy.bypassRoles());
                statement.executeUpdate();
            }
        });
    }

    /**
     * Returns a map with an entry only for channels that have a stored row; callers must supply
     * defaults for the rest.
     */
    public CompletableFuture<Map<ChatChannel, ChannelPolicy>> loadChannelPolicies() {
        return query(connection -> {
            Map<ChatChannel, ChannelPolicy> result = new EnumMap<>(ChatChannel.class);
            try (Statement statement = connection.createStatement();
                 ResultSet rows = statement.executeQuery("SELECT * FROM solrovia_channel_policies_v2")) {
                while (rows.next()) {
                    // A stored name that is no longer a ChatChannel constant yields null here, and
                    // that row is skipped.
                    ChatChannel channel = enumValue(ChatChannel.class, rows.getString("channel_name"), null);
                    if (channel == null) {
                        continue;
                    }
                    result.put(channel, new ChannelPolicy(
                            rows.getInt("enabled") != 0,
                            rows.getInt("read_only") != 0,
                            rows.getString("disabled_reason"),
                            rows.getLong("cooldown_millis"),
                            rows.getInt("maximum_length"),
                            rows.getInt("links_allowed") != 0,
                            rows.getInt("duplicate_protection") != 0,
                            rows.getInt("anti_spam") != 0,
                            rows.getString("bypass_roles")
                    ));
                }
            }
            return result;
        });
    }

    /**
     * Empty when the player has no settings row. A stored name that is not a ChatChannel constant
     * is read back as LOCAL instead of empty.
     */
    public CompletableFuture<Optional<ChatChannel>> loadSelectedChannel(UUID playerId) {
        return query(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT selected_channel FROM solrovia_player_settings WHERE player_id = ?")) {
                statement.setString(1, playerId.toString());
                try (ResultSet rows = statement.executeQuery()) {
                    return rows.next()
                            ? Optional.of(enumValue(ChatChannel.class, rows.getString("selected_channel"), ChatChannel.LOCAL))
                            : Optional.empty();
                }
            }
        });
    }

    /**
     * Writes a message and its recipient rows in one transaction, so the archive never holds a
     * message without its delivery rows or the reverse.
     */
    public CompletableFuture<Void> saveMessage(ChatMessage message, List<RecipientLog> recipients) {
        return execute(connection -> {
            // The previous auto-commit mode is saved here and restored in the finally block, so
            // later tasks on the shared connection see it unchanged.
            boolean previousAutoCommit = connection.getAutoCommit();
            connection.setAutoCommit(false);
            try {
                try (PreparedStatement statement = connection.prepareStatement(
                        "INSERT INTO solrovia_messages\n" +
                                "(id, channel, player_id, player_name, role_name, sent_at, message_text,\n" +
                                " dimension_name, position_x, position_y, position_z, local_radius,\n" +
                                " clan_id, clan_name, clan_tag, clan_role, delivery_state, deleted)\n" +
                                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0)\n")) {
                    statement.setString(1, message.id().toString());
                    statement.setString(2, message.channel().name());
                    statement.setString(3, message.senderId().toString());
                    statement.setString(4, message.senderName());
                    statement.setString(5, SenderPresentation.role(message.senderRole()));
                    statement.setLong(6, message.sentAtEpochMillis());
                    statement.setString(7, message.text());
                    statement.setString(8, message.dimension());
                    statement.setDouble(9, message.x());
                    statement.setDouble(10, message.y());
                    statement.setDouble(11, message.z());
                    statement.setDouble(12, message.localRadius());
                    statement.setString(13, message.clanId());
                    statement.setString(14, message.clanName());
                    statement.setString(15, message.clanTag());
                    statement.setString(16, message.clanRole());
                    // The delivery state is DELIVERED if any recipient received the message,
                    // otherwise NO_RECIPIENTS, which also covers an empty recipient list.
                    statement.setString(17, recipients.stream().anyMatch(RecipientLog::delivered)
                            ? "DELIVERED" : "NO_RECIPIENTS");
                    statement.executeUpdate();
                }
                // The recipient inserts are batched, and all of them share the message id; with no
                // recipients the batch is empty and writes nothing.
                try (PreparedStatement statement = connection.prepareStatement(
                        "INSERT INTO solrovia_message_recipients\n" +
                                "(message_id, player_id, player_name, delivered, distance_value, failure_reason)\n" +
                                "VALUES (?, ?, ?, ?, ?, ?)\n")) {
                    for (RecipientLog recipient : recipients) {
                        statement.setString(1, message.id().toString());
                        statement.setString(2, recipient.playerId().toString());
                        statement.setString(3, recipient.playerName());
                        statement.setInt(4, recipient.delivered() ? 1 : 0);
                        // A missing distance is stored as SQL NULL, so queryMessageDetails can
                        // leave it out instead of showing zero.
                        if (recipient.distance() == null) {
                            statement.setNull(5, Types.DOUBLE);
                        } else {
                            statement.setDouble(5, recipient.distance());
                        }
                        statement.setString(6, recipient.reason());
                        statement.addBatch();
                    }
                    statement.executeBatch();
                }
                connection.commit();
            } catch (SQLException exception) {
                // On an SQL error, both inserts are undone before the exception is rethrown;
                // execute then wraps and logs it.
                connection.rollback();
                throw exception;
            } finally {
                connection.setAutoCommit(previousAutoCommit);
            }
        });
    }

    /**
     * Inserts a warning on first save. Later saves with the same id change only removed_at and
     * removed_by, so reason, dates and comment stay as first written.
     */
    public CompletableFuture<Void> saveWarning(WarningEntry warning) {
        return execute(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(upsertSql(
                    "INSERT INTO solrovia_warnings\n" +
                            "(id, player_id, administrator_id, reason, created_at, expires_at, comment,\n" +
                            " related_message_id, removed_at, removed_by)\n" +
                            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)\n" +
                            "ON CONFLICT (id) DO UPDATE SET removed_at = excluded.removed_at,\n" +
                            "                               removed_by = excluded.removed_by\n",
                    "INSERT INTO solrovia_warnings\n" +
                            "(id, player_id, administrator_id, reason, created_at, expires_at, comment,\n" +
                            " related_message_id, removed_at, removed_by)\n" +
                            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)\n" +
                            "ON DUPLICATE KEY UPDATE removed_at = VALUES(removed_at), removed_by = VALUES(removed_by)\n"))) {
                bindWarning(statement, warning);
                statement.executeUpdate();
            }
        });
    }

    /**
     * Inserts a mute on first save. Later saves with the same id change only revoked_at and
     * revoked_by; scope, expiry and reason stay as first written.
     */
    public CompletableFuture<Void> saveMute(MuteEntry mute) {
        return execute(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(upsertSql(
                    "INSERT INTO solrovia_mutes\n" +
                            "(id, player_id, scope_name, created_at, expires_at, reason,\n" +
                            " administrator_id, internal_comment, related_message_id, revoked_at, revoked_by)\n" +
                            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)\n" +
                            "ON CONFLICT (id) DO UPDATE SET revoked_at = excluded.revoked_at,\n" +
                            "                               revoked_by = excluded.revoked_by\n",
                    "INSERT INTO solrovia_mutes\n" +
                            "(id, player_id, scope_name, created_at, expires_at, reason,\n" +
                            " administrator_id, internal_comment, related_message_id, revoked_at, revoked_by)\n" +
                            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)\n" +
                            "ON DUPLICATE KEY UPDATE revoked_at = VALUES(revoked_at), revoked_by = VALUES(revoked_by)\n"))) {
                bindMute(statement, mute);
                statement.executeUpdate();
            }
        });
    }

    /**
     * Attaches a warning and/or mute id to an archived message. COALESCE keeps the current column
     * when the argument is null, so passing only a muteId leaves any existing warning_id
     * untouched.
     */
    public CompletableFuture<Void> linkPunishment(UUID messageId, UUID warningId, UUID muteId) {
        return execute(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(
                    "UPDATE solrovia_messages SET warning_id = COALESCE(?, warning_id),\n" +
                            "  mute_id = COALESCE(?, mute_id) WHERE id = ?\n")) {
                statement.setString(1, uuid(warningId));
                statement.setString(2, uuid(muteId));
                statement.setString(3, messageId.toString());
                statement.executeUpdate();
            }
        });
    }

    /**
     * Loads every warning, active or removed. Malformed UUIDs in required columns fail the future;
     * removed_at stays null when the column is SQL NULL.
     */
    public CompletableFuture<List<WarningEntry>> loadWarnings() {
        return query(connection -> {
            List<WarningEntry> result = new ArrayList<>();
            try (Statement statement = connection.createStatement();
                 ResultSet rows = statement.executeQuery("SELECT * FROM solrovia_warnings")) {
                while (rows.next()) {
                    result.add(new WarningEntry(
                            UUID.fromString(rows.getString("id")),
                            UUID.fromString(rows.getString("player_id")),
                            UUID.fromString(rows.getString("administrator_id")),
                            rows.getString("reason"),
                            rows.getLong("created_at"),
                            rows.getLong("expires_at"),
                            rows.getString("comment"),
                            nullableUuid(rows.getString("related_message_id")),
                            nullableLong(rows, "removed_at"),
                            nullableUuid(rows.getString("removed_by"))
                    ));
                }
            }
            return result;
        });
    }

    /**
     * Loads every mute. A scope name that no longer matches MuteScope falls back to ALL;
     * revocation fields are null when the column is SQL NULL.
     */
    public CompletableFuture<List<MuteEntry>> loadMutes() {
        return query(connection -> {
            List<MuteEntry> result = new ArrayList<>();
            try (Statement statement = connection.createStatement();
                 ResultSet rows = statement.executeQuery("SELECT * FROM solrovia_mutes")) {
                while (rows.next()) {
                    result.add(new MuteEntry(
                            UUID.fromString(rows.getString("id")),
                            UUID.fromString(rows.getString("player_id")),
                            enumValue(MuteScope.class, rows.getString("scope_name"), MuteScope.ALL),
                            rows.getLong("created_at"),
                            rows.getLong("expires_at"),
                            rows.getString("reason"),
                            UUID.fromString(rows.getString("administrator_id")),
                            rows.getString("internal_comment"),
                            nullableUuid(rows.getString("related_message_id")),
                            nullableLong(rows, "revoked_at"),
                            nullableUuid(rows.getString("revoked_by"))
                    ));
                }
            }
            return result;
        });
    }

    /**
     * Appends one audit row with all 17 columns bound in declaration order; a null actor id is
     * stored as SQL NULL.
     */
    public CompletableFuture<Void> saveAudit(AuditEntry entry) {
        return execute(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(
                    "INSERT INTO solrovia_audit\n" +
                            "(id, created_at, category_name, actor_id, actor_name, role_name,\n" +
                            " target_type, target_id, target_name, action_name, reason, duration_value,\n" +
                            " old_value, new_value, details_text, result_name, source_name)\n" +
                            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)\n")) {
                statement.setString(1, entry.id().toString());
                statement.setLong(2, entry.createdAt());
                statement.setString(3, entry.category());
                statement.setString(4, uuid(entry.actorId()));
                statement.setString(5, entry.actorName());
                statement.setString(6, entry.displayedRole());
                statement.setString(7, entry.targetType());
                statement.setString(8, entry.targetId());
                statement.setString(9, entry.targetName());
                statement.setString(10, entry.action());
                statement.setString(11, entry.reason());
                statement.setString(12, entry.duration());
                statement.setString(13, entry.oldValue());
                statement.setString(14, entry.newValue());
                statement.setString(15, entry.details());
                statement.setString(16, entry.result());
                statement.setString(17, entry.source());
                statement.executeUpdate();
            }
        });
    }

    /**
     * Returns the newest archived messages, newest first. The limit is clamped to 1..100000, so 0
     * asks for one row and 500000 for 100000.
     */
    public CompletableFuture<List<ArchiveRow>> loadArchiveRows(int limit) {
        int safeLimit = Math.max(1, Math.min(limit, 100000));
        return query(connection -> {
            List<ArchiveRow> result = new ArrayList<>();
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT id, channel, player_id, player_name, role_name, sent_at, message_text,\n" +
                            "       dimension_name, position_x, position_y, position_z,\n" +
                            "       clan_id, clan_name, clan_tag, deleted, deletion_reason\n" +
                            "FROM solrovia_messages ORDER BY sent_at DESC LIMIT ?\n")) {
                statement.setInt(1, safeLimit);
                try (ResultSet rows = statement.executeQuery()) {
                    while (rows.next()) {
                        result.add(new ArchiveRow(
                                rows.getString("id"), rows.getString("channel"), rows.getString("player_id"),
                                rows.getString("player_name"), rows.getString("role_name"), rows.getLong("sent_at"),
                                rows.getString("message_text"), rows.getString("dimension_name"),
                                rows.getDouble("position_x"), rows.getDouble("position_y"), rows.getDouble("position_z"),
                                rows.getString("clan_id"), rows.getString("clan_name"), rows.getString("clan_tag"),
                                rows.getInt("deleted") != 0, rows.getString("deletion_reason")
                        ));
                    }
                }
            }
            return result;
        });
    }

    /**
     * Shortcut that wraps a channel and search text in a MessageQuery and takes the page without a
     * row cap.
     */
    public CompletableFuture<MessagePage> queryMessages(String channel, int page, int pageSize, String search) {
        return queryMessages(MessageQuery.simple(channel, search), page, pageSize);
    }

    /**
     * Passes Integer.MAX_VALUE as the row cap, so the reported total is the full match count.
     */
    public CompletableFuture<MessagePage> queryMessages(MessageQuery filter, int page, int pageSize) {
        return queryMessages(filter, page, pageSize, Integer.MAX_VALUE);
    }

    /**
     * Collects every matching row by fetching pages of 100000 one after another. The first page
     * reports the total, and the rest are chained so each runs only after the previous one has
     * added its rows.
     */
    public CompletableFuture<List<ArchiveRow>> queryAllMessages(MessageQuery filter) {
        return queryMessages(filter, 0, 100_000).thenCompose(first -> {
            List<ArchiveRow> rows = new ArrayList<>(first.rows());
            // Ceiling division of the total by the page size. For example, 250000 matches give 3
            // pages: page 0 is already loaded, and pages 1 and 2 are chained.
            int pages = (first.totalRows() + 100_000 - 1) / 100_000;
            CompletableFuture<Void> rest = CompletableFuture.completedFuture(null);
            for (int page = 1; page < pages; page++) {
                // The loop variable is copied into a local because the lambda can only capture
                // effectively final values.
                int requestedPage = page;
                rest = rest.thenCompose(ignored -> queryMessages(filter, requestedPage, 100_000)
                        .thenAccept(next -> rows.addAll(next.rows())));
            }
            // The returned list is an unmodifiable copy made after the last page has been added.
            return rest.thenApply(ignored -> List.copyOf(rows));
        });
    }

    /**
     * Builds a filtered, paged message query. Every filter adds a SQL fragment and its parameters
     * in the same order, and the same list then binds both the count and the page query. Results
     * are ordered newest first.
     */
    public CompletableFuture<MessagePage> queryMessages(MessageQuery filter, int page, int pageSize, int maximumRows) {
        int safePage = Math.max(0, page);
        // Page size is clamped to 10..100000 and the row cap to at least 1; a request for 5 rows
        // per page gets 10.
        int safeSize = Math.max(10, Math.min(pageSize, 100_000));
        int safeMaximumRows = Math.max(1, maximumRows);
        return query(connection -> {
            // Starting with an always-true condition lets each filter append " AND ..." without
            // tracking whether it is the first.
            StringBuilder where = new StringBuilder(" WHERE 1=1");
            List<Object> parameters = new ArrayList<>();
            if (!filter.channel().isBlank()) {
                where.append(" AND channel = ?");
                parameters.add(filter.channel());
            }
            // Each name or id in the players list matches either a case-insensitive substring of
            // player_name or an exact player_id, and entries are OR'ed together. Every entry adds
            // two parameters: the LIKE pattern and the lowercased value used for the id
            // comparison.
            if (!filter.players().isEmpty()) {
                where.append(" AND (");
                for (int index = 0; index < filter.players().size(); index++) {
                    if (index > 0) {
                        where.append(" OR ");
                    }
                    where.append("LOWER(player_name) LIKE ? OR player_id = ?");
                    // The lowercased value is also compared against player_id; UUID.toString
                    // produces lowercase hex, so a stored id typed in uppercase still matches.
                    String player = filter.players().get(index).toLowerCase(Locale.ROOT);
                    parameters.add("%" + player + "%");
                    parameters.add(player);
                }
                where.append(')');
            }
            // A time bound of zero or less means no bound on that side; set bounds are inclusive
            // at both ends.
            if (filter.fromEpochMillis() > 0) {
                where.append(" AND sent_at >= ?");
                parameters.add(filter.fromEpochMillis());
            }
            if (filter.toEpochMillis() > 0) {
                where.append(" AND sent_at <= ?");
                parameters.add(filter.toEpochMillis());
            }
            // A clan filter matches a clan-name substring, an exact lowercased tag, or the clan id
            // as typed, so it adds three parameters.
            if (!filter.clan().isBlank()) {
                where.append(" AND (LOWER(clan_name) LIKE ? OR LOWER(clan_tag) = ? OR clan_id = ?)");
                String clan = filter.clan().toLowerCase(Locale.ROOT);
                parameters.add("%" + clan + "%");
                parameters.add(clan);
                parameters.add(filter.clan());
            }
            if (!filter.role().isBlank()) {
                where.append(" AND LOWER(role_name) = ?");
                parameters.add(filter.role().toLowerCase(Locale.ROOT));
            }
            // A null deleted filter ignores deletion state; true or false is bound as 1 or 0.
            if (filter.deleted() != null) {
                where.append(" AND deleted = ?");
                parameters.add(filter.deleted() ? 1 : 0);
            }
            if (filter.punishedOnly()) {
                where.append(" AND (warning_id IS NOT NULL OR mute_id IS NOT NULL)");
            }
            // Exact mode compares the whole lowercased text for equality; otherwise the term is a
            // substring match against both the message text and the sender name, which adds two
            // parameters.
            if (!filter.text().isBlank()) {
                String search = filter.text().toLowerCase(Locale.ROOT);
                if (filter.exactText()) {
                    where.append(" AND LOWER(message_text) = ?");
                    parameters.add(search);
                } else {
                    where.append(" AND (LOWER(message_text) LIKE ? OR LOWER(player_name) LIKE ?)");
                    parameters.add("%" + search + "%");
                    parameters.add("%" + search + "%");
                }
            }
            if (!filter.messageId().isBlank()) {
                where.append(" AND id = ?");
                parameters.add(filter.messageId());
            }
            // The total comes from a separate COUNT using the same WHERE text and parameters.
            int total;
            try (PreparedStatement count = connection.prepareStatement(
                    "SELECT COUNT(*) FROM solrovia_messages" + where)) {
                bindObjects(count, parameters);
                try (ResultSet rows = count.executeQuery()) {
                    // The reported total is capped at the row cap. For example, 500 matches with a
                    // cap of 100 report a total of 100.
                    total = rows.next() ? Math.min(rows.getInt(1), safeMaximumRows) : 0;
                }
            }
            List<ArchiveRow> messages = new ArrayList<>();
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT id, channel, player_id, player_name, role_name, sent_at, message_text,\n" +
                            "       dimension_name, position_x, position_y, position_z,\n" +
                            "       clan_id, clan_name, clan_tag, deleted, deletion_reason\n" +
                            "FROM solrovia_messages\n" + where + " ORDER BY sent_at DESC LIMIT ? OFFSET ?")) {
                // bindObjects returns the next free parameter index, where LIMIT and OFFSET are
                // bound; with three filter parameters they go to positions 4 and 5.
                int index = bindObjects(statement, parameters);
                statement.setInt(index++, safeSize);
                statement.setInt(index, safePage * safeSize);
                try (ResultSet rows = statement.executeQuery()) {
                    while (rows.next()) {
                        messages.add(archiveRow(rows));
                    }
                }
            }
            return new MessagePage(safePage, total, List.copyOf(messages));
        });
    }

    /**
     * Counts messages in one channel, optionally from a start time. A null channel is bound as an
     * empty string, so only rows with that exact channel value are counted.
     */
    public CompletableFuture<Integer> countMessages(String channel, long fromEpochMillis) {
        return query(connection -> {
            String sql = "SELECT COUNT(*) FROM solrovia_messages WHERE channel = ?" +
                    (fromEpochMillis > 0 ? " AND sent_at >= ?" : "");
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                statement.setString(1, channel == null ? "" : channel);
                if (fromEpochMillis > 0) {
                    statement.setLong(2, fromEpochMillis);
                }
                try (ResultSet rows = statement.executeQuery()) {
                    if (!rows.next()) return 0;
                    // The count is read as a long and capped at Integer.MAX_VALUE before narrowing
                    // to int.
                    return (int) Math.min(rows.getLong(1), Integer.MAX_VALUE);
                }
            }
        });
    }

    /**
     * Marks a message deleted and returns its archive row together with the ids of players it was
     * delivered to, all in one transaction. It goes through query so the caller receives the
     * result and any error.
     */
    public CompletableFuture<Optional<DeletedMessage>> deleteMessage(UUID messageId, UUID administratorId, String reason) {
        return query(connection -> {
            boolean previousAutoCommit = connection.getAutoCommit();
            connection.setAutoCommit(false);
            try {
                // The deleted = 0 condition makes the update happen at most once; a second call
                // for the same message, or a call for an unknown id, updates nothing and returns
                // empty.
                try (PreparedStatement update = connection.prepareStatement(
                        "UPDATE solrovia_messages SET deleted = 1, deletion_reason = ?,\n" +
                                "  deleted_at = ?, deleted_by = ? WHERE id = ? AND deleted = 0\n")) {
                    update.setString(1, reason);
                    update.setLong(2, System.currentTimeMillis());
                    update.setString(3, administratorId.toString());
                    update.setString(4, messageId.toString());
                    // Nothing was changed, so the rollback only closes the open transaction before
                    // returning empty.
                    if (update.executeUpdate() == 0) {
                        connection.rollback();
                        return Optional.empty();
                    }
                }
                ArchiveRow row;
                try (PreparedStatement select = connection.prepareStatement(
                        "SELECT id, channel, player_id, player_name, role_name, sent_at, message_text,\n" +
                                "       dimension_name, position_x, position_y, position_z,\n" +
                                "       clan_id, clan_name, clan_tag, deleted, deletion_reason\n" +
                                "FROM solrovia_messages WHERE id = ?\n")) {
                    select.setString(1, messageId.toString());
                    try (ResultSet rows = select.executeQuery()) {
                        if (!rows.next()) {
                            connection.rollback();
                            return Optional.empty();
                        }
                        row = archiveRow(rows);
                    }
                }
                // Only recipients with delivered = 1 are returned; rows logged as undelivered are
                // left out.
                List<UUID> recipients = new ArrayList<>();
                try (PreparedStatement select = connection.prepareStatement(
                        "SELECT player_id FROM solrovia_message_recipients\n" +
                                "WHERE message_id = ? AND delivered = 1\n")) {
                    select.setString(1, messageId.toString());
                    try (ResultSet rows = select.executeQuery()) {
                        while (rows.next()) {
                            recipients.add(UUID.fromString(rows.getString(1)));
                        }
                    }
                }
                // Commit happens only after both reads succeed; the finally block then restores
                // the previous auto-commit mode.
                connection.commit();
                return Optional.of(new DeletedMessage(row, List.copyOf(recipients)));
            } catch (SQLException exception) {
                connection.rollback();
                throw exception;
            } finally {
                connection.setAutoCommit(previousAutoCommit);
            }
        });
    }

    /**
     * Builds a multi-line, human-readable report for one message followed by its recipient list.
     * It returns empty when the message id is not found, and then the recipient query is never
     * run.
     */
    public CompletableFuture<Optional<String>> queryMessageDetails(UUID messageId) {
        return query(connection -> {
            StringBuilder details = new StringBuilder();
            // SELECT * is used because the report needs columns that archiveRow does not read,
            // such as delivery_state, local_radius, deleted_by and the punishment links.
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT * FROM solrovia_messages WHERE id = ?\n")) {
                statement.setString(1, messageId.toString());
                try (ResultSet rows = statement.executeQuery()) {
                    if (!rows.next()) {
                        return Optional.empty();
                    }
                    // Labels are fixed text. The send time is printed as raw epoch milliseconds,
                    // coordinates and radius are rounded to whole blocks, and a missing dimension
                    // prints as an empty string.
                    details.append("ID: ").append(rows.getString("id"))
                            .append("\nКанал: ").append(rows.getString("channel"))
                            .append("\nИгрок: ").append(rows.getString("player_name"))
                            .append("\nUUID: ").append(rows.getString("player_id"))
                            .append("\nРоль: ").append(rows.getString("role_name"))
                            .append("\nВремя: ").append(rows.getLong("sent_at"))
                            .append("\nСообщение: ").append(rows.getString("message_text"))
                            .append("\nМир: ").append(safe(rows.getString("dimension_name")))
                            .append("\nКоординаты: ").append(roundBlock(rows.getDouble("position_x")))
                            .append(", ").append(roundBlock(rows.getDouble("position_y")))
                            .append(", ").append(roundBlock(rows.getDouble("position_z")))
                            .append("\nРадиус: ").append(roundBlock(rows.getDouble("local_radius")))
                            .append("\nКлан: ").append(clanSummary(rows))
                            .append("\nСтатус: ").append(rows.getString("delivery_state"))
                            .append("\nУдалено: ").append(rows.getInt("deleted") != 0 ? "да" : "нет");
                    // These four lines appear only when the column has non-blank content, so
                    // undeleted and unpunished messages get a shorter report.
                    appendOptionalDetail(details, "Причина удаления", rows.getString("deletion_reason"));
                    appendOptionalDetail(details, "Кто удалил", rows.getString("deleted_by"));
                    appendOptionalDetail(details, "Предупреждение", rows.getString("warning_id"));
                    appendOptionalDetail(details, "Мут", rows.getString("mute_id"));
                }
            }
            // The recipient header is appended even when no recipient rows exist, leaving it with
            // no entries below.
            details.append("\n\nПолучатели:");
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT player_name, player_id, delivered, distance_value, failure_reason\n" +
                            "FROM solrovia_message_recipients WHERE message_id = ?\n" +
                            "ORDER BY delivered DESC, player_name\n")) {
                statement.setString(1, messageId.toString());
                try (ResultSet rows = statement.executeQuery()) {
                    while (rows.next()) {
                        details.append("\n• ").append(rows.getString("player_name"))
                                .append(" — ")
                                .append(rows.getInt("delivered") != 0 ? "получил" : "не получил");
                        // getDouble returns 0 for SQL NULL, so wasNull is checked to leave out
                        // distances that were never recorded.
                        double distance = rows.getDouble("distance_value");
                        if (!rows.wasNull()) {
                            details.append(", расстояние ").append(roundBlock(distance));
                        }
                        String reason = rows.getString("failure_reason");
                        if (reason != null && !reason.isBlank()) {
                            details.append(", причина ").append(reason);
                        }
                    }
                }
            }
            return Optional.of(details.toString());
        });
    }

    /**
     * Returns the archive row for one message id, or empty when no row matches.
     */
    public CompletableFuture<Optional<ArchiveRow>> queryMessage(UUID messageId) {
        return query(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT id, channel, player_id, player_name, role_name, sent_at, message_text,\n" +
                            "       dimension_name, position_x, position_y, position_z,\n" +
                            "       clan_id, clan_name, clan_tag, deleted, deletion_reason\n" +
                            "FROM solrovia_messages WHERE id = ?\n")) {
                statement.setString(1, messageId.toString());
                try (ResultSet rows = statement.executeQuery()) {
                    return rows.next() ? Optional.of(archiveRow(rows)) : Optional.empty();
                }
            }
        });
    }

    /**
     * Adds a labelled line only when the value, with null treated as empty, has non-blank content.
     */
    private static void appendOptionalDetail(StringBuilder details, String label, String raw) {
        String value = safe(raw);
        if (!value.isBlank()) {
            details.append('\n').append(label).append(": ").append(value);
        }
    }

    /**
     * Formats the clan columns as name, bracketed tag and id. If all three are blank it returns a
     * fixed placeholder; a blank name with a tag or id uses a different fixed placeholder in place
     * of the name. For example, no name, tag ABC and id 7 give that placeholder followed by "
     * [ABC] ID=7".
     */
    private static String clanSummary(ResultSet rows) throws SQLException {
        String name = safe(rows.getString("clan_name"));
        String tag = safe(rows.getString("clan_tag"));
        String id = safe(rows.getString("clan_id"));
        if (name.isBlank() && tag.isBlank() && id.isBlank()) {
            return "нет";
        }
        StringBuilder value = new StringBuilder(name.isBlank() ? "без названия" : name);
        if (!tag.isBlank()) {
            value.append(" [").append(tag).append(']');
        }
        if (!id.isBlank()) {
            value.append(" ID=").append(id);
        }
        return value.toString();
    }

    /**
     * Math.round rounds half up, so 12.5 becomes 13 and -0.5 becomes 0.
     */
    private static String roundBlock(double value) {
        return Long.toString(Math.round(value));
    }

    /**
     * Unfiltered audit page: no date range, every category and every actor.
     */
    public CompletableFuture<AuditPage> queryAudit(int page, int pageSize, String search) {
        return queryAudit(page, pageSize, search, 0L, 0L, "ALL", "");
    }

    /**
     * Returns one audit page, newest first. Entries with the OPEN_ADMIN_PANEL action are always
     * left out. Search, date range, category and actor filters are added only when set.
     */
    public CompletableFuture<AuditPage> queryAudit(
            int page,
            int pageSize,
            String search,
            long dateFrom,
            long dateTo,
            String category,
            String actorFilter
    ) {
        int safePage = Math.max(0, page);
        // Page size snaps to 15, 30 or 50 instead of taking any value; see normalizeAuditPageSize.
        int safeSize = normalizeAuditPageSize(pageSize);
        String safeSearch = search == null ? "" : search.trim().toLowerCase(Locale.ROOT);
        // Category is uppercased to match the stored names; null or ALL means no category filter.
        String safeCategory = category == null ? "ALL" : category.trim().toUpperCase(Locale.ROOT);
        String safeActor = actorFilter == null ? "" : actorFilter.trim().toLowerCase(Locale.ROOT);

        return query(connection -> {
            List<Object> parameters = new ArrayList<>();
            List<String> conditions = new ArrayList<>();
            // This condition is always present, so the WHERE clause below is never empty.
            conditions.add("action_name <> 'OPEN_ADMIN_PANEL'");
            if (!safeSearch.isBlank()) {
                // One search term is matched as a lowercase substring against five columns, so the
                // same pattern is added five times to line up with the five placeholders.
                conditions.add("(LOWER(actor_name) LIKE ? OR LOWER(action_name) LIKE ? OR LOWER(target_name) LIKE ? OR LOWER(reason) LIKE ? OR LOWER(details_text) LIKE ?)");
                String pattern = "%" + safeSearch + "%";
                for (int index = 0; index < 5; index++) {
                    parameters.add(pattern);
                }
            }
            if (dateFrom > 0L) {
                conditions.add("created_at >= ?");
                parameters.add(dateFrom);
            }
            if (dateTo > 0L) {
                // The upper date bound is exclusive, unlike the inclusive bounds in queryMessages.
                conditions.add("created_at < ?");
                parameters.add(dateTo);
            }
            if (!safeCategory.isBlank() && !safeCategory.equals("ALL")) {
                conditions.add("category_name = ?");
                parameters.add(safeCategory);
            }
            // The actor filter matches a name substring or the exact lowercased actor id; the
            // literal all is treated as no filter.
            if (!safeActor.isBlank() && !safeActor.equals("ALL")) {
                conditions.add("(LOWER(actor_name) LIKE ? OR LOWER(actor_id) = ?)");
                parameters.add("%" + safeActor + "%");
                parameters.add(safeActor);
            }

            String where = conditions.isEmpty() ? "" : " WHERE " + String.join(" AND ", conditions);
            int total;
            try (PreparedStatement count = connection.prepareStatement("SELECT COUNT(*) FROM solrovia_audit" + where)) {
                bindAuditParameters(count, parameters);
                try (ResultSet rows = count.executeQuery()) {
                    total = rows.next() ? rows.getInt(1) : 0;
                }
            }

            List<AuditEntry> result = new ArrayList<>();
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT id, created_at, category_name, actor_id, actor_name, role_name,\n" +
                            "       target_type, target_id, target_name, action_name, reason,\n" +
                            "       duration_value, old_value, new_value, details_text, result_name, source_name\n" +
                            "FROM solrovia_audit\n" + where + " ORDER BY created_at DESC, id DESC LIMIT ? OFFSET ?")) {
                bindAuditParameters(statement, parameters);
                // LIMIT and OFFSET follow the filter parameters; with six filter parameters they
                // bind at positions 7 and 8.
                int index = parameters.size() + 1;
                statement.setInt(index++, safeSize);
                statement.setInt(index, safePage * safeSize);
                try (ResultSet rows = statement.executeQuery()) {
                    while (rows.next()) {
                        result.add(new AuditEntry(
                                UUID.fromString(rows.getString("id")),
                                rows.getLong("created_at"),
                                rows.getString("category_name"),
                                nullableUuid(rows.getString("actor_id")),
                                rows.getString("actor_name"),
                                rows.getString("role_name"),
                                rows.getString("target_type"),
                                rows.getString("target_id"),
                                rows.getString("target_name"),
                                rows.getString("action_name"),
                                rows.getString("reason"),
                                rows.getString("duration_value"),
                                rows.getString("old_value"),
                                rows.getString("new_value"),
                                rows.getString("details_text"),
                                rows.getString("result_name"),
                                rows.getString("source_name")
                        ));
                    }
                }
            }
            return new AuditPage(safePage, total, List.copyOf(result));
        });
    }

    /**
     * Snaps any size up to the next allowed step: 0 or 10 give 15, 20 gives 30, and anything above
     * 30 gives 50.
     */
    private static int normalizeAuditPageSize(int pageSize) {
        if (pageSize <= 15) return 15;
        if (pageSize <= 30) return 30;
        return 50;
    }

    /**
     * Long values (the date bounds) are bound as numbers and everything else as text, at positions
     * starting from 1.
     */
    private static void bindAuditParameters(PreparedStatement statement, List<Object> parameters) throws SQLException {
        for (int index = 0; index < parameters.size(); index++) {
            Object parameter = parameters.get(index);
            if (parameter instanceof Long value) {
                statement.setLong(index + 1, value);
            } else {
                statement.setString(index + 1, String.valueOf(parameter));
            }
        }
    }

    /**
     * Shuts the database down: waits for startup to settle, then checkpoints and closes the
     * connection on the executor thread, and finally clears the data directory so no reconnect
     * happens.
     */
    @Override
    public void close() {
        try {
            // Waiting first keeps close from running before the open has assigned the connection.
            // A failed startup surfaces from join as a runtime exception, which is logged so
            // closing still continues.
            ready.join();
        } catch (RuntimeException exception) {
            SolroviaChat.LOGGER.error("Failed while waiting for Solrovia Chat database initialization", exception);
        }
        // Submitting the close to the single-threaded executor queues it behind every task already
        // submitted, so pending writes finish before the connection closes; join blocks until it
        // is done.
        CompletableFuture.runAsync(() -> {
            try {
                Connection active = connection;
                if (active != null && !active.isClosed() && "SQLITE".equals(databaseType)) {
                    try (Statement statement = active.createStatement()) {
                        // For SQLite in WAL mode, a TRUNCATE checkpoint copies the write-ahead log
                        // into the main database file and empties the log.
                        statement.execute("PRAGMA wal_checkpoint(TRUNCATE)");
                    }
                }
                // The field is cleared before closing, so a task that reads it afterwards finds
                // null instead of a closed connection.
                connection = null;
                if (active != null) {
                    active.close();
                }
            } catch (SQLException exception) {
                SolroviaChat.LOGGER.error("Failed to close Solrovia Chat database", exception);
            }
        }, executor).join();
        // With no data directory, requiredConnection refuses to reconnect after close.
        activeDataDirectory = null;
    }

    /**
     * Opens the connection from server config and brings the schema up to date. It is used both by
     * start and by requiredConnection on reconnect, so every step here must tolerate an existing
     * database.
     */
    private void openAndMigrate(Path dataDirectory) {
        try {
            Files.createDirectories(dataDirectory);
            String type = ServerConfig.DATABASE_TYPE.get();
            this.databaseType = type;
            String url = ServerConfig.JDBC_URL.get();
            // A blank JDBC URL is only accepted for SQLITE, which then uses a maralyschat.db file
            // in the data directory; any other type without a URL fails startup.
            if (url.isBlank()) {
                if (!type.equals("SQLITE")) {
                    throw new IllegalStateException("jdbcUrl is required for " + type);
                }
                url = "jdbc:sqlite:" + dataDirectory.resolve("maralyschat.db").toAbsolutePath();
            }
            // Drivers are loaded by class name before DriverManager is asked for a connection.
            loadDriver(type);
            String username = ServerConfig.DATABASE_USERNAME.get();
            // A blank username means the URL alone is used, with no credentials passed.
            this.connection = username.isBlank()
                    ? DriverManager.getConnection(url)
                    : DriverManager.getConnection(url, username, ServerConfig.DATABASE_PASSWORD.get());
            try (Statement statement = connection.createStatement()) {
                if (type.equals("SQLITE")) {
                    // SQLite's own LOWER folds ASCII letters only; this one folds every letter, so
                    // the searches find Cyrillic capitals as on the other databases.
                    org.sqlite.Function.create(connection, "LOWER", new org.sqlite.Function() {
                        @Override
                        protected void xFunc() throws SQLException {
                            String value = value_text(0);
                            result(value == null ? null : value.toLowerCase(Locale.ROOT));
                        }
                    });
                    statement.execute("PRAGMA journal_mode=WAL");
                    statement.execute("PRAGMA foreign_keys=ON");
                    statement.execute("PRAGMA busy_timeout=5000");
                }
                // Each migration statement may run for up to 30 seconds before the driver cancels
                // it.
                statement.setQueryTimeout(30);
                for (String migration : MIGRATIONS) {
                    String sql = migration;
                    // For MySQL the IF NOT EXISTS clause is removed from index statements, and a
                    // failure of such a statement is skipped below, so an index that already
                    // exists does not stop startup.
                    if (type.equals("MYSQL") && sql.startsWith("CREATE INDEX IF NOT EXISTS")) {
                        sql = sql.replaceFirst("CREATE INDEX IF NOT EXISTS", "CREATE INDEX");
                    }
                    try {
                        statement.execute(sql);
                    } catch (SQLException exception) {
                        // Only MySQL index creation errors are ignored; any other failed migration
                        // aborts the open.
                        if (type.equals("MYSQL") && sql.startsWith("CREATE INDEX")) {
                            continue;
                        }
                        throw exception;
                    }
                }
                // Runs after the tables exist so the ALTER statements have a table to change.
                ensureAuditColumns(statement);
            }
            SolroviaChat.LOGGER.info("Solrovia Chat database ready ({})", type);
        } catch (Exception exception) {
            throw new IllegalStateException("Could not initialize Solrovia Chat database", exception);
        }
    }

    /**
     * Adds the audit columns that older tables may lack, then backfills blank values. Each ALTER
     * is tried on its own and its error is ignored, so columns that already exist do not stop the
     * rest.
     */
    private static void ensureAuditColumns(Statement statement) throws SQLException {
        String[] columns = {
                "category_name VARCHAR(32) NOT NULL DEFAULT 'SYSTEM'",
                "target_type VARCHAR(32) NOT NULL DEFAULT 'SYSTEM'",
                "target_id VARCHAR(128)",
                "duration_value VARCHAR(64)",
                "details_text TEXT",
                "result_name VARCHAR(32) NOT NULL DEFAULT 'SUCCESS'"
        };
        // Trying each column separately lets a table that has some of the columns but not others
        // gain only the missing ones.
        for (String column : columns) {
            try {
                statement.execute("ALTER TABLE solrovia_audit ADD COLUMN " + column);
            } catch (SQLException ignored) {
                // Столбец уже существует.
            }
        }
        // Rows with no category get one derived from the action name prefix. For example,
        // MUTE_PLAYER becomes MODERATION, SET_STAFF_ROLE becomes ADMINISTRATION, and an action
        // with no listed prefix becomes SYSTEM. Rows that already have a category are left alone.
        statement.execute("UPDATE solrovia_audit SET category_name = CASE " +
                "WHEN action_name LIKE 'MUTE%' OR action_name LIKE 'UNMUTE%' OR action_name LIKE 'WARN%' OR action_name LIKE 'REMOVE_WARNING%' OR action_name LIKE 'AUTO_MUTE%' THEN 'MODERATION' " +
                "WHEN action_name LIKE 'SET_STAFF%' OR action_name LIKE 'REMOVE_STAFF%' OR action_name LIKE 'ADD_STAFF%' OR action_name LIKE 'DISABLE_STAFF%' OR action_name LIKE 'ENABLE_STAFF%' THEN 'ADMINISTRATION' " +
                "WHEN action_name LIKE 'TOGGLE_CHANNEL%' OR action_name LIKE 'SET_CHANNEL%' THEN 'CHANNELS' " +
                "WHEN action_name LIKE 'SET_GENERAL%' THEN 'CONFIG' ELSE 'SYSTEM' END " +
                "WHERE category_name IS NULL OR category_name = ''");
        // Blank target types and results are set to the same defaults the column definitions use
        // for new rows.
        statement.execute("UPDATE solrovia_audit SET target_type = 'SYSTEM' WHERE target_type IS NULL OR target_type = ''");
        statement.execute("UPDATE solrovia_audit SET result_name = 'SUCCESS' WHERE result_name IS NULL OR result_name = ''");
    }

    /**
     * Runs a write after ready completes, on the database thread. SQLException is wrapped in
     * IllegalStateException, and every failure, including one inherited from a failed ready, is
     * logged here and also left in the returned future.
     */
    private CompletableFuture<Void> execute(SqlConsumer task) {
        return ready.thenRunAsync(() -> {
            try {
                task.accept(requiredConnection());
            } catch (SQLException exception) {
                throw new IllegalStateException(exception);
            }
        }, executor).whenComplete((ignored, error) -> {
            if (error != null) {
                SolroviaChat.LOGGER.error("Asynchronous Solrovia Chat database write failed", error);
            }
        });
    }

    /**
     * Same scheduling as execute but returns the task's value, and failures are not logged here;
     * the caller must handle an exceptionally completed future.
     */
    private <T> CompletableFuture<T> query(SqlFunction<T> task) {
        return ready.thenApplyAsync(ignored -> {
            try {
                return task.apply(requiredConnection());
            } catch (SQLException exception) {
                throw new IllegalStateException(exception);
            }
        }, executor);
    }

    /**
     * Returns a usable connection, reconnecting if the current one is missing, closed or fails a
     * validity check. The first check runs without a lock; the second runs under the object's
     * monitor so only one caller reconnects.
     */
    private Connection requiredConnection() {
        Connection active = connection;
        try {
            // isValid(2) lets the driver take up to two seconds to confirm the connection, and it
            // is run on every task.
            if (active != null && !active.isClosed() && active.isValid(2)) {
                return active;
            }
        } catch (SQLException ignored) {
        }
        // The connection is re-read under the lock, because another caller may already have
        // reconnected while this one waited.
        synchronized (this) {
            active = connection;
            try {
                if (active != null && !active.isClosed() && active.isValid(2)) {
                    return active;
                }
                // A stale connection is closed before reopening, and errors from closing it are
                // ignored.
                if (active != null) active.close();
            } catch (SQLException ignored) {
            }
            // After close, or before start, the directory is null and reconnection is refused.
            Path directory = activeDataDirectory;
            if (directory == null) {
                throw new IllegalStateException("Database is not connected");
            }
            SolroviaChat.LOGGER.warn("Solrovia Chat database connection lost; reconnecting");
            // Reconnecting reruns the full open, including migrations, which do nothing new on an
            // existing schema. A failed reopen throws an IllegalStateException from here.
            openAndMigrate(directory);
            if (connection == null) {
                throw new IllegalStateException("Database reconnection failed");
            }
            return connection;
        }
    }

    /**
     * Maps the configured type to a driver class; any type other than POSTGRESQL or MYSQL loads
     * the SQLite driver.
     */
    private static void loadDriver(String type) throws ClassNotFoundException {
        String driverClass;
        switch (type) {
            // The PostgreSQL and MySQL drivers are loaded under package names inside this mod's
            // own namespace.
            case "POSTGRESQL" -> driverClass = "ru.solrovia.maralyschat.shadow.org.postgresql.Driver";
            case "MYSQL" -> driverClass = "ru.solrovia.maralyschat.shadow.com.mysql.cj.jdbc.Driver";
            default -> driverClass = "org.sqlite.JDBC";
        }
        Class.forName(driverClass);
    }

    /**
     * MySQL uses ON DUPLICATE KEY UPDATE with VALUES(); every other type uses ON CONFLICT with
     * excluded, as SQLite and PostgreSQL accept. Callers must pass both texts with identical
     * column and placeholder order, since the same bind code serves both.
     */
    private String upsertSql(String standard, String mysql) {
        return databaseType.equals("MYSQL") ? mysql : standard;
    }

    /**
     * Binds all ten warning columns in the order of the INSERT in saveWarning; optional ids and
     * removed_at become SQL NULL when absent.
     */
    private static void bindWarning(PreparedStatement statement, WarningEntry warning) throws SQLException {
        statement.setString(1, warning.id().toString());
        statement.setString(2, warning.playerId().toString());
        statement.setString(3, warning.administratorId().toString());
        statement.setString(4, warning.reason());
        statement.setLong(5, warning.createdAt());
        statement.setLong(6, warning.expiresAt());
        statement.setString(7, warning.comment());
        statement.setString(8, uuid(warning.relatedMessageId()));
        setNullableLong(statement, 9, warning.removedAt());
        statement.setString(10, uuid(warning.removedBy()));
    }

    /**
     * Binds all eleven mute columns in the order of the INSERT in saveMute, with the scope stored
     * as its enum name.
     */
    private static void bindMute(PreparedStatement statement, MuteEntry mute) throws SQLException {
        statement.setString(1, mute.id().toString());
        statement.setString(2, mute.playerId().toString());
        statement.setString(3, mute.scope().name());
        statement.setLong(4, mute.createdAt());
        statement.setLong(5, mute.expiresAt());
        statement.setString(6, mute.reason());
        statement.setString(7, mute.administratorId().toString());
        statement.setString(8, mute.internalComment());
        statement.setString(9, uuid(mute.relatedMessageId()));
        setNullableLong(statement, 10, mute.revokedAt());
        statement.setString(11, uuid(mute.revokedBy()));
    }

    /**
     * Sorting makes the stored text independent of set order; a set holding B and A is stored as
     * "A,B".
     */
    private static String encodePermissions(Set<Permission> permissions) {
        return permissions.stream().map(Enum::name).sorted().collect(Collectors.joining(","));
    }

    /**
     * Reverses encodePermissions. Null or blank text yields an empty set, and names that are no
     * longer Permission constants are skipped instead of failing the load.
     */
    private static Set<Permission> decodePermissions(String value) {
        EnumSet<Permission> result = EnumSet.noneOf(Permission.class);
        if (value == null || value.isBlank()) {
            return result;
        }
        // An empty segment such as the one in "A,,B" fails valueOf and is skipped like an unknown
        // name.
        for (String name : value.split(",")) {
            try {
                result.add(Permission.valueOf(name));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return result;
    }

    /**
     * Converts a stored name to an enum constant, falling back on an unknown name or null; a null
     * value makes Enum.valueOf throw NullPointerException, which is also caught.
     */
    private static <E extends Enum<E>> E enumValue(Class<E> type, String value, E fallback) {
        try {
            return Enum.valueOf(type, value);
        } catch (IllegalArgumentException | NullPointerException ignored) {
            return fallback;
        }
    }

    /**
     * Converts an optional UUID to its string form, keeping null so setString stores SQL NULL.
     */
    private static String uuid(UUID value) {
        return value == null ? null : value.toString();
    }

    /**
     * Turns null into an empty string.
     */
    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Blank or null text gives null, but non-blank text that is not a UUID still throws.
     */
    private static UUID nullableUuid(String value) {
        return value == null || value.isBlank() ? null : UUID.fromString(value);
    }

    /**
     * getLong returns 0 for SQL NULL, so wasNull is checked to tell a stored zero from a missing
     * value.
     */
    private static Long nullableLong(ResultSet rows, String column) throws SQLException {
        long value = rows.getLong(column);
        return rows.wasNull() ? null : value;
    }

    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException | NullPointerException ignored) {
            return fallback;
        }
    }

    /**
     * Binds a missing Long as a BIGINT NULL, matching the nullable BIGINT columns it fills.
     */
    private static void setNullableLong(PreparedStatement statement, int index, Long value) throws SQLException {
        if (value == null) {
            statement.setNull(index, Types.BIGINT);
        } else {
            statement.setLong(index, value);
        }
    }

    private static int bindStrings(PreparedStatement statement, List<String> values) throws SQLException {
        int index = 1;
        for (String value : values) {
            statement.setString(index++, value);
        }
        return index;
    }

    /**
     * Binds values from position 1 by runtime type: Integer with setInt, Long with setLong,
     * anything else as text. It returns the next unused position so callers can append LIMIT and
     * OFFSET after it.
     */
    private static int bindObjects(PreparedStatement statement, List<Object> values) throws SQLException {
        int index = 1;
        for (Object value : values) {
            if (value instanceof Integer integer) {
                statement.setInt(index++, integer);
            } else if (value instanceof Long longValue) {
                statement.setLong(index++, longValue);
            } else {
                statement.setString(index++, String.valueOf(value));
            }
        }
        return index;
    }

    /**
     * Reads the sixteen columns selected by the archive queries; every SELECT that feeds this must
     * include each of these column names.
     */
    private static ArchiveRow archiveRow(ResultSet rows) throws SQLException {
        return new ArchiveRow(
                rows.getString("id"), rows.getString("channel"), rows.getString("player_id"),
                rows.getString("player_name"), rows.getString("role_name"), rows.getLong("sent_at"),
                rows.getString("message_text"), rows.getString("dimension_name"),
                rows.getDouble("position_x"), rows.getDouble("position_y"), rows.getDouble("position_z"),
                rows.getString("clan_id"), rows.getString("clan_name"), rows.getString("clan_tag"),
                rows.getInt("deleted") != 0, rows.getString("deletion_reason")
        );
    }

    /**
     * Lets lambdas passed to execute throw SQLException, which execute wraps.
     */
    @FunctionalInterface
    private interface SqlConsumer {
        void accept(Connection connection) throws SQLException;
    }

    /**
     * Lets lambdas passed to query throw SQLException, which query wraps.
     */
    @FunctionalInterface
    private interface SqlFunction<T> {
        T apply(Connection connection) throws SQLException;
    }

    /**
     * Names the single database thread so it can be picked out in thread dumps.
     */
    private static final class DatabaseThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "Solrovia Chat • Database");
            // A daemon thread does not keep the JVM alive if close is never called.
            thread.setDaemon(true);
            return thread;
        }
    }
}
