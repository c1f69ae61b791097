/*
 * Immutable record of one chat message: channel, sender, text, send time, sender position with
 * local radius, and clan details. The compact constructor turns a null in any of the eight string
 * fields into "", so readers need no null checks there.
 */
package ru.solrovia.maralyschat.chat;

import java.util.UUID;

public record ChatMessage(
	UUID id,
	ChatChannel channel,
	UUID senderId,
	String senderName,
	String senderRole,
	String text,
	long sentAtEpochMillis,
	String dimension,
	double x,
	double y,
	double z,
	double localRadius,
	String clanId,
	String clanName,
	String clanTag,
	String clanRole
) {
	public ChatMessage {
		senderName = safe(senderName);
		senderRole = safe(senderRole);
		text = safe(text);
		dimension = safe(dimension);
		clanId = safe(clanId);
		clanName = safe(clanName);
		clanTag = safe(clanTag);
		clanRole = safe(clanRole);
	}

	private static String safe(String value) {
		return value == null ? "" : value;
	}
}
