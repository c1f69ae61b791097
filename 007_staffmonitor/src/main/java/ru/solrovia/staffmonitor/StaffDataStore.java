/*
 * Keeps a JSON journal of staff activity (sessions, commands, private messages) and of every
 * player's server sessions, and answers playtime and online-count queries from it. Every
 * non-private method is synchronized on the store, and each one changes the in-memory Database and
 * sets the dirty flag; save writes the whole database only when that flag is set. The two
 * active-session maps point at the same entry objects that sit inside the database, so moving an
 * entry's end forward also changes what gets saved. Some calls only mark the data dirty, and it
 * reaches disk on the next call that saves, such as heartbeat.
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
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;

import org.slf4j.Logger;

final class StaffDataStore {
    /**
     * Time windows in milliseconds; a "month" here is a fixed 30 days.
     */
    private static final long DAY_MILLIS = 86_400_000L;
    private static final long WEEK_MILLIS = 7 * DAY_MILLIS;
    private static final long MONTH_MILLIS = 30 * DAY_MILLIS;
    /**
     * Commands and messages are kept for 14 days, though snapshots only show the last 7.
     */
    private static final long JOURNAL_RETENTION_MILLIS = 14 * DAY_MILLIS;

    private final Path path;
    private final StaffMonitorConfig config;
    private final Logger logger;
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Not saved: maps staff UUIDs to the open SessionEntry that is also stored in that staff
     * record's sessions list, so code elsewhere can find the open session by identity.
     */
    private final Map<UUID, SessionEntry> activeSessions = new HashMap<>();
    /**
     * Same idea for server-wide sessions: each value is also an element of
     * database.onlineSessions.
     */
    private final Map<UUID, PlayerSessionEntry> activePlayerSessions = new HashMap<>();

    /**
     * Replaced completely by load; the JSON root that save writes.
     */
    private Database database = new Database();
    /**
     * Set by every change and cleared only after a successful save, so a failed write is tried
     * again on the next save.
     */
    private boolean dirty;

    StaffDataStore(Path path, StaffMonitorConfig config, Logger logger) {
        this.path = path;
        this.config = config;
        this.logger = logger;
    }

    /**
     * Clears the open-session maps first, so sessions open in the previous run are not resumed;
     * each keeps the end from its last heartbeat.
     */
    synchronized void load() {
        activeSessions.clear();
        activePlayerSessions.clear();
        database = new Database();
        if (!Files.isRegularFile(path)) {
            // With no file the store starts empty and nothing is written until the first change.
            return;
        }
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            Database loaded = gson.fromJson(reader, Database.class);
            // A null or staff-less result leaves the empty database, as does a read or parse
            // error.
            if (loaded != null && loaded.staff != null) {
                this.database = loaded;
                normalizeLoadedData();
            }
        } catch (IOException | JsonParseException exception) {
            logger.error("Не удалось прочитать журнал персонала {}", path, exception);
        }

        // Loading itself is not a change; save below writes only if prune removed something.
        dirty = false;
        long now = System.currentTimeMillis();
        prune(now);
        save();
    }

    /**
     * Logs a staff member in: a repeat call for an already-open session only refreshes identity
     * and extends the end, with no new session and no save.
     */
    synchronized void login(UUID playerId, String playerName, String group, String highestPrefix, long now) {
        if (activeSessions.containsKey(playerId)) {
            record(playerId, playerName, group, highestPrefix, now);
            updateActiveSession(playerId, now);
            return;
        }

        StaffRecord staff = record(playerId, playerName, group, highestPrefix, now);
        // A new session starts with length zero (start equals end); heartbeats or logout extend
        // it.
        SessionEntry session = new SessionEntry(now, now);
        staff.sessions.add(session);
        activeSessions.put(playerId, session);
        dirty = true;
        save();
    }

    /**
     * Records a server join for any player, keyed by UUID string; a repeat join only extends the
     * open entry and marks it dirty without saving.
     */
    synchronized void serverLogin(UUID playerId, long now) {
        PlayerSessionEntry active = activePlayerSessions.get(playerId);
        if (active != null) {
            active.end = Math.max(active.start, now);
            dirty = true;
            return;
        }

        PlayerSessionEntry session = new PlayerSessionEntry(playerId.toString(), now, now);
        database.onlineSessions.add(session);
        activePlayerSessions.put(playerId, session);
        dirty = true;
        save();
    }

    /**
     * Closes a server session: the end is set to now before the entry leaves the map, because
     * onlineStats uses the stored end for entries that are no longer active.
     */
    synchronized void serverLogout(UUID playerId, long now) {
        updateActivePlayerSession(playerId, now);
        activePlayerSessions.remove(playerId);
        save();
    }

    synchronized void logout(UUID playerId, long now) {
        updateActiveSession(playerId, now);
        activeSessions.remove(playerId);
        save();
    }

    /**
     * Changes name, group and prefix but does not save; the next save persists them.
     */
    synchronized void updateIdentity(UUID playerId, String playerName, String group, String highestPrefix, long now) {
        record(playerId, playerName, group, highestPrefix, now);
        dirty = true;
    }

    synchronized void recordCommand(UUID playerId, String playerName, String group, String highestPrefix,
                                    String baseCommand, String displayText, long now) {
        StaffRecord staff = record(playerId, playerName, group, highestPrefix, now);
        // The base command is lowercased with Locale.ROOT, so "Kick" and "kick" count as one entry
        // in weeklyCommandCounts whatever the default locale.
        staff.commands.add(new CommandEntry(now, baseCommand.toLowerCase(Locale.ROOT), displayText));
        dirty = true;
    }

    /**
     * The counterpart is stored in the entry's recipient field for both directions; incoming tells
     * which way the message went.
     */
    synchronized void recordPrivateMessage(UUID playerId, String playerName, String group, String highestPrefix,
                                           boolean incoming, String counterpart, String message, long now) {
        StaffRecord staff = record(playerId, playerName, group, highestPrefix, now);
        staff.privateMessages.add(new PrivateMessageEntry(now, incoming, counterpart, message));
        dirty = true;
    }

    /**
     * Meant to be called periodically: it moves every open session's end to now and saves, so the
     * file shows playtime up to the last heartbeat.
     */
    synchronized void heartbeat(long now) {
        for (UUID playerId : new ArrayList<>(activeSessions.keySet())) {
            updateActiveSession(playerId, now);
        }
        for (UUID playerId : new ArrayList<>(activePlayerSessions.keySet())) {
            updateActivePlayerSession(playerId, now);
        }
        prune(now);
        save();
    }

    /**
     * Stamps every open session with now and then forgets them; they stay in the database as
     * closed sessions ending at now.
     */
    synchronized void closeAll(long now) {
        for (UUID playerId : new ArrayList<>(activeSessions.keySet())) {
            updateActiveSession(playerId, now);
        }
        for (UUID playerId : new ArrayList<>(activePlayerSessions.keySet())) {
            updateActivePlayerSession(playerId, now);
        }
        activeSessions.clear();
        activePlayerSessions.clear();
        prune(now);
        save();
    }

    /**
     * Matches lastName case-insensitively and returns the first hit in the staff map's insertion
     * order; two UUIDs that share a name give only the earlier one.
     */
    synchronized Optional<StaffSnapshot> findByName(String playerName, long now) {
        return database.staff.values().stream()
            .filter(staff -> staff.lastName.equalsIgnoreCase(playerName))
            .findFirst()
            .map(staff -> snapshot(staff, now));
    }

    synchronized Optional<StaffSnapshot> findById(UUID playerId, long now) {
        StaffRecord staff = database.staff.get(playerId.toString());
        return staff == null ? Optional.empty() : Optional.of(snapshot(staff, now));
    }

    /**
     * Orders by weekly playtime, highest first, then by name case-insensitively.
     */
    synchronized List<StaffSnapshot> snapshots(long now) {
        return database.staff.values().stream()
            .map(staff -> snapshot(staff, now))
            .sorted(Comparator
                .comparingLong(StaffSnapshot::playtimeWeekMillis).reversed()
                .thenComparing(StaffSnapshot::name, String.CASE_INSENSITIVE_ORDER))
            .toList();
    }

    /**
     * Reports the online count over [from, to]: minimum and maximum concurrent players, average
     * over the whole range, and pointCount bucket averages.
     */
    synchronized OnlineStats onlineStats(long requestedFrom, long requestedTo, int pointCount) {
        // Forces a range of at least 60 s that is never reversed, e.g. from=5000,to=1000 gives
        // to=65000,from=5000; point count is clamped to 2..96.
        long to = Math.max(requestedTo, requestedFrom + 60000L);
        long from = Math.min(requestedFrom, to - 60000L);
        long safePeriod = to - from;
        int safePointCount = Math.max(2, Math.min(96, pointCount));
        List<OnlineWindow> windows = new ArrayList<>();
        TreeMap<Long, Integer> events = new TreeMap<>();
        long totalOnlineMillis = 0L;
        for (PlayerSessionEntry session : database.onlineSessions) {
            UUID playerId;
            try {
                // Entries whose uuid does not parse are skipped instead of failing the whole
                // query.
                playerId = UUID.fromString(session.uuid);
            } catch (IllegalArgumentException exception) {
                continue;
            }
            PlayerSessionEntry active = activePlayerSessions.get(playerId);
            // An open session counts as lasting to `to` whatever its stored end; closed ones use
            // max(start,end), so an end before its start gives zero length.
            long sessionEnd = session == active ? to : Math.min(to, Math.max(session.start, session.end));
            long start = Math.max(from, session.start);
            long end = Math.min(to, sessionEnd);
            if (end <= start) {
                continue;
            }
            windows.add(new OnlineWindow(start, end));
            totalOnlineMillis += end - start;
            // +1 at each clipped start and -1 at each clipped end; merge nets out events at the
            // same millisecond, so a leave and a join at time t leave the count unchanged.
            events.merge(start, 1, Integer::sum);
            events.merge(end, -1, Integer::sum);
        }

        List<OnlinePoint> points = new ArrayList<>(safePointCount);
        for (int index = 0; index < safePointCount; index++) {
            // Multiplying before dividing makes the buckets cover [from,to] with no gaps, e.g. a
            // 60000 ms range in 7 points gives bucket edges 0, 8571, 17142 ... 60000.
            long bucketStart = from + safePeriod * index / safePointCount;
            long bucketEnd = from + safePeriod * (index + 1L) / safePointCount;
            long onlineMillis = 0L;
            for (OnlineWindow window : windows) {
                long overlap = Math.min(bucketEnd, window.end) - Math.max(bucketStart, window.start);
                if (overlap > 0L) {
                    onlineMillis += overlap;
                }
            }
            // Online milliseconds divided by bucket length is the mean number of players online,
            // e.g. two players each online for half of a bucket give 1.0.
            double average = bucketEnd <= bucketStart ? 0.0 : (double) onlineMillis / (bucketEnd - bucketStart);
            points.add(new OnlinePoint(bucketStart, average));
        }

        // Sweep over join/leave events to find the lowest and highest concurrent online count
        int current = 0;
        int minimum = Integer.MAX_VALUE;
        int maximum = 0;
        long cursor = from;
        for (Map.Entry<Long, Integer> event : events.entrySet()) {
            long eventTime = Math.max(from, Math.min(to, event.getKey()));
            // Only intervals of positive length count, so a count that lasts zero time between two
            // events at one instant never sets the minimum or maximum; before the first event the
            // count is 0.
            if (eventTime > cursor) {
                minimum = Math.min(minimum, current);
                maximum = Math.max(maximum, current);
            }
            current += event.getValue();
            cursor = eventTime;
        }
        // Counts the last stretch from the final event to `to`; with no events at all this sets
        // minimum and maximum to 0.
        if (cursor < to) {
            minimum = Math.min(minimum, current);
            maximum = Math.max(maximum, current);
        }
        if (minimum == Integer.MAX_VALUE) {
            minimum = 0;
        }
        // The overall average is total clipped online time over the range length, e.g. 30
        // player-minutes over 60 minutes gives 0.5.
        return new OnlineStats(from, to, minimum, maximum, (double) totalOnlineMillis / safePeriod, List.copyOf(points));
    }

    /**
     * Builds a read-only view: last-7-day commands and messages newest first, per-command counts,
     * and playtime over a day, week and 30 days ending at now.
     */
    private StaffSnapshot snapshot(StaffRecord staff, long now) {
        UUID playerId;
        try {
            playerId = UUID.fromString(staff.uuid);
        } catch (IllegalArgumentException exception) {
            playerId = new UUID(0L, 0L);
        }

        long weekAgo = now - WEEK_MILLIS;
        List<CommandView> commands = staff.commands.stream()
            .filter(command -> command.time >= weekAgo)
            .sorted(Comparator.comparingLong(CommandEntry::time).reversed())
            .map(command -> new CommandView(command.time, command.base, command.text))
            .toList();
        List<PrivateMessageView> privateMessages = staff.privateMessages.stream()
            .filter(message -> message.time >= weekAgo)
            .sorted(Comparator.comparingLong(PrivateMessageEntry::time).reversed())
            .map(message -> new PrivateMessageView(message.time, message.incoming, message.recipient, message.message))
            .toList();
        // Counts use the same 7-day filter as the command list, keyed by the lowercased base.
        Map<String, Long> counts = new HashMap<>();
        for (CommandEntry command : staff.commands) {
            if (command.time >= weekAgo) {
                counts.merge(command.base, 1L, Long::sum);
            }
        }
        // Sorted by count, highest first, with ties broken by command name; the LinkedHashMap
        // keeps that order for callers.
        Map<String, Long> sortedCounts = counts.entrySet().stream()
            .sorted(Map.Entry.<String, Long>comparingByValue().reversed()
                .thenComparing(Map.Entry::getKey))
            .collect(LinkedHashMap::new, (map, entry) -> map.put(entry.getKey(), entry.getValue()), HashMap::putAll);

        return new StaffSnapshot(
            playerId,
            staff.lastName,
            staff.lastGroup,
            staff.lastPrefix,
            playtimeSince(staff, playerId, now - DAY_MILLIS, now),
            playtimeSince(staff, playerId, now - WEEK_MILLIS, now),
            playtimeSince(staff, playerId, now - MONTH_MILLIS, now),
            List.copyOf(commands),
            List.copyOf(privateMessages),
            Collections.unmodifiableMap(new LinkedHashMap<>(sortedCounts)),
            activeSessions.containsKey(playerId),
            staff.lastSeen
        );
    }

    /**
     * Adds up session time that falls after cutoff; e.g. a 10:00–12:00 session with cutoff 11:00
     * adds one hour.
     */
    private long playtimeSince(StaffRecord staff, UUID playerId, long cutoff, long now) {
        long total = 0L;
        SessionEntry active = activeSessions.get(playerId);
        for (SessionEntry session : staff.sessions) {
            // The open session is measured up to now, since its stored end may lag behind until
            // the next heartbeat; closed sessions are cut at now.
            long end = session == active ? now : Math.min(session.end, now);
            long start = Math.max(session.start, cutoff);
            if (end > start) {
                total += end - start;
            }
        }
        return total;
    }

    /**
     * Gets or creates the record for this UUID and overwrites its identity fields with the latest
     * values; a null prefix is stored as "".
     */
    private StaffRecord record(UUID playerId, String playerName, String group, String highestPrefix, long now) {
        String key = playerId.toString();
        StaffRecord staff = database.staff.computeIfAbsent(key, ignored -> {
            StaffRecord created = new StaffRecord();
            created.uuid = key;
            return created;
        });
        staff.lastName = playerName;
        staff.lastGroup = group;
        staff.lastPrefix = highestPrefix == null ? "" : highestPrefix;
        staff.lastSeen = now;
        return staff;
    }

    private void updateActiveSession(UUID playerId, long now) {
        SessionEntry active = activeSessions.get(playerId);
        if (active == null) {
            return;
        }
        // max(start, now) keeps the length from going negative if now is earlier than the session
        // start.
        active.end = Math.max(active.start, now);
        StaffRecord staff = database.staff.get(playerId.toString());
        if (staff != null) {
            staff.lastSeen = now;
        }
        dirty = true;
    }

    private void updateActivePlayerSession(UUID playerId, long now) {
        PlayerSessionEntry active = activePlayerSessions.get(playerId);
        if (active == null) {
            return;
        }
        active.end = Math.max(active.start, now);
        dirty = true;
    }

    /**
     * Drops sessions that both start and end before the session cutoff, and drops commands and
     * messages older than 14 days.
     */
    private void prune(long now) {
        // Sessions are kept for at least 31 days whatever the configured retention, so the 30-day
        // playtime always has its data; retentionDays 7 becomes 31.
        long sessionCutoff = now - (long) Math.max(31, config.retentionDays()) * DAY_MILLIS;
        long journalCutoff = now - JOURNAL_RETENTION_MILLIS;
        boolean changed = false;
        for (StaffRecord staff : database.staff.values()) {
            changed |= staff.sessions.removeIf(session -> session.end < sessionCutoff && session.start < sessionCutoff);
            changed |= staff.commands.removeIf(command -> command.time < journalCutoff);
            changed |= staff.privateMessages.removeIf(message -> message.time < journalCutoff);
        }
        changed |= database.onlineSessions.removeIf(session -> session.end < sessionCutoff
            && session.start < sessionCutoff);
        if (changed) {
            dirty = true;
        }
    }

    /**
     * Fills in fields that the JSON leaves null and drops null list elements, so later code can
     * read every collection and string it uses without null checks.
     */
    private void normalizeLoadedData() {
        if (database.onlineSessions == null) {
            database.onlineSessions = new ArrayList<>();
        }
        // Online sessions without a uuid are dropped, because onlineStats could not tell which
        // player they belong to.
        database.onlineSessions.removeIf(session -> session == null || session.uuid == null || session.uuid.isBlank());
        database.staff.entrySet().removeIf(entry -> entry.getValue() == null);
        for (Map.Entry<String, StaffRecord> entry : database.staff.entrySet()) {
            StaffRecord staff = entry.getValue();
            if (staff.uuid == null || staff.uuid.isBlank()) {
                // A record with no stored uuid takes its map key.
                staff.uuid = entry.getKey();
            }
            if (staff.lastName == null) {
                staff.lastName = "";
            }
            if (staff.lastGroup == null) {
                staff.lastGroup = "";
            }
            if (staff.lastPrefix == null) {
                staff.lastPrefix = "";
            }
            if (staff.sessions == null) {
                staff.sessions = new ArrayList<>();
            }
            if (staff.commands == null) {
                staff.commands = new ArrayList<>();
            }
            if (staff.privateMessages == null) {
                staff.privateMessages = new ArrayList<>();
            }
            staff.sessions.removeIf(Objects::isNull);
            staff.commands.removeIf(Objects::isNull);
            staff.privateMessages.removeIf(Objects::isNull);
            for (PrivateMessageEntry message : staff.privateMessages) {
                if (message.recipient == null) {
                    message.recipient = "";
                }
                if (message.message == null) {
                    message.message = "";
                }
            }
        }
    }

    /**
     * Writes to a sibling ".tmp" file and then moves it over the journal, so the real file is only
     * replaced after the whole JSON has been written.
     */
    private void save() {
        if (!dirty) {
            return;
        }
        Path temporary = path.resolveSibling(path.getFileName() + ".tmp");
        try {
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(temporary, StandardCharsets.UTF_8)) {
                gson.toJson(this.database, writer);
            }
            try {
                Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                // On file systems without atomic moves it falls back to a plain replacing move.
                Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING);
            }
            dirty = false;
        } catch (IOException exception) {
            logger.error("Не удалось сохранить журнал персонала {}", path, exception);
        }
    }

    /**
     * Immutable view handed to callers; online means the UUID has an open staff session.
     */
    record StaffSnapshot(UUID playerId, String name, String group, String prefix,
                         long playtimeDayMillis, long playtimeWeekMillis, long playtimeMonthMillis,
                         List<CommandView> weeklyCommands, List<PrivateMessageView> weeklyPrivateMessages,
                         Map<String, Long> weeklyCommandCounts, boolean online,
                         long lastSeen) {
    }

    record CommandView(long time, String base, String text) {
    }

    record PrivateMessageView(long time, boolean incoming, String counterpart, String message) {
    }

    record OnlinePoint(long time, double average) {
    }

    record OnlineStats(long from, long to, int minimum, int maximum, double average, List<OnlinePoint> points) {
    }

    private record OnlineWindow(long start, long end) {
    }

    /**
     * JSON root: staff records keyed by UUID string in insertion order, plus online sessions for
     * all players.
     */
    private static final class Database {
        private Map<String, StaffRecord> staff = new LinkedHashMap<>();
        private List<PlayerSessionEntry> onlineSessions = new ArrayList<>();
    }

    /**
     * One server session of any player; `end` is pushed forward in place while the entry sits in
     * activePlayerSessions.
     */
    private static final class PlayerSessionEntry {
        private String uuid;
        private long start;
        private long end;

        private PlayerSessionEntry(String uuid, long start, long end) {
            this.uuid = uuid;
            this.start = start;
            this.end = end;
        }
    }

    private static final class StaffRecord {
        private String uuid = "";
        private String lastName = "";
        private String lastGroup = "";
        private String lastPrefix = "";
        private long lastSeen;
        private List<SessionEntry> sessions = new ArrayList<>();
        private List<CommandEntry> commands = new ArrayList<>();
        private List<PrivateMessageEntry> privateMessages = new ArrayList<>();
    }

    /**
     * One staff session; while open it is the same object that activeSessions holds for that
     * player.
     */
    private static final class SessionEntry {
        private long start;
        private long end;

        private SessionEntry(long start, long end) {
            this.start = start;
            this.end = end;
        }
    }

    private static final class CommandEntry {
        private long time;
        private String base;
        private String text;

        private CommandEntry(long time, String base, String text) {
            this.time = time;
            this.base = base;
            this.text = text;
        }

        /**
         * Accessor so a method reference can be used in the snapshot's time-ordering comparator.
         */
        private long time() {
            return time;
        }
    }

    private static final class PrivateMessageEntry {
        private long time;
        private boolean incoming;
        /**
         * Holds the other party of the exchange in either direction and appears as counterpart in
         * PrivateMessageView.
         */
        private String recipient;
        private String message;

        private PrivateMessageEntry(long time, boolean incoming, String recipient, String message) {
            this.time = time;
            this.incoming = incoming;
            this.recipient = recipient;
            this.message = message;
        }

        private long time() {
            return time;
        }
    }
}
