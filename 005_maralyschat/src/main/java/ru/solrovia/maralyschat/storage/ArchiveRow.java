/*
 * Holds one archived chat message with its sender, role, position, clan details and deletion
 * state.
 */
package ru.solrovia.maralyschat.storage;

public record ArchiveRow(String id, String channel, String playerId, String playerName, String roleName,
                         long sentAt, String text, String dimension, double x, double y, double z,
                         String clanId, String clanName, String clanTag, boolean deleted, String deletionReason) {
}
