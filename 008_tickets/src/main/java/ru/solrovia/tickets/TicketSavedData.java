/*
 * Keeps the server's tickets in world save data held by the overworld. New tickets get increasing
 * numbers, and status changes replace records in place. Closed tickets move to a deleted list,
 * either through an admin or automatically once they have stayed closed for the retention period,
 * and deleted entries drop out for good after a longer period. Each public method except add and
 * get first purges with the current time, so results leave out expired entries, and every change
 * calls setDirty so the game writes the data back through save.
 */
package ru.solrovia.tickets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class TicketSavedData extends SavedData {
    private static final String DATA_NAME = "solrovia_tickets";
    /**
     * 48 hours in milliseconds (48 × 60 × 60 × 1000 = 172,800,000); a CLOSED ticket whose
     * statusChangedAt is at least this far in the past is moved to the deleted list.
     */
    private static final long CLOSED_RETENTION_MILLIS = 48L * 60L * 60L * 1000L;
    /**
     * Seven days in milliseconds (604,800,000); deleted entries whose deletedAt is at least this
     * old are dropped for good.
     */
    private static final long DELETED_RETENTION_MILLIS = 7L * 24L * 60L * 60L * 1000L;

    /**
     * Supplies the empty constructor for a world with no stored entry and load for an existing
     * one.
     */
    private static final Factory<TicketSavedData> FACTORY = new Factory<>(
            TicketSavedData::new,
            TicketSavedData::load
    );

    /**
     * Live tickets in insertion order, which newestFirst relies on: add appends, so the last
     * element is the most recent.
     */
    private final List<TicketRecord> tickets = new ArrayList<>();
    /**
     * Archived tickets in the order they were appended, which newestDeletedFirst reverses.
     */
    private final List<DeletedTicketRecord> deletedTickets = new ArrayList<>();
    /**
     * Number the next add hands out; load keeps it above every number it reads so restored tickets
     * are not renumbered into.
     */
    private long nextTicketNumber = 1L;

    /**
     * Returns the instance kept by the overworld's data storage under DATA_NAME, creating an empty
     * one when nothing is stored yet.
     */
    public static TicketSavedData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
    }

    /**
     * Rebuilds state from NBT; entries lacking either UUID are skipped instead of failing the
     * whole load.
     */
    private static TicketSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        TicketSavedData data = new TicketSavedData();
        ListTag storedTickets = tag.getList("Tickets", Tag.TAG_COMPOUND);

        for (int i = 0; i < storedTickets.size(); i++) {
            CompoundTag stored = storedTickets.getCompound(i);
            if (!stored.hasUUID("Id") || !stored.hasUUID("ReporterId")) {
                continue;
            }

            // Example: with next at 1 and stored numbers 3 and 7, next becomes 4 then 8; an entry
            // missing Number or holding 0 or less takes the current next (say 8) and pushes it to
            // 9.
            long ticketNumber = stored.contains("Number") ? stored.getLong("Number") : data.nextTicketNumber;
            if (ticketNumber < 1L) {
                ticketNumber = data.nextTicketNumber;
            }
            data.nextTicketNumber = Math.max(data.nextTicketNumber, ticketNumber + 1L);

            TicketStatus status = TicketStatus.fromStorage(stored.getString("Status"));
            long createdAt = stored.getLong("CreatedAt");
            // Entries without StatusChangedAt fall back to the creation time, so the 48-hour
            // closed clock then counts from creation.
            long statusChangedAt = stored.contains("StatusChangedAt") ? stored.getLong("StatusChangedAt") : createdAt;
            String additionalAdminNames = stored.getString("AdditionalAdminNames");
            // Falls back to the singular AdditionalAdminName key when the plural key is absent or
            // blank, since getString yields an empty string for a missing key.
            if (additionalAdminNames.isBlank()) {
                additionalAdminNames = stored.getString("AdditionalAdminName");
            }
            data.tickets.add(new TicketRecord(
                    stored.getUUID("Id"),
                    ticketNumber,
                    stored.getUUID("ReporterId"),
                    stored.getString("ReporterName"),
                    stored.getString("Subject"),
                    stored.getString("Message"),
                    stored.getString("AttachmentUrl"),
                    createdAt,
                    status,
                    statusChangedAt,
                    stored.getString("ProcessingAdminName"),
                    stored.getString("ClosedByAdminName"),
                    additionalAdminNames
            ));
        }

        // The saved counter can only raise next, never lower it, so numbers derived from the
        // entries above still win.
        if (tag.contains("NextTicketNumber")) {
            data.nextTicketNumber = Math.max(data.nextTicketNumber, tag.getLong("NextTicketNumber"));
        }

        ListTag storedDeletedTickets = tag.getList("DeletedTickets", Tag.TAG_COMPOUND);
        for (int i = 0; i < storedDeletedTickets.size(); i++) {
            CompoundTag deletedTag = storedDeletedTickets.getCompound(i);
            CompoundTag stored = deletedTag.getCompound("Ticket");
            if (!stored.hasUUID("Id") || !stored.hasUUID("ReporterId")) {
                continue;
            }

            // Unlike the live list, a missing Number reads as 0 here and is then replaced by the
            // current next.
            long ticketNumber = stored.getLong("Number");
            if (ticketNumber < 1L) {
                ticketNumber = data.nextTicketNumber;
            }
            data.nextTicketNumber = Math.max(data.nextTicketNumber, ticketNumber + 1L);

            TicketStatus status = TicketStatus.fromStorage(stored.getString("Status"));
            long createdAt = stored.getLong("CreatedAt");
            long statusChangedAt = stored.contains("StatusChangedAt") ? stored.getLong("StatusChangedAt") : createdAt;
            String additionalAdminNames = stored.getString("AdditionalAdminNames");
            if (additionalAdminNames.isBlank()) {
                additionalAdminNames = stored.getString("AdditionalAdminName");
            }

            TicketRecord ticket = new TicketRecord(
                    stored.getUUID("Id"),
                    ticketNumber,
                    stored.getUUID("ReporterId"),
                    stored.getString("ReporterName"),
                    stored.getString("Subject"),
                    stored.getString("Message"),
                    stored.getString("AttachmentUrl"),
                    createdAt,
                    status,
                    statusChangedAt,
                    stored.getString("ProcessingAdminName"),
                    stored.getString("ClosedByAdminName"),
                    additionalAdminNames
            );

            // A missing DeletedAt reads as 0, which makes the entry old enough to be removed by
            // the purge below.
            data.deletedTickets.add(new DeletedTicketRecord(
                    ticket,
                    deletedTag.getLong("DeletedAt"),
                    deletedTag.getString("DeletedByAdminName")
            ));
        }
        // Applies retention that ran out while the server was off; closed tickets move first, so
        // entries moved here get deletedAt near now and survive the deleted purge.
        data.purgeExpiredClosed(System.currentTimeMillis());
        data.purgeExpiredDeleted(System.currentTimeMillis());
        return data;
    }

    /**
     * Creates an ACTIVE ticket with a random id and the next number, created and status-changed at
     * the same moment, with empty admin fields; unlike the other methods it does not purge.
     */
    public TicketRecord add(UUID reporterId, String reporterName, String subject, String message, String attachmentUrl) {
        long now = System.currentTimeMillis();
        TicketRecord ticket = new TicketRecord(
                UUID.randomUUID(),
                nextTicketNumber++,
                reporterId,
                reporterName,
                subject,
                message,
                attachmentUrl,
                now,
                TicketStatus.ACTIVE,
                now,
                "",
                "",
                ""
        );

        tickets.add(ticket);
        setDirty();
        return ticket;
    }

    /**
     * Searches only live tickets; deleted entries are never returned.
     */
    public Optional<TicketRecord> find(UUID id) {
        purgeExpired(System.currentTimeMillis());
        return tickets.stream()
                .filter(ticket -> ticket.id().equals(id))
                .findFirst();
    }

    /**
     * Returns the first live ticket with that number, or empty.
     */
    public Optional<TicketRecord> findByNumber(long number) {
        purgeExpired(System.currentTimeMillis());
        return tickets.stream()
                .filter(ticket -> ticket.number() == number)
                .findFirst();
    }

    /**
     * Replaces the matching record at its index, keeping list order; when the status already
     * equals the requested one, the record and its timestamp stay untouched and nothing is marked
     * dirty. Empty means no live ticket has that id.
     */
    public Optional<TicketRecord> updateStatus(UUID id, TicketStatus status, String adminName, String additionalAdminNames) {
        purgeExpired(System.currentTimeMillis());
        for (int i = 0; i < tickets.size(); i++) {
            TicketRecord current = tickets.get(i);
            if (!current.id().equals(id)) {
                continue;
            }
            if (current.status() == status) {
                return Optional.of(current);
            }

            TicketRecord updated = current.withStatus(status, System.currentTimeMillis(), adminName, additionalAdminNames);
            tickets.set(i, updated);
            setDirty();
            return Optional.of(updated);
        }

        return Optional.empty();
    }

    /**
     * Only a CLOSED ticket with that number qualifies; the first match leaves the live list and is
     * recorded as deleted by the given admin, starting its seven-day period now. Returns empty
     * when the number belongs to an active or in-progress ticket or to none.
     */
    public Optional<TicketRecord> archiveClosedByNumber(long number, String deletedByAdminName) {
        purgeExpired(System.currentTimeMillis());
        for (int i = 0; i < tickets.size(); i++) {
            TicketRecord ticket = tickets.get(i);
            if (ticket.number() != number || ticket.status() != TicketStatus.CLOSED) {
                continue;
            }

            tickets.remove(i);
            deletedTickets.add(new DeletedTicketRecord(ticket, System.currentTimeMillis(), deletedByAdminName));
            setDirty();
            return Optional.of(ticket);
        }

        return Optional.empty();
    }

    /**
     * Copies, reverses and trims: with 5 tickets and maximum 3 it returns the last three added,
     * newest first; maximum 0 gives an empty list, and a negative one is rejected by subList. The
     * result is unmodifiable.
     */
    public List<TicketRecord> newestFirst(int maximum) {
        purgeExpired(System.currentTimeMillis());
        List<TicketRecord> result = new ArrayList<>(tickets);
        Collections.reverse(result);
        if (result.size() > maximum) {
            return List.copyOf(result.subList(0, maximum));
        }
        return List.copyOf(result);
    }

    /**
     * Same as newestFirst over deleted entries, ordered by when they were appended to the deleted
     * list.
     */
    public List<DeletedTicketRecord> newestDeletedFirst(int maximum) {
        purgeExpired(System.currentTimeMillis());
        List<DeletedTicketRecord> result = new ArrayList<>(deletedTickets);
        Collections.reverse(result);
        if (result.size() > maximum) {
            return List.copyOf(result.subList(0, maximum));
        }
        return List.copyOf(result);
    }

    /**
     * Closed tickets are moved first so that anything moved in this call gets deletedAt equal to
     * now and cannot be dropped by the deleted purge in the same pass.
     */
    private void purgeExpired(long now) {
        purgeExpiredClosed(now);
        purgeExpiredDeleted(now);
    }

    private void purgeExpiredClosed(long now) {
        boolean changed = false;
        // Walks backwards so removing index i does not shift the entries still to be checked.
        for (int i = tickets.size() - 1; i >= 0; i--) {
            TicketRecord ticket = tickets.get(i);
            if (ticket.status() == TicketStatus.CLOSED && now - ticket.statusChangedAt() >= CLOSED_RETENTION_MILLIS) {
                tickets.remove(i);
                // Automatic moves record a fixed name in place of an admin.
                deletedTickets.add(new DeletedTicketRecord(ticket, now, "Система"));
                changed = true;
            }
        }
        if (changed) {
            setDirty();
        }
    }

    private void purgeExpiredDeleted(long now) {
        // Example: an entry deleted 8 days ago gives 691,200,000 ms, at least 604,800,000, so it
        // is removed.
        boolean removed = deletedTickets.removeIf(ticket -> now - ticket.deletedAt() >= DELETED_RETENTION_MILLIS);
        if (removed) {
            setDirty();
        }
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag storedTickets = new ListTag(tickets.size());
        for (TicketRecord ticket : tickets) {
            CompoundTag stored = new CompoundTag();
            stored.putUUID("Id", ticket.id());
            stored.putLong("Number", ticket.number());
            stored.putUUID("ReporterId", ticket.reporterId());
            stored.putString("ReporterName", ticket.reporterName());
            stored.putString("Subject", ticket.subject());
            stored.putString("Message", ticket.message());
            stored.putString("AttachmentUrl", ticket.attachmentUrl());
            stored.putLong("CreatedAt", ticket.createdAt());
            stored.putString("Status", ticket.status().name());
            stored.putLong("StatusChangedAt", ticket.statusChangedAt());
            stored.putString("ProcessingAdminName", ticket.processingAdminName());
            stored.putString("ClosedByAdminName", ticket.closedByAdminName());
            stored.putString("AdditionalAdminNames", ticket.additionalAdminNames());
            storedTickets.add(stored);
        }
        tag.put("Tickets", storedTickets);
        ListTag storedDeletedTickets = new ListTag(deletedTickets.size());
        for (DeletedTicketRecord deleted : deletedTickets) {
            CompoundTag stored = new CompoundTag();
            stored.put("Ticket", saveTicket(deleted.ticket()));
            stored.putLong("DeletedAt", deleted.deletedAt());
            stored.putString("DeletedByAdminName", deleted.deletedByAdminName());
            storedDeletedTickets.add(stored);
        }
        tag.put("DeletedTickets", storedDeletedTickets);
        // Persisting the counter keeps numbers increasing even after the highest-numbered entries
        // have been purged.
        tag.putLong("NextTicketNumber", nextTicketNumber);
        return tag;
    }

    /**
     * Uses the same keys as the live loop in save, so load reads both lists with the same key
     * names.
     */
    private static CompoundTag saveTicket(TicketRecord ticket) {
        CompoundTag stored = new CompoundTag();
        stored.putUUID("Id", ticket.id());
        stored.putLong("Number", ticket.number());
        stored.putUUID("ReporterId", ticket.reporterId());
        stored.putString("ReporterName", ticket.reporterName());
        stored.putString("Subject", ticket.subject());
        stored.putString("Message", ticket.message());
        stored.putString("AttachmentUrl", ticket.attachmentUrl());
        stored.putLong("CreatedAt", ticket.createdAt());
        stored.putString("Status", ticket.status().name());
        stored.putLong("StatusChangedAt", ticket.statusChangedAt());
        stored.putString("ProcessingAdminName", ticket.processingAdminName());
        stored.putString("ClosedByAdminName", ticket.closedByAdminName());
        stored.putString("AdditionalAdminNames", ticket.additionalAdminNames());
        return stored;
    }
}
