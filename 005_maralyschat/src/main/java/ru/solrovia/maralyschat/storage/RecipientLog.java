/*
 * Records whether a recipient got a message, with an optional distance and reason.
 */
package ru.solrovia.maralyschat.storage;

import java.util.UUID;

public record RecipientLog(UUID playerId, String playerName, boolean delivered, Double distance, String reason) {
}
