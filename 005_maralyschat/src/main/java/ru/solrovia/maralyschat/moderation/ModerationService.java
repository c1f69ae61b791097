/*
 * Keeps warnings and mutes in memory per player, in a single shared instance. Each player's
 * history is a list held in a concurrent map; the list is created on first append, and every read
 * or change of it happens while synchronized on that list. Entries are immutable records, so
 * revoking a mute or removing a warning replaces the entry in place with a copy carrying the time
 * and administrator, keeping the full history. Issuing warnings can chain into an automatic mute,
 * and the restore methods append stored entries back without checks.
 */
package ru.solrovia.maralyschat.moderation;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import ru.solrovia.maralyschat.chat.ChatChannel;
import ru.solrovia.maralyschat.config.ServerConfig;

public final class ModerationService {
    public static final ModerationService INSTANCE = new ModerationService();
    public static final long DEFAULT_WARNING_LIFETIME_MILLIS = Duration.ofDays(30).toMillis();

    /**
     * Lists keep insertion order, which activeMute and the unmute methods depend on.
     */
    private final ConcurrentMap<UUID, List<WarningEntry>> warnings = new ConcurrentHashMap<>();
    private final ConcurrentMap<UUID, List<MuteEntry>> mutes = new ConcurrentHashMap<>();

    private ModerationService() {
    }

    /**
     * Drops all history at once; lists already handed out as snapshots are unaffected because they
     * are copies.
     */
    public void reset() {
        warnings.clear();
        mutes.clear();
    }

    public WarningResult warn(UUID playerId, UUID administratorId, String reason, long now) {
        return warn(playerId, administratorId, reason, "", null, now);
    }

    /**
     * A warning lasts warningLifetimeDays. Reaching three active warnings adds a 12-hour mute on all
     * channels by the same administrator. It then marks every active warning as removed, the new
     * one included. The result still reports the count that triggered this, for example 3.
     */
    public WarningResult warn(UUID playerId, UUID administratorId, String reason, String comment, UUID relatedMessageId, long now) {
        // Expiry comes from the configured lifetime, e.g. 30 days adds 2,592,000,000 ms to now.
        WarningEntry warning = new WarningEntry(UUID.randomUUID(), playerId, administratorId, reason, now,
                now + Duration.ofDays(ServerConfig.WARNING_LIFETIME_DAYS.getAsInt()).toMillis(), comment, relatedMessageId, null, null);
        warnings.compute(playerId, (ignored, existing) -> append(existing, warning));
        // The count includes the new warning, since it was appended just above.
        int active = activeWarnings(playerId, now).size();
        MuteEntry automaticMute = null;
        if (active >= 3) {
            automaticMute = mute(playerId, administratorId, MuteScope.ALL, Duration.ofHours(12).toMillis(),
                    "Три активных предупреждения", now);
            clearActiveWarnings(playerId, administratorId, now);
        }
        return new WarningResult(warning, active, automaticMute);
    }

    public MuteEntry mute(UUID playerId, UUID administratorId, MuteScope scope, long durationMillis, String reason, long now) {
        return mute(playerId, administratorId, scope, durationMillis, reason, "", null, now);
    }

    public MuteEntry mute(UUID playerId, UUID administratorId, MuteScope scope, long durationMillis, String reason,
                          String internalComment, UUID relatedMessageId, long now) {
        // A negative duration stores -1, the permanent marker that DurationParser returns for
        // "permanent"; otherwise, e.g. 3,600,000 ms gives now + 3,600,000.
        long expiresAt = durationMillis < 0 ? -1 : now + durationMillis;
        MuteEntry mute = new MuteEntry(UUID.randomUUID(), playerId, scope, now, expiresAt, reason, administratorId,
                internalComment, relatedMessageId, null, null);
        mutes.compute(playerId, (ignored, existing) -> append(existing, mute));
        return mute;
    }

    public Optional<MuteEntry> activeMute(UUID playerId, ChatChannel channel, long now) {
        // Works on a copy and returns the earliest added active mute whose scope covers the
        // channel, so when an ALL mute and a channel mute both match, the older one wins.
        return snapshot(mutes.get(playerId)).stream()
                .filter(entry -> entry.activeAt(now) && entry.scope().blocks(channel))
                .findFirst();
    }

    public List<WarningEntry> activeWarnings(UUID playerId, long now) {
        return snapshot(warnings.get(playerId)).stream()
                .filter(entry -> entry.activeAt(now))
                .toList();
    }

    public List<WarningEntry> warningHistory(UUID playerId) {
        return snapshot(warnings.get(playerId));
    }

    public List<MuteEntry> muteHistory(UUID playerId) {
        return snapshot(mutes.get(playerId));
    }

    /**
     * Revokes every active mute, not just one, and reports the last revoked in list order, or
     * empty if none was active.
     */
    public Optional<MuteEntry> unmute(UUID playerId, UUID administratorId, long now) {
        List<MuteEntry> revoked = unmuteAll(playerId, administratorId, now);
        return revoked.isEmpty() ? Optional.empty() : Optional.of(revoked.getLast());
    }

    public List<MuteEntry> unmuteAll(UUID playerId, UUID administratorId, long now) {
        List<MuteEntry> entries = mutes.get(playerId);
        if (entries == null) {
            return List.of();
        }
        List<MuteEntry> revokedEntries = new ArrayList<>();
        synchronized (entries) {
            for (int index = 0; index < entries.size(); index++) {
                MuteEntry entry = entries.get(index);
                // Expired and already revoked mutes are skipped, so their original end state is
                // kept.
                if (entry.activeAt(now)) {
                    // The copy keeps the original id and fields and adds only the revoke time and
                    // administrator.
                    MuteEntry revoked = new MuteEntry(entry.id(), entry.playerId(), entry.scope(), entry.createdAt(),
                            entry.expiresAt(), entry.reason(), entry.administratorId(), entry.internalComment(),
                            entry.relatedMessageId(), now, administratorId);
                    entries.set(index, revoked);
                    revokedEntries.add(revoked);
                }
            }
        }
        return List.copyOf(revokedEntries);
    }

    /**
     * Returns true only when a not yet removed warning with this id exists; an expired warning
     * still qualifies, since the check is on removedAt rather than activeAt.
     */
    public boolean removeWarning(UUID playerId, UUID warningId, UUID administratorId, long now) {
        List<WarningEntry> entries = warnings.get(playerId);
        if (entries == null) {
            return false;
        }
        synchronized (entries) {
            for (int index = 0; index < entries.size(); index++) {
                WarningEntry entry = entries.get(index);
                if (entry.id().equals(warningId) && entry.removedAt() == null) {
                    entries.set(index, new WarningEntry(entry.id(), entry.playerId(), entry.administratorId(),
                            entry.reason(), entry.createdAt(), entry.expiresAt(), entry.comment(),
                            entry.relatedMessageId(), now, administratorId));
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Appends without checking ids, so restoring the same warning twice stores it twice.
     */
    public void restoreWarning(WarningEntry warning) {
        warnings.compute(warning.playerId(), (ignored, existing) -> append(existing, warning));
    }

    public void restoreMute(MuteEntry mute) {
        mutes.compute(mute.playerId(), (ignored, existing) -> append(existing, mute));
    }

    /**
     * Merges snapshots of every player's list and sorts newest first by createdAt.
     */
    public List<WarningEntry> allWarnings() {
        return warnings.values().stream().map(ModerationService::snapshot).flatMap(Collection::stream)
                .sorted((left, right) -> Long.compare(right.createdAt(), left.createdAt()))
                .toList();
    }

    public List<MuteEntry> allMutes() {
        return mutes.values().stream().map(ModerationService::snapshot).flatMap(Collection::stream)
                .sorted((left, right) -> Long.compare(right.createdAt(), left.createdAt()))
                .toList();
    }

    /**
     * Unlike removeWarning, this marks all active warnings at once, leaving expired or removed
     * ones unchanged.
     */
    private void clearActiveWarnings(UUID playerId, UUID administratorId, long now) {
        List<WarningEntry> entries = warnings.get(playerId);
        if (entries == null) {
            return;
        }
        synchronized (entries) {
            for (int index = 0; index < entries.size(); index++) {
                WarningEntry entry = entries.get(index);
                if (entry.activeAt(now)) {
                    entries.set(index, new WarningEntry(entry.id(), entry.playerId(), entry.administratorId(),
                            entry.reason(), entry.createdAt(), entry.expiresAt(), entry.comment(),
                            entry.relatedMessageId(), now, administratorId));
                }
            }
        }
    }

    /**
     * Called inside ConcurrentHashMap.compute, so creating the list and adding to it happen
     * atomically per player; the lock on the list also orders the add against readers holding that
     * lock.
     */
    private static <T> List<T> append(List<T> existing, T value) {
        List<T> result = existing == null ? new ArrayList<>() : existing;
        synchronized (result) {
            result.add(value);
        }
        return result;
    }

    /**
     * Copies under the list's lock so callers get an unmodifiable list that later changes cannot
     * affect; a missing player gives an empty list.
     */
    private static <T> List<T> snapshot(List<T> entries) {
        if (entries == null) {
            return List.of();
        }
        synchronized (entries) {
            return List.copyOf(entries);
        }
    }

    /**
     * automaticMute is null unless this warning brought the active count to three or more.
     */
    public record WarningResult(WarningEntry warning, int activeCount, MuteEntry automaticMute) {
    }
}
