/*
 * Turns raw catalog values (a loading flag, error text, status strings, kind and rarity codes, a
 * catalog JSON object) into screen states, Russian or English labels and ownership checks. All
 * methods are static and keep no state. Codes are trimmed and lowercased with the root locale
 * before matching, so " Item " and "ITEM" get the same label. ownedPrivilegeProductIDs builds the
 * owned-id set that ownsPermanentPrivilege and cartContainsOwnedPrivilege then test against.
 */
package ru.solrovia.connector.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/** Catalog-screen state and label rules, kept free of widget code. */
final class StorePresentation {
    /**
     * EMPTY_FILTERED and EMPTY_CATALOG both mean zero results; catalogState picks between them by
     * whether filters are active.
     */
    enum CatalogState { CONTENT, LOADING, ERROR, EMPTY_CATALOG, EMPTY_FILTERED }

    private StorePresentation() { }

    /** Loading has priority; existing results are shown even when an error is present. */
    static CatalogState catalogState(boolean loading, String error, int resultCount, boolean activeFilters) {
        if (loading) return CatalogState.LOADING;
        // Example: loading false, error "timeout", 3 results gives CONTENT; with 0 results it
        // gives ERROR; with 0 results, a blank error and active filters it gives EMPTY_FILTERED.
        if (resultCount > 0) return CatalogState.CONTENT;
        if (error != null && !error.isBlank()) return CatalogState.ERROR;
        return activeFilters ? CatalogState.EMPTY_FILTERED : CatalogState.EMPTY_CATALOG;
    }

    static String kindLabel(String kind, boolean english) {
        // "command" is labelled as a service, and a null or unknown kind falls back to the generic
        // product label.
        return switch (normalized(kind)) {
            case "item" -> english ? "Item" : "Предмет";
            case "bundle" -> english ? "Bundle" : "Набор";
            case "privilege" -> english ? "Privilege" : "Привилегия";
            case "command" -> english ? "Service" : "Услуга";
            default -> english ? "Product" : "Товар";
        };
    }

    /** English capitalizes the identifier; Russian maps known rarities and falls back to the identifier. */
    static String rarityLabel(String rarity, boolean english) {
        // Underscores become spaces first, so "very_rare" shows as "Very rare" in English and,
        // having no Russian mapping, as "very rare" in Russian.
        String normalized = normalized(rarity).replace('_', ' ');
        if (normalized.isBlank()) return "";
        if (english) return Character.toUpperCase(normalized.charAt(0)) + normalized.substring(1);
        return switch (normalized) {
            case "common" -> "Обычная";
            case "uncommon" -> "Необычная";
            case "rare" -> "Редкая";
            case "epic" -> "Эпическая";
            default -> normalized;
        };
    }

    /** First non-blank of localized title, item name and registry id. */
    static String fallbackTitle(String localizedTitle, String itemName, String registryID) {
        if (localizedTitle != null && !localizedTitle.isBlank()) return localizedTitle.trim();
        if (itemName != null && !itemName.isBlank()) return itemName.trim();
        if (registryID != null && !registryID.isBlank()) return registryID.trim();
        // Used only when all three inputs are null or blank.
        return "SOLROVIA";
    }

    static boolean isArchivedProduct(String status) {
        return "archived".equals(normalized(status));
    }

    static String lifecycleAction(String status) {
        // Returns the opposite of the current state: archived gives "restore", and any other
        // status, including null, gives "archive".
        return isArchivedProduct(status) ? "restore" : "archive";
    }

    static String categoryLifecycleMessage(boolean nextActive, int activeProducts, boolean english) {
        // Negative counts are clamped, so -2 prints as 0.
        int affected = Math.max(0, activeProducts);
        if (english) {
            return nextActive
                ? "Restoring will return active products to the catalog: " + affected + "."
                : "Hiding will remove active products from the catalog: " + affected + ". Products stay active.";
        }
        return nextActive
            ? "После восстановления в каталог вернутся активные товары: " + affected + "."
            : "После скрытия из каталога исчезнут активные товары: " + affected + ". Сами товары останутся активными.";
    }

    static boolean checkoutRetryReady(long startedAtMillis, long nowMillis, long timeoutMillis) {
        // Example: start 1000, now 6000, timeout 5000 gives true; now 5999 gives false. A zero
        // start or timeout, or a clock earlier than the start, always gives false.
        return startedAtMillis > 0L && timeoutMillis > 0L
            && nowMillis >= startedAtMillis && nowMillis - startedAtMillis >= timeoutMillis;
    }

    /** Matches only an exact product id from the owned set. */
    static boolean ownsPermanentPrivilege(String productID, Set<String> ownedProductIDs) {
        // The match is exact and case-sensitive, and the owned set holds lowercase canonical
        // UUIDs, so an uppercase product id never matches.
        return productID != null && !productID.isBlank()
            && ownedProductIDs != null && ownedProductIDs.contains(productID);
    }

    static boolean cartContainsOwnedPrivilege(Iterable<String> cartProductIDs, Set<String> ownedProductIDs) {
        // Without an owned set there is nothing to match, so the cart is not scanned.
        if (cartProductIDs == null || ownedProductIDs == null || ownedProductIDs.isEmpty()) return false;
        for (String productID : cartProductIDs) if (ownsPermanentPrivilege(productID, ownedProductIDs)) return true;
        return false;
    }

    /** Owned ids are accepted only when the eligibility block belongs to the catalog's server; at most 128 UUIDs. */
    static Set<String> ownedPrivilegeProductIDs(JsonObject catalog) {
        if (catalog == null || !catalog.has("privilegeEligibility")
            || !catalog.get("privilegeEligibility").isJsonObject()) return Set.of();
        JsonObject eligibility = catalog.getAsJsonObject("privilegeEligibility");
        // Server ids are compared ignoring case. If both sides lack serverId, both read as empty
        // strings and compare equal.
        if (!string(catalog, "serverId").equalsIgnoreCase(string(eligibility, "serverId"))
            || !eligibility.has("ownedProductIds")
            || !eligibility.get("ownedProductIds").isJsonArray()) return Set.of();
        Set<String> result = new HashSet<>();
        for (JsonElement element : eligibility.getAsJsonArray("ownedProductIds")) {
            // Non-primitive entries are skipped. After 128 ids are accepted, the loop keeps
            // running but adds nothing more.
            if (!element.isJsonPrimitive() || result.size() >= 128) continue;
            // Round-tripping through UUID stores the canonical lowercase form and silently drops
            // strings that do not parse.
            try { result.add(UUID.fromString(element.getAsString()).toString()); }
            catch (IllegalArgumentException ignored) { }
        }
        // The returned set is immutable, so callers cannot change the cached ownership.
        return Set.copyOf(result);
    }

    private static String string(JsonObject object, String field) {
        // A missing field, a non-primitive field, or any failure while reading gives "" rather
        // than null.
        try { return object != null && object.has(field) && object.get(field).isJsonPrimitive() ? object.get(field).getAsString() : ""; }
        catch (RuntimeException ignored) { return ""; }
    }

    private static String normalized(String value) {
        // Mapping null to "" means the switch statements never receive null.
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
