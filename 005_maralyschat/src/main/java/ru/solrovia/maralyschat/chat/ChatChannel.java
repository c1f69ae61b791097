/*
 * Enumerates the four chat channels. fromNetwork maps an out-of-range ordinal to LOCAL, and both
 * key methods append the lowercased name, so CLAN gives "channel.maralyschat.clan" and
 * "tooltip.maralyschat.clan".
 */
package ru.solrovia.maralyschat.chat;

import java.util.Locale;

public enum ChatChannel {
	GLOBAL,
	LOCAL,
	CLAN,
	ADMIN;

	public static ChatChannel fromNetwork(int ordinal) {
		return ordinal >= 0 && ordinal < values().length ? values()[ordinal] : LOCAL;
	}

	public boolean receives(ChatChannel messageChannel) {
		return this == messageChannel;
	}

	public ChatChannel outgoingChannel() {
		return this;
	}

	public boolean isPublicChannel() {
		return this == GLOBAL || this == LOCAL;
	}

	public String translationKey() {
		return "channel.maralyschat." + name().toLowerCase(Locale.ROOT);
	}

	public String tooltipKey() {
		return "tooltip.maralyschat." + name().toLowerCase(Locale.ROOT);
	}
}
