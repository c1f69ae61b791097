/*
 * Formats balances and durations for display, clamping negative inputs to zero first.
 */
package ru.solrovia.connector;

import java.util.Locale;

final class DisplayFormats {
    private DisplayFormats() {}

    static String mcoin(long value) {
        // Groups thousands with spaces, so 1234567 becomes 1 234 567.
        return String.format(Locale.ROOT, "%,d", Math.max(0L, value)).replace(',', ' ');
    }

    static String compactMcoin(long value) {
        value = Math.max(0L, value);
        if (value < 1_000L) return Long.toString(value);
        // Switching at 999,500 keeps rounding from printing 1000K; 999,500 itself shows as 1M.
        if (value < 999_500L) return compact(value, 1_000d, "K");
        if (value < 999_500_000L) return compact(value, 1_000_000d, "M");
        return compact(value, 1_000_000_000d, "B");
    }

    private static String compact(long value, double divisor, String suffix) {
        double amount = value / divisor;
        // Below 10, one decimal is kept and a trailing .0 is dropped: 1,500 gives 1.5K and 2,000
        // gives 2K.
        String formatted = amount >= 10d
                ? String.format(Locale.ROOT, "%.0f", amount)
                : String.format(Locale.ROOT, "%.1f", amount).replace(".0", "");
        return formatted + suffix;
    }

    static String time(long seconds) {
        seconds = Math.max(0L, seconds);
        long hours = seconds / 3600L;
        long minutes = (seconds % 3600L) / 60L;
        // Leftover seconds are dropped, so 3725 gives 1ч 2м.
        return hours + "ч " + minutes + "м";
    }
}
