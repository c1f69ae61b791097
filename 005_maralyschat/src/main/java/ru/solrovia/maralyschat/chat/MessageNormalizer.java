/*
 * Cleans outgoing chat text and routes prefix shortcuts to the global channel; the duplicate-check
 * form is the delivery form lowercased with Locale.ROOT.
 */
package ru.solrovia.maralyschat.chat;

import java.util.Locale;

public final class MessageNormalizer {
	private MessageNormalizer() {
	}

	public static String sanitizeForDelivery(String raw) {
		if (raw == null) {
			return "";
		}

		StringBuilder builder = new StringBuilder(raw.length());
		boolean pendingSpace = false;
		for (int index = 0; index < raw.length();) {
			int codePoint = raw.codePointAt(index);
			index += Character.charCount(codePoint);
			// ISO control characters, tabs and newlines included, are dropped without leaving a
			// space, so "a\tb" becomes "ab".
			if (Character.isISOControl(codePoint)) {
				continue;
			}
			if (Character.isWhitespace(codePoint)) {
				// A whitespace run becomes one space only when text precedes it and more text
				// follows, so "  a   b  " becomes "a b".
				pendingSpace = builder.length() > 0;
				continue;
			}
			if (pendingSpace) {
				builder.append(' ');
				pendingSpace = false;
			}
			builder.appendCodePoint(codePoint);
		}
		return builder.toString();
	}

	public static String normalizeForDuplicateCheck(String raw) {
		String cleaned = sanitizeForDelivery(raw);
		return cleaned.toLowerCase(Locale.ROOT);
	}

	public record RoutedInput(ChatChannel channel, String text) {
	}

	public static RoutedInput routeShortcut(String raw, ChatChannel selectedChannel) {
		return routeShortcut(raw, selectedChannel, true, "!");
	}

	public static RoutedInput routeShortcut(String raw, ChatChannel selectedChannel,
	                                        boolean enabled, String configuredPrefix) {
		String value = raw == null ? "" : raw;
		// A null or blank prefix, or one longer than four characters, falls back to "!".
		String prefix = configuredPrefix == null || configuredPrefix.trim().isEmpty()
			|| configuredPrefix.length() > 4 ? "!" : configuredPrefix;
		if (!enabled) {
			return new RoutedInput(selectedChannel, value);
		}
		// An escaped prefix stays in the selected channel and only the backslash is removed:
		// "\!hi" keeps "!hi", while "!hi" goes to GLOBAL as "hi".
		if (value.startsWith("\\" + prefix)) {
			return new RoutedInput(selectedChannel, value.substring(1));
		}
		if (value.startsWith(prefix)) {
			return new RoutedInput(ChatChannel.GLOBAL, value.substring(prefix.length()));
		}
		return new RoutedInput(selectedChannel, value);
	}
}
