/*
 * Turns moderation duration text such as "30m", "12h" or "7d" into milliseconds, using -1 for
 * "permanent" and an empty result for anything unparseable.
 */
package ru.solrovia.maralyschat.moderation;

import java.time.Duration;
import java.util.Locale;
import java.util.OptionalLong;

public final class DurationParser {
    private DurationParser() {
    }

    public static OptionalLong parseMillis(String input) {
        if (input == null) {
            return OptionalLong.empty();
        }
        String value = input.trim().toLowerCase(Locale.ROOT);
        if (value.equals("permanent")) {
            return OptionalLong.of(-1);
        }
        // One digit plus a unit is the shortest form, so shorter input such as "m" alone is
        // rejected.
        if (value.length() < 2) {
            return OptionalLong.empty();
        }
        try {
            long amount = Long.parseLong(value.substring(0, value.length() - 1));
            if (amount <= 0) {
                return OptionalLong.empty();
            }
            // The last character picks the unit, e.g. "90m" gives 5,400,000 ms; any other suffix
            // yields empty.
            Duration duration = switch (value.charAt(value.length() - 1)) {
                case 'm' -> Duration.ofMinutes(amount);
                case 'h' -> Duration.ofHours(amount);
                case 'd' -> Duration.ofDays(amount);
                default -> null;
            };
            return duration == null ? OptionalLong.empty() : OptionalLong.of(duration.toMillis());
        } catch (NumberFormatException | ArithmeticException ignored) {
            return OptionalLong.empty();
        }
    }
}
