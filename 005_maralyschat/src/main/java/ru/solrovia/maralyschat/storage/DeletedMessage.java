/*
 * Pairs a deleted archived message with the ids of its recipients.
 */
package ru.solrovia.maralyschat.storage;

import java.util.List;
import java.util.UUID;

public record DeletedMessage(ArchiveRow message, List<UUID> recipientIds) {
}
