package ru.solrovia.tickets;

/**
 * An archived ticket, kept unchanged, with the time it was deleted and who deleted it. The
 * retention purge writes "Система" as the deleter.
 */
public record DeletedTicketRecord(TicketRecord ticket, long deletedAt, String deletedByAdminName) {
}
