/*
 * Encodes advertisement styling as a compact metadata string "#RRGGBB;flags" and reads it back.
 * metadata() masks the color to 24 bits and writes it as six uppercase hex digits, then appends b,
 * i and d for bold, italic and unread-marking. The readers split the string at the first
 * semicolon. Example: metadata(0xE0A458, true, false, true) gives "#E0A458;bd".
 */
package ru.solrovia.maralyschat.chat;

import java.util.Locale;

public final class AdvertisementPresentation {
	public static final String ROLE = "ADVERTISEMENT";
	public static final int DEFAULT_COLOR = 0xE0A458;

	private AdvertisementPresentation() {
	}

	public static String metadata(int color, boolean bold, boolean italic, boolean markUnread) {
		String flags = (bold ? "b" : "") + (italic ? "i" : "") + (markUnread ? "d" : "");
		return String.format(Locale.ROOT, "#%06X;%s", color & 0xFFFFFF, flags);
	}

	public static boolean isAdvertisement(String senderRole) {
		return ROLE.equalsIgnoreCase(SenderPresentation.role(senderRole));
	}

	/**
	 * With no semicolon the whole string is read as the color; a null, empty or malformed color
	 * yields DEFAULT_COLOR.
	 */
	public static int color(String metadata) {
		String safeMetadata = metadata == null ? "" : metadata;
		int separator = safeMetadata.indexOf(';');
		String encodedColor = separator < 0 ? safeMetadata : safeMetadata.substring(0, separator);
		return parseColor(encodedColor, DEFAULT_COLOR);
	}

	public static boolean bold(String metadata) {
		return flags(metadata).indexOf('b') >= 0;
	}

	public static boolean italic(String metadata) {
		return flags(metadata).indexOf('i') >= 0;
	}

	public static boolean markUnread(String metadata) {
		return flags(metadata).indexOf('d') >= 0;
	}

	public static int parseColor(String value, int fallback) {
		// The value is trimmed and may start with '#', but exactly six characters must remain, so
		// "#FFF" returns the fallback.
		String text = value == null ? "" : value.trim();
		if (text.startsWith("#")) {
			text = text.substring(1);
		}
		if (text.length() != 6) {
			return fallback;
		}
		try {
			return Integer.parseInt(text, 16);
		} catch (NumberFormatException ignored) {
			return fallback;
		}
	}

	private static String flags(String metadata) {
		String safeMetadata = metadata == null ? "" : metadata;
		int separator = safeMetadata.indexOf(';');
		if (separator < 0) {
			return "";
		}
		return safeMetadata.substring(separator + 1).toLowerCase(Locale.ROOT);
	}
}
