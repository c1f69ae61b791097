package ru.solrovia.maralyschat.chat;

/**
 * Packs the displayed staff role and the LuckPerms prefix into the one senderRole field as
 * "prefix\u001Frole". A value without the separator is a plain role, such as "AI" or
 * "ADVERTISEMENT", and is read back unchanged.
 */
public final class SenderPresentation {
	private static final char SEPARATOR = '\u001F';
	/**
	 * The senderRole wire limit and the role_name column size.
	 */
	private static final int MAX_LENGTH = 64;

	private SenderPresentation() {
	}

	/**
	 * The role keeps priority: it is cut to 64 characters and the prefix to what is left, e.g. a
	 * 21-character role leaves 42 characters for the prefix.
	 */
	public static String encode(String displayedRole, String luckPermsPrefix) {
		String role = cut(displayedRole == null ? "" : displayedRole, MAX_LENGTH);
		String prefix = luckPermsPrefix == null ? "" : luckPermsPrefix.replace(String.valueOf(SEPARATOR), "");
		if (prefix.isBlank() || role.length() >= MAX_LENGTH - 1) {
			return role;
		}
		return cut(prefix, MAX_LENGTH - 1 - role.length()) + SEPARATOR + role;
	}

	public static String role(String encoded) {
		String value = encoded == null ? "" : encoded;
		return value.substring(value.indexOf(SEPARATOR) + 1);
	}

	public static String prefix(String encoded) {
		String value = encoded == null ? "" : encoded;
		int separator = value.indexOf(SEPARATOR);
		return separator < 0 ? "" : value.substring(0, separator);
	}

	private static String cut(String value, int length) {
		return value.length() <= length ? value : value.substring(0, length);
	}
}
