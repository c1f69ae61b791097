/*
 * Keeps each player's reputation total and adjustment history in memory and saves it as
 * pretty-printed JSON at one path through Gson. load() replaces the in-memory database from disk
 * and fills in nulls via normalize(). registerPlayer and adjust change a record obtained through
 * record(), set dirty and save at once. The read methods build record snapshots. Every non-private
 * method is synchronized, so the database and dirty flag share one lock. Calling a mutator before
 * load() saves the empty database over an existing file.
 */
package ru.solrovia.staffmonitor;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;

final class ReputationStore {
    /**
     * When the cap is passed, the oldest entries in insertion order go: with 5001 entries,
     * subList(0, 1) is cleared.
     */
    private static final int MAX_HISTORY_PER_PLAYER = 5000;

    private final Path path;
    private final Logger logger;
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    private Database database = new Database();
    /**
     * Set by mutators and cleared only after a successful write or a load, so a failed save leaves
     * it true and the next save retries.
     */
    private boolean dirty;

    ReputationStore(Path path, Logger logger) {
        this.path = path;
        this.logger = logger;
    }

    synchronized void load() {
        // Reset first so that a missing or unreadable file leaves an empty database rather than
        // stale data.
        database = new Database();
        if (!Files.isRegularFile(path)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            Database loaded = gson.fromJson(reader, Database.class);
            // Gson returns null for an empty file, and players stays null if the JSON sets it to
            // null; in both cases the empty database is kept.
            if (loaded != null && loaded.players != null) {
                database = loaded;
                normalize();
            }
        } catch (IOException | JsonParseException exception) {
            logger.error("Не удалось прочитать репутацию {}", path, exception);
        }
        // Also cleared after a failed read, so nothing is written over the unreadable file until a
        // mutation.
        dirty = false;
    }

    synchronized void registerPlayer(UUID playerId, String playerName, long now) {
        PlayerRecord record = record(playerId, playerName, now);
        // Assigns now outright, while record() keeps the later of the stored and given times.
        record.lastSeen = now;
        dirty = true;
        save();
    }

    synchronized Optional<ReputationDetails> adjust(UUID playerId, String playerName, UUID actorId,
            String actorName, int amount, String reason, String source, long now) {
        // A zero amount or a blank reason changes nothing: no record is created and nothing is
        // saved.
        if (amount == 0 || reason == null || reason.isBlank()) {
            return Optional.empty();
        }

        PlayerRecord record = record(playerId, playerName, now);
        record.reputation = safeAdd(record.reputation, amount);
        record.history.add(new HistoryEntry(now, actorId == null ? "" : actorId.toString(),
                actorName == null ? "" : actorName, amount, reason, source == null ? "" : source));
        // Keep only the newest entries.
        if (record.history.size() > MAX_HISTORY_PER_PLAYER) {
            record.history.subList(0, record.history.size() - MAX_HISTORY_PER_PLAYER).clear();
        }
        dirty = true;
        save();
        // The returned summary always reports the player as offline.
        return Optional.of(details(record));
    }

    synchronized List<ReputationSummary> summaries(Set<UUID> onlinePlayers) {
        // Highest reputation first; equal totals are ordered by name, ignoring case.
        return database.players.values().stream()
                .map(record -> summary(record, onlinePlayers.contains(uuid(record.uuid))))
                .sorted(Comparator.comparingLong(ReputationSummary::reputation).reversed()
                        .thenComparing(ReputationSummary::name, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    synchronized Optional<ReputationDetails> details(UUID playerId) {
        // Records are keyed by the UUID's string form, matching record().
        PlayerRecord record = database.players.get(playerId.toString());
        return record == null ? Optional.empty() : Optional.of(details(record));
    }

    synchronized void saveNow() {
        save();
    }

    private PlayerRecord record(UUID playerId, String playerName, long now) {
        String key = playerId.toString();
        // A new record gets its uuid field from the key; a null or blank name leaves lastName at
        // "".
        PlayerRecord record = database.players.computeIfAbsent(key, ignored -> {
            PlayerRecord created = new PlayerRecord();
            created.uuid = key;
            return created;
        });
        if (playerName != null && !playerName.isBlank()) {
            record.lastName = playerName;
        }
        record.lastSeen = Math.max(record.lastSeen, now);
        return record;
    }

    private ReputationDetails details(PlayerRecord record) {
        // History is returned newest first by time, independent of the stored order.
        List<HistoryView> history = record.history.stream()
                .sorted(Comparator.comparingLong(HistoryEntry::time).reversed())
                .map(entry -> new HistoryView(entry.time, uuid(entry.actorUuid), entry.actorName,
                        entry.amount, entry.reason, entry.source))
                .toList();
        return new ReputationDetails(summary(record, false), history);
    }

    private ReputationSummary summary(PlayerRecord record, boolean online) {
        return new ReputationSummary(uuid(record.uuid), record.lastName, record.reputation,
                online, record.lastSeen);
    }

    // Saturates at the long bounds instead of overflowing.
    private static long safeAdd(long value, int amount) {
        // Checked before adding so the sum never wraps: with value Long.MAX_VALUE - 3 and amount
        // 5, value exceeds Long.MAX_VALUE - 5, so the result is Long.MAX_VALUE.
        if (amount > 0 && value > Long.MAX_VALUE - amount) {
            return Long.MAX_VALUE;
        }
        // With a negative amount, Long.MIN_VALUE - amount does not overflow, so the bound is safe
        // to compute.
        if (amount < 0 && value < Long.MIN_VALUE - amount) {
            return Long.MIN_VALUE;
        }
        return value + amount;
    }

    private static UUID uuid(String value) {
        try {
            // Stored strings come from JSON and may be null or malformed; those fall back to new
            // UUID(0, 0) instead of throwing.
            return UUID.fromString(value);
        } catch (IllegalArgumentException | NullPointerException ignored) {
            return new UUID(0, 0);
        }
    }

    private void normalize() {
        // Gson can produce null map values, record fields and list elements; removing or replacing
        // them here lets the readers dereference them without checks.
        database.players.entrySet().removeIf(entry -> entry.getValue() == null);
        for (Map.Entry<String, PlayerRecord> entry : database.players.entrySet()) {
            PlayerRecord record = entry.getValue();
            if (record.uuid == null || record.uuid.isBlank()) {
                // A record without its own uuid takes the map key.
                record.uuid = entry.getKey();
            }
            if (record.lastName == null) {
                record.lastName = "";
            }
            if (record.history == null) {
                record.history = new ArrayList<>();
            }
            record.history.removeIf(history -> history == null);
            for (HistoryEntry history : record.history) {
                if (history.actorUuid == null) {
                    history.actorUuid = "";
                }
                if (history.actorName == null) {
                    history.actorName = "";
                }
                if (history.reason == null) {
                    history.reason = "";
                }
                if (history.source == null) {
                    history.source = "";
                }
            }
        }
    }

    // Writes to a temporary file first, then moves it over the real one.
    private void save() {
        // Without changes since the last successful write, no I/O happens.
        if (!dirty) {
            return;
        }
        // The JSON goes to a sibling ".tmp" file so that a failed write does not replace the
        // existing file.
        Path temporary = path.resolveSibling(path.getFileName() + ".tmp");
        try {
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(temporary, StandardCharsets.UTF_8)) {
                gson.toJson(database, writer);
            }
            try {
                Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING);
            }
            dirty = false;
        } catch (IOException exception) {
            // On failure dirty stays true, and the temporary file may remain.
            logger.error("Не удалось сохранить репутацию {}", path, exception);
        }
    }

    record ReputationSummary(UUID playerId, String name, long reputation, boolean online,
            long lastSeen) {
    }

    record HistoryView(long time, UUID actorId, String actorName, int amount, String reason,
            String source) {
    }

    record ReputationDetails(ReputationSummary summary, List<HistoryView> history) {
    }

    private static final class Database {
        /**
         * A LinkedHashMap keeps players in insertion order in the saved JSON.
         */
        private Map<String, PlayerRecord> players = new LinkedHashMap<>();
    }

    private static final class PlayerRecord {
        private String uuid = "";
        private String lastName = "";
        private long reputation;
        private long lastSeen;
        private List<HistoryEntry> history = new ArrayList<>();
    }

    private static final class HistoryEntry {
        private long time;
        private String actorUuid;
        private String actorName;
        private int amount;
        private String reason;
        private String source;

        private HistoryEntry(long time, String actorUuid, String actorName, int amount,
                String reason, String source) {
            this.time = time;
            this.actorUuid = actorUuid;
            this.actorName = actorName;
            this.amount = amount;
            this.reason = reason;
            this.source = source;
        }

        /**
         * Key for the newest-first sort in details().
         */
        private long time() {
            return time;
        }
    }
}
