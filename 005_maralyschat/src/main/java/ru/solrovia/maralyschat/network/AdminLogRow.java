/*
 * Holds one chat log row for admin views, with player id and channel as text.
 */
package ru.solrovia.maralyschat.network;

import java.util.UUID;

public record AdminLogRow(UUID id, String channel, long sentAt, String playerName, String playerId,
                          String role, String text, boolean deleted, String details) {
}
