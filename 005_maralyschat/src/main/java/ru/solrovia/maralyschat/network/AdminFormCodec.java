package ru.solrovia.maralyschat.network;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Panel forms as one string: "key=value&key=value", in the map's order. '%', '&' and '=' inside
 * keys and values are written as %25, %26 and %3D; everything else, Cyrillic included, is kept
 * as it is, so the text stays short.
 */
public final class AdminFormCodec {
    private AdminFormCodec() {
    }

    /**
     * Values are written with String.valueOf, so booleans become "true"/"false" and enums their
     * names. A null value is written as "".
     */
    public static String encode(Map<String, ?> values) {
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            if (!result.isEmpty()) result.append('&');
            result.append(escape(entry.getKey())).append('=')
                    .append(escape(entry.getValue() == null ? "" : String.valueOf(entry.getValue())));
        }
        return result.toString();
    }

    /**
     * Never throws. Null, blank or anything that is not a form (a part without '=', an empty key,
     * a broken escape) gives an empty map, so a plain reason such as "спам" has no "reason" key.
     */
    public static Map<String, String> decode(String encoded) {
        Map<String, String> result = new LinkedHashMap<>();
        if (encoded == null || encoded.isBlank()) return result;
        try {
            for (String part : encoded.split("&", -1)) {
                int separator = part.indexOf('=');
                if (separator <= 0) return new LinkedHashMap<>();
                result.put(unescape(part.substring(0, separator)), unescape(part.substring(separator + 1)));
            }
        } catch (RuntimeException malformed) {
            return new LinkedHashMap<>();
        }
        return result;
    }

    /**
     * Only "true" and "false", in any case, are read; anything else gives the default.
     */
    public static boolean bool(Map<String, String> form, String key, boolean defaultValue) {
        String value = form.get(key);
        if ("true".equalsIgnoreCase(value)) return true;
        if ("false".equalsIgnoreCase(value)) return false;
        return defaultValue;
    }

    /**
     * A missing or unparsable value gives the default; a parsed one is clamped, so "99999999"
     * with a maximum of 3,600,000 gives 3,600,000.
     */
    public static long longValue(Map<String, String> form, String key, long defaultValue, long minimum, long maximum) {
        try {
            return Math.clamp(Long.parseLong(form.get(key).trim()), minimum, maximum);
        } catch (RuntimeException invalid) {
            return defaultValue;
        }
    }

    public static int integer(Map<String, String> form, String key, int defaultValue, int minimum, int maximum) {
        return (int) longValue(form, key, defaultValue, minimum, maximum);
    }

    /**
     * NaN and infinities count as unparsable.
     */
    public static double decimal(Map<String, String> form, String key, double defaultValue, double minimum, double maximum) {
        try {
            double value = Double.parseDouble(form.get(key).trim());
            return Double.isFinite(value) ? Math.clamp(value, minimum, maximum) : defaultValue;
        } catch (RuntimeException invalid) {
            return defaultValue;
        }
    }

    private static String escape(String value) {
        return value.replace("%", "%25").replace("&", "%26").replace("=", "%3D");
    }

    private static String unescape(String value) {
        StringBuilder result = new StringBuilder(value.length());
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if (character == '%') {
                result.append((char) Integer.parseInt(value.substring(index + 1, index + 3), 16));
                index += 2;
            } else {
                result.append(character);
            }
        }
        return result.toString();
    }
}
