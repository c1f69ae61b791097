/*
 * Reads and writes the fulfillment settings of a product held as a Gson object, for three kinds:
 * bundle item lines, a permission group with a duration, and server commands. Each reader prefers
 * the structured "fulfillment" object and parses the flat "payload" string only when that object
 * is absent or, for privileges, incomplete. Each writer replaces "fulfillment" as a whole and
 * rebuilds "payload" from the same accepted values, which keeps the two in step. configured and
 * summary dispatch on "kind" and reuse the readers. Bundle-line and command limits apply on both
 * read and write.
 */
package ru.solrovia.connector.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Reads and writes product fulfillment, keeping the legacy payload string in sync. */
final class StoreProductDrafts {
    static final int MAX_BUNDLE_LINES = 64;
    static final int MAX_COMMANDS = 20;
    /**
     * 365 days of 86,400 seconds. This is the upper bound for a privilege duration, checked by
     * setPrivilege and configured.
     */
    private static final long MAX_DURATION_SECONDS = 31536000L;

    private StoreProductDrafts() { }

    record BundleLine(String itemID, int count) {
        BundleLine {
            // The id is normalized but not validated here, so setBundle re-checks its format.
            itemID = itemID == null ? "" : itemID.trim().toLowerCase(Locale.ROOT);
            // The count is clamped rather than rejected, e.g. 0 becomes 1 and 100 becomes 64.
            count = Math.max(1, Math.min(64, count));
        }
    }

    record PrivilegeDraft(String group, int amount, char unit) {
        PrivilegeDraft {
            group = group == null ? "" : group.trim();
            amount = Math.max(1, amount);
            // A unit outside m/h/d/w becomes 'd', and an amount below 1 becomes 1. Amounts have no
            // upper cap here, so durationSeconds can still reject them.
            unit = "mhdw".indexOf(Character.toLowerCase(unit)) >= 0 ? Character.toLowerCase(unit) : 'd';
        }
        /**
         * Example: amount 12 with unit 'h' gives "12h".
         */
        String durationToken() { return amount + String.valueOf(unit); }
    }

    /** Legacy payload format: "namespace:item*count,namespace:item*count". */
    static List<BundleLine> bundle(JsonObject product) {
        List<BundleLine> result = new ArrayList<>();
        JsonObject fulfillment = fulfillment(product);
        // An items array, even an empty one, suppresses the payload fallback.
        if (fulfillment.has("items") && fulfillment.get("items").isJsonArray()) {
            for (JsonElement element : fulfillment.getAsJsonArray("items")) {
                if (!element.isJsonObject() || result.size() >= MAX_BUNDLE_LINES) continue;
                JsonObject item = element.getAsJsonObject();
                String itemID = string(item, "itemId");
                // A missing or non-numeric count reads as 1, but an explicit 0 or 65 drops the
                // line.
                int count = integer(item, "count", 1);
                if (validItemID(itemID) && count >= 1 && count <= 64)
                    result.add(new BundleLine(itemID, count));
            }
            return result;
        }
        // Example: "minecraft:diamond*3,minecraft:apple" gives diamond×3 and apple×1.
        // "minecraft:stone*0" is dropped.
        for (String part : string(product, "payload").split(",")) {
            if (part.isBlank() || result.size() >= MAX_BUNDLE_LINES) continue;
            // With a limit of 2, "a:b*2*3" leaves "2*3" as the count text. That fails to parse and
            // falls back to 1.
            String[] pair = part.trim().split("\\*", 2);
            String itemID = pair[0].trim().toLowerCase(Locale.ROOT);
            int count = pair.length == 2 ? parseInteger(pair[1], 1) : 1;
            if (validItemID(itemID) && count >= 1 && count <= 64)
                result.add(new BundleLine(itemID, count));
        }
        return result;
    }

    static void setBundle(JsonObject product, List<BundleLine> lines) {
        JsonArray items = new JsonArray();
        List<String> legacy = new ArrayList<>();
        if (lines != null) for (BundleLine line : lines) {
            // Invalid lines, null lines and lines beyond 64 are skipped silently, unlike
            // setCommands, which rejects the whole write.
            if (line == null || items.size() >= MAX_BUNDLE_LINES
                || !validItemID(line.itemID()) || line.count() < 1 || line.count() > 64) continue;
            JsonObject item = new JsonObject();
            item.addProperty("itemId", line.itemID());
            item.addProperty("count", line.count());
            items.add(item);
            legacy.add(line.itemID() + "*" + line.count());
        }
        // Replacing the whole object removes any group or commands keys left by another kind. An
        // empty list stores an empty items array and an empty payload.
        JsonObject fulfillment = new JsonObject();
        fulfillment.add("items", items);
        product.add("fulfillment", fulfillment);
        product.addProperty("payload", String.join(",", legacy));
    }

    /** Legacy payload format: "group;<amount><m|h|d|w>", defaulting to 7 days. */
    static PrivilegeDraft privilege(JsonObject product) {
        JsonObject fulfillment = fulfillment(product);
        String group = string(fulfillment, "group");
        long seconds = longValue(fulfillment, "durationSeconds", 0L);
        // The structured form is used only with a non-blank group and at least one minute;
        // otherwise the payload is read.
        if (!group.isBlank() && seconds >= 60L) {
            // Example: 172,800 seconds gives "2d", which becomes amount 2 and unit 'd'. 90 seconds
            // truncates to "1m".
            String token = durationToken(seconds);
            return new PrivilegeDraft(group, parseInteger(token.substring(0, token.length() - 1), 7),
                token.charAt(token.length() - 1));
        }
        // Example: "vip;30d" gives group "vip" and token "30d". A payload without ';' keeps the
        // whole text as the group and uses "7d".
        String[] pair = string(product, "payload").split(";", 2);
        String token = pair.length == 2 ? pair[1].trim().toLowerCase(Locale.ROOT) : "7d";
        // The token must be one to four digits followed by a unit, so text such as "30 days"
        // resets to 7 days. The record constructor trims the group.
        if (!token.matches("[0-9]{1,4}[mhdw]")) token = "7d";
        return new PrivilegeDraft(pair.length == 0 ? "" : pair[0], parseInteger(token.substring(0, token.length() - 1), 7),
            token.charAt(token.length() - 1));
    }

    static boolean setPrivilege(JsonObject product, PrivilegeDraft draft) {
        // The group must be 1–64 letters, digits, '_', '.' or '-'. A rejected draft leaves the
        // product untouched.
        if (draft == null || !validGroup(draft.group())) return false;
        long seconds = durationSeconds(draft.amount(), draft.unit());
        // Example: 30m is 1,800 seconds and is accepted. 53w is 32,054,400 seconds, over the cap,
        // and is rejected, as is 0 from an out-of-range amount.
        if (seconds < 60L || seconds > MAX_DURATION_SECONDS) return false;
        JsonObject fulfillment = new JsonObject();
        fulfillment.addProperty("group", draft.group());
        fulfillment.addProperty("durationSeconds", seconds);
        product.add("fulfillment", fulfillment);
        product.addProperty("payload", draft.group() + ";" + draft.durationToken());
        return true;
    }

    /** Legacy payload format: commands separated by ";;". */
    static List<String> commands(JsonObject product) {
        List<String> result = new ArrayList<>();
        JsonObject fulfillment = fulfillment(product);
        if (fulfillment.has("commands") && fulfillment.get("commands").isJsonArray()) {
            // Non-primitive entries are skipped, and at most 20 commands are kept.
            for (JsonElement element : fulfillment.getAsJsonArray("commands")) if (element.isJsonPrimitive()
                && result.size() < MAX_COMMANDS) {
                String command = element.getAsString().trim();
                if (validCommand(command)) result.add(command);
            }
            return result;
        }
        // Example: "say hi;;say bye" gives two commands, and blank parts are dropped.
        for (String part : string(product, "payload").split(";;")) {
            String command = part.trim();
            if (validCommand(command) && result.size() < MAX_COMMANDS) result.add(command);
        }
        return result;
    }

    static boolean setCommands(JsonObject product, List<String> values) {
        JsonArray commands = new JsonArray();
        List<String> legacy = new ArrayList<>();
        if (values != null) for (String value : values) {
            String command = value == null ? "" : value.trim();
            // Any invalid value, including null (which trims to ""), or a 21st command aborts the
            // write and leaves the product unchanged.
            if (!validCommand(command) || commands.size() >= MAX_COMMANDS) return false;
            commands.add(command);
            legacy.add(command);
        }
        // An empty list is also refused, so the product keeps its previous fulfillment.
        if (commands.isEmpty()) return false;
        JsonObject fulfillment = new JsonObject();
        fulfillment.add("commands", commands);
        product.add("fulfillment", fulfillment);
        product.addProperty("payload", String.join(";;", legacy));
        return true;
    }

    static boolean configured(JsonObject product) {
        // The kind is matched as stored, case-sensitively, so "Item" counts as not configured.
        return switch (string(product, "kind")) {
            // A single item is checked through the top-level itemId, not through fulfillment.
            case "item" -> validItemID(string(product, "itemId"));
            case "bundle" -> !bundle(product).isEmpty();
            case "privilege" -> {
                PrivilegeDraft value = privilege(product);
                // The reader does not cap the duration, so the range is checked here. For example,
                // payload "vip;9999w" parses but exceeds a year, so the product is not configured.
                long seconds = durationSeconds(value.amount(), value.unit());
                yield validGroup(value.group()) && seconds >= 60L
                    && seconds <= MAX_DURATION_SECONDS;
            }
            case "command" -> !commands(product).isEmpty();
            default -> false;
        };
    }

    static String summary(JsonObject product, boolean english) {
        return switch (string(product, "kind")) {
            case "bundle" -> english ? "BUNDLE ITEMS · " + bundle(product).size()
                : "ПРЕДМЕТОВ В НАБОРЕ · " + bundle(product).size();
            case "privilege" -> {
                PrivilegeDraft value = privilege(product);
                // A blank group shows a not-set label; otherwise the group and its token appear,
                // e.g. "vip · 30d".
                yield "LUCKPERMS · " + (value.group().isBlank() ? (english ? "NOT SET" : "НЕ НАСТРОЕНО")
                    : value.group() + " · " + value.durationToken());
            }
            case "command" -> english ? "COMMANDS · " + commands(product).size()
                : "КОМАНД · " + commands(product).size();
            default -> "";
        };
    }

    static boolean validCommand(String command) {
        // A command must be non-blank, at most 500 characters and free of line breaks.
        return command != null && !command.isBlank() && command.length() <= 500
            && command.indexOf('\n') < 0 && command.indexOf('\r') < 0;
    }

    private static boolean validItemID(String value) {
        // Only lowercase namespace:path ids pass. Structured itemIds are checked as stored, so
        // uppercase ones are dropped, while payload ids are lowercased first.
        return value != null && value.matches("^[a-z0-9_.-]+:[a-z0-9_./-]+$");
    }

    private static boolean validGroup(String value) {
        return value != null && value.matches("^[A-Za-z0-9_.-]{1,64}$");
    }

    private static long durationSeconds(int amount, char unit) {
        // An amount outside 1–9999 yields 0, which every caller rejects because it is below 60.
        if (amount < 1 || amount > 9999) return 0L;
        long multiplier = switch (Character.toLowerCase(unit)) {
            case 'm' -> 60L; case 'h' -> 3_600L; case 'd' -> 86_400L; case 'w' -> 604_800L; default -> 0L;
        };
        // An overflowing product also yields 0 instead of throwing.
        try { return Math.multiplyExact(amount, multiplier); }
        catch (ArithmeticException ignored) { return 0L; }
    }

    /** Largest whole unit that divides the duration; minutes otherwise. */
    private static String durationToken(long seconds) {
        // The largest unit that divides evenly wins, e.g. 1,209,600 gives "2w" and 90,000 gives
        // "25h".
        if (seconds % 604_800L == 0L) return (seconds / 604_800L) + "w";
        if (seconds % 86_400L == 0L) return (seconds / 86_400L) + "d";
        if (seconds % 3_600L == 0L) return (seconds / 3_600L) + "h";
        // Leftover seconds are truncated, e.g. 150 gives "2m", and anything under a minute still
        // gives "1m".
        return Math.max(1L, seconds / 60L) + "m";
    }

    private static JsonObject fulfillment(JsonObject product) {
        // A missing or non-object value gives a fresh empty object, so the readers see defaults
        // and the product is not modified.
        return product != null && product.has("fulfillment")
            && product.get("fulfillment").isJsonObject()
            ? product.getAsJsonObject("fulfillment") : new JsonObject();
    }

    private static String string(JsonObject object, String field) {
        try { return object != null && object.has(field) && object.get(field).isJsonPrimitive() ? object.get(field).getAsString() : ""; }
        catch (RuntimeException ignored) { return ""; }
    }

    private static int integer(JsonObject object, String field, int fallback) {
        // A non-numeric primitive throws inside getAsInt, and the catch returns the fallback.
        try { return object != null && object.has(field) && object.get(field).isJsonPrimitive() ? object.get(field).getAsInt() : fallback; }
        catch (RuntimeException ignored) { return fallback; }
    }

    private static long longValue(JsonObject object, String field, long fallback) {
        try { return object != null && object.has(field) && object.get(field).isJsonPrimitive() ? object.get(field).getAsLong() : fallback; }
        catch (RuntimeException ignored) { return fallback; }
    }

    private static int parseInteger(String value, int fallback) {
        // Null input throws on trim and is caught, so it returns the fallback like any unparsable
        // text.
        try { return Integer.parseInt(value.trim()); } catch (RuntimeException ignored) { return fallback; }
    }
}
