package ru.solrovia.connector.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.client.gui.components.EditBox;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "solrovia_connector", value = Dist.CLIENT)
public final class StoreClient {
    /**
     * Idempotency key per server ID. It is removed on any cart change so the next checkout mints a
     * fresh one.
     */
    private static final Map<String, String> CHECKOUT_KEYS = new LinkedHashMap<>();
    /**
     * A server ID present here means a checkout request is in flight; it blocks both cart changes
     * and a repeat checkout.
     */
    private static final Map<String, Long> CHECKOUT_STARTED_AT = new LinkedHashMap<>();
    /**
     * Server IDs in this set also lock the cart, even with no request in flight.
     */
    private static final Set<String> CHECKOUT_UNCERTAIN = new HashSet<>();
    private static String analyticsSessionID = UUID.randomUUID().toString();

    private record Product(
            String id,
            String revisionId,
            String kind,
            String itemId,
            String title,
            String description,
            String mod,
            String sourceModId,
            String categorySlug,
            long price,
            int maxQuantity,
            long popularityScore,
            long weight,
            String badge,
            int standardStackSize,
            String rarity,
            String registryId
    ) {}

    private record Suggestion(String productID, String title) {}

    private record Showcase(
            String id,
            String title,
            String description,
            String layout,
            List<String> productIDs
    ) {}

    private record Category(
            String id,
            String slug,
            String nameRu,
            String nameEn,
            String name,
            boolean active,
            int position,
            int productCount,
            int activeProductCount,
            int draftProductCount,
            int archivedProductCount
    ) {}

    private static final class CatalogScreen extends StoreStatusScreen {
        private final JsonObject data;
        private final String serverID;
        private final List<Product> products;
        private final List<Category> categories;
        private final List<Showcase> showcases;
        private final List<Suggestion> suggestions = new ArrayList<>();
        private final boolean serverDiscovery;
        private final ExperimentAssignment densityExperiment;
        private final List<String> mods = new ArrayList<>();
        private final Map<String, String> modLabels = new LinkedHashMap<>();
        private final Map<String, Product> knownProducts;
        private final Map<String, Integer> cart;
        private final Set<String> ownedPrivilegeProductIDs;
        private EditBox search;
        private String searchValue = "";
        private String category = "";
        private String mod = "";
        private String showcase = "";
        private String requestedSearch = "";
        private String discoveryRequestID = "";
        private String discoveryError = "";
        private boolean discoveryPending;
        private boolean appendDiscovery;
        private int totalProducts;
        private boolean hasMore;
        private int nextOffset;
        private int page;
        private int pageCount = 1;
        private int activeSuggestion;

        private boolean add(Product product) {
            if (cartMutationLocked()) {
                setStatus(cartLockedMessage(), true);
                return false;
            }
            if (ownsPermanent(product)) {
                setStatus(ownedPrivilegeMessage(), true);
                return false;
            }
            int value = cart.getOrDefault(product.id, 0);
            // The 20-line limit applies only to new lines; products already in the cart can still
            // be incremented.
            if (value == 0 && cart.size() >= 20) {
                setStatus(text("В корзине может быть не более 20 позиций.", "The cart can contain up to 20 products."), true);
                return false;
            }
            // The quantity never exceeds maxQuantity. Once the cap is reached, further adds leave
            // it unchanged.
            cart.put(product.id, Math.min(product.maxQuantity, value + 1));
            CHECKOUT_KEYS.remove(serverID);
            setStatus(text("Добавлено: ", "Added: ") + product.title + " × " + cart.get(product.id), false);
            track(
                    "add_to_cart",
                    product,
                    withExperiment(
                            analyticsMetrics(
                                    "cartLines", cart.size(),
                                    "quantity", 1,
                                    "amountMcoin", product.price
                            ),
                            densityExperiment,
                            "catalog"
                    )
            );
            rebuildWidgets();
            return true;
        }

        private boolean setQuantity(Product product, int quantity) {
            if (cartMutationLocked()) {
                return false;
            }
            int previous = cart.getOrDefault(product.id, 0);
            // A permanently owned privilege may be reduced or removed but never increased.
            if (ownsPermanent(product) && quantity > previous) {
                return false;
            }
            // Any quantity below 1, including negatives, removes the line.
            if (quantity < 1) {
                cart.remove(product.id);
            } else {
                cart.put(product.id, Math.min(product.maxQuantity, quantity));
            }
            CHECKOUT_KEYS.remove(serverID);
            int normalized = cart.getOrDefault(product.id, 0);
            // Tracking uses the change after capping. Example: previous 3, requested 1 records
            // remove_from_cart with quantity 2 and amount price × 2.
            if (normalized != previous) {
                track(
                        normalized > previous ? "add_to_cart" : "remove_from_cart",
                        product,
                        withExperiment(
                                analyticsMetrics(
                                        "cartLines", cart.size(),
                                        "quantity", Math.abs(normalized - previous),
                                        "amountMcoin", product.price * Math.abs(normalized - previous)
                                ),
                                densityExperiment,
                                "cart"
                        )
                );
            }
            return true;
        }

        private boolean ownsPermanent(Product product) {
            return StorePresentation.ownsPermanentPrivilege(product.id, ownedPrivilegeProductIDs);
        }

        private boolean cartHasOwnedPrivilege() {
            return StorePresentation.cartContainsOwnedPrivilege(cart.keySet(), ownedPrivilegeProductIDs);
        }

        private String ownedPrivilegeMessage() {
            return text(
                    "Эта привилегия уже принадлежит вам постоянно. Удалите её из корзины.",
                    "This privilege is already owned permanently. Remove it from the cart."
            );
        }

        private boolean cartMutationLocked() {
            return CHECKOUT_STARTED_AT.containsKey(serverID) || CHECKOUT_UNCERTAIN.contains(serverID);
        }

        private String cartLockedMessage() {
            return text(
                    "Состав корзины зафиксирован до результата оплаты. Повторите оплату или откройте заказы.",
                    "The cart is locked until checkout is resolved. Retry checkout or open orders."
            );
        }

        private List<Product> filteredProducts() {
            // In server discovery the server has already filtered and sorted, so the list is
            // returned as received.
            if (serverDiscovery) {
                return new ArrayList<>(products);
            }
            List<Product> result = new ArrayList<>();
            String needle = searchValue.trim().toLowerCase(Locale.ROOT);
            for (Product product : products) {
                Showcase selectedShowcase = showcases.stream()
                        .filter(value -> value.id.equals(showcase))
                        .findFirst()
                        .orElse(null);
                // A product is dropped when a collection is selected and does not list it. With no
                // collection selected there is no filter.
                if (selectedShowcase != null && !selectedShowcase.productIDs.contains(product.id)) {
                    continue;
                }
                if (!category.isBlank() && !category.equals(product.categorySlug)) {
                    continue;
                }
                if (!mod.isBlank() && !mod.equals(product.mod)) {
                    continue;
                }
                // The search text matches title, mod or itemId, case-insensitively under
                // Locale.ROOT.
                if (!needle.isBlank()
                        && !product.title.toLowerCase(Locale.ROOT).contains(needle)
                        && !product.mod.toLowerCase(Locale.ROOT).contains(needle)
                        && !product.itemId.toLowerCase(Locale.ROOT).contains(needle)) {
                    continue;
                }
                result.add(product);
            }
            Showcase selectedShowcase = showcases.stream()
                    .filter(value -> value.id.equals(showcase))
                    .findFirst()
                    .orElse(null);
            // With no collection, heavier weight comes first, with popularity as the tie-break.
            // With a collection, the order follows its productIDs list; every kept product is in
            // that list.
            result.sort(
                    selectedShowcase == null
                            ? (left, right) -> {
                                int weight = Long.compare(right.weight, left.weight);
                                return weight != 0 ? weight : Long.compare(right.popularityScore, left.popularityScore);
                            }
                            : (left, right) -> Integer.compare(
                                    selectedShowcase.productIDs.indexOf(left.id),
                                    selectedShowcase.productIDs.indexOf(right.id)
                            )
            );
            return result;
        }

        private void updateModFacets(JsonObject response) {
            mods.clear();
            modLabels.clear();
            // Server facets keep the server's order and return before the case-insensitive sort
            // that applies only to the list derived locally. A blank name falls back to the ID.
            if (serverDiscovery && response.has("facets") && response.get("facets").isJsonObject()) {
                JsonObject facets = response.getAsJsonObject("facets");
                JsonArray values = facets.has("mods") && facets.get("mods").isJsonArray()
                        ? facets.getAsJsonArray("mods")
                        : new JsonArray();
                for (JsonElement element : values) {
                    if (!element.isJsonObject()) {
                        continue;
                    }
                    JsonObject value = element.getAsJsonObject();
                    String id = string(value, "id");
                    if (!id.isBlank() && !mods.contains(id)) {
                        mods.add(id);
                        String label = string(value, "name");
                        modLabels.put(id, label.isBlank() ? id : label);
                    }
                }
                return;
            }
            for (Product product : products) {
                if (!product.mod.isBlank() && !mods.contains(product.mod)) {
                    mods.add(product.mod);
                    modLabels.put(product.mod, product.mod);
                }
            }
            mods.sort(String.CASE_INSENSITIVE_ORDER);
        }

        private void updateSuggestions(JsonObject response) {
            suggestions.clear();
            // At most 8 suggestions are kept. Titles fall back to itemId, and entries without a
            // product ID or title are skipped.
            if (response != null && response.has("suggestions") && response.get("suggestions").isJsonArray()) {
                for (JsonElement element : response.getAsJsonArray("suggestions")) {
                    if (!element.isJsonObject()) {
                        continue;
                    }
                    JsonObject value = element.getAsJsonObject();
                    String productID = string(value, "productId");
                    String title = string(value, english() ? "titleEn" : "titleRu");
                    if (title.isBlank()) {
                        title = string(value, "itemId");
                    }
                    if (productID.isBlank() || title.isBlank()) {
                        continue;
                    }
                    suggestions.add(new Suggestion(productID, title));
                    if (suggestions.size() >= 8) {
                        break;
                    }
                }
                // Clamps the highlighted index into the new list. An empty list gives 0, because
                // min(x, -1) is raised back to 0.
                activeSuggestion = Math.max(0, Math.min(activeSuggestion, suggestions.size() - 1));
                return;
            }
        }

        private void requestDiscovery(int offset, boolean append) {
            if (!serverDiscovery) {
                return;
            }
            // A fresh request ID marks every earlier in-flight response as superseded.
            discoveryRequestID = UUID.randomUUID().toString();
            discoveryPending = true;
            discoveryError = "";
            appendDiscovery = append;
            requestedSearch = searchValue.trim();
            JsonObject body = new JsonObject();
            body.addProperty("requestId", discoveryRequestID);
            body.addProperty("query", requestedSearch);
            body.addProperty("category", category);
            body.addProperty("mod", mod);
            // With no collection selected the field is sent as an explicit JSON null rather than
            // being left out.
            if (showcase.isBlank()) {
                body.add("showcaseId", JsonNull.INSTANCE);
            } else {
                body.addProperty("showcaseId", showcase);
            }
            // An empty query asks for the featured order; any text switches to relevance ranking.
            body.addProperty("sort", requestedSearch.isBlank() ? "featured" : "relevance");
            body.addProperty("locale", english() ? "en" : "ru");
            body.addProperty("limit", 100);
            body.addProperty("offset", Math.max(0, offset));
            request("discover", body);
            rebuildWidgets();
            // Rebuilding the widgets recreates the search box, so focus is restored to let typing
            // continue.
            if (search != null) {
                setFocused(search);
                search.setFocused(true);
            }
        }

        private void applyDiscovery(JsonObject response) {
            // Responses to superseded discovery requests are ignored.
            if (!string(response, "requestId").equals(discoveryRequestID)) {
                return;
            }
            List<Product> pageProducts = products(response);
            if (appendDiscovery) {
                // Appended pages are de-duplicated by product ID, so an item that shifts between
                // server pages is listed once.
                Set<String> known = new HashSet<>();
                for (Product product : products) {
                    known.add(product.id);
                }
                for (Product product : pageProducts) {
                    if (known.add(product.id)) {
                        products.add(product);
                    }
                }
                page++;
            } else {
                products.clear();
                products.addAll(pageProducts);
                page = 0;
            }
            // knownProducts is only added to, never cleared, so cart lines picked on earlier pages
            // or under other filters can still be priced and sent at checkout.
            for (Product product : pageProducts) {
                knownProducts.put(product.id, product);
            }
            // Without total or nextOffset in the response, the count of products loaded so far is
            // used for both.
            totalProducts = response.has("total") ? intValue(response, "total") : products.size();
            hasMore = response.has("hasMore") && response.get("hasMore").getAsBoolean();
            nextOffset = response.has("nextOffset") ? intValue(response, "nextOffset") : products.size();
            if (response.has("facets")) {
                data.add("facets", response.get("facets").deepCopy());
            }
            JsonArray productJSON = response.has("products") && response.get("products").isJsonArray()
                    ? response.getAsJsonArray("products").deepCopy()
                    : new JsonArray();
            // The raw JSON in data is kept in step with products: appended on paging and replaced
            // on a new query.
            if (appendDiscovery) {
                JsonArray stored = data.has("products") && data.get("products").isJsonArray()
                        ? data.getAsJsonArray("products")
                        : new JsonArray();
                for (JsonElement element : productJSON) {
                    stored.add(element.deepCopy());
                }
                data.add("products", stored);
            } else {
                data.add("products", productJSON);
            }
            updateModFacets(response);
            updateSuggestions(response);
            discoveryPending = false;
            discoveryError = "";
            rebuildWidgets();
            if (search != null) {
                setFocused(search);
            }
        }

        private void discoveryFailed(JsonObject response, String message) {
            // Failures of superseded requests are ignored. A blank message is replaced by the
            // generic refresh error.
            if (string(response, "requestId").equals(discoveryRequestID)) {
                discoveryPending = false;
                discoveryError = message == null || message.isBlank()
                        ? text("Не удалось обновить каталог.", "The catalog could not be refreshed.")
                        : message;
                setStatus(discoveryError, true);
                rebuildWidgets();
            }
        }

        private void nextCategory() {
            int current = -1;
            for (int index = 0; index < categories.size(); index++) {
                if (categories.get(index).slug.equals(category)) {
                    current = index;
                }
            }
            // Cycles through the categories and, after the last one, back to all categories. If no
            // slug matches, it starts at the first.
            current++;
            category = current >= categories.size() ? "" : categories.get(current).slug;
            // Picking a category clears the selected collection; returning to all categories
            // leaves it as it is.
            if (!category.isBlank()) {
                showcase = "";
            }
            track(
                    "filter",
                    null,
                    withExperiment(analyticsMetrics("categorySlug", category), densityExperiment, "catalog")
            );
            page = 0;
            if (serverDiscovery) {
                requestDiscovery(0, false);
            } else {
                rebuildWidgets();
            }
        }

        private void nextMod() {
            int current = mod.isBlank() ? -1 : mods.indexOf(mod);
            mod = ++current >= mods.size() ? "" : mods.get(current);
            // Server mode reports the mod ID itself. Local mode reports the sourceModId of the
            // first product with that mod.
            String sourceModID = serverDiscovery ? mod : "";
            if (!serverDiscovery) {
                for (Product product : products) {
                    if (product.mod.equals(mod)) {
                        sourceModID = product.sourceModId;
                        break;
                    }
                }
            }
            track(
                    "filter",
                    null,
                    withExperiment(analyticsMetrics("sourceModId", sourceModID), densityExperiment, "catalog")
            );
            page = 0;
            if (serverDiscovery) {
                requestDiscovery(0, false);
            } else {
                rebuildWidgets();
            }
        }

        private String categoryLabel() {
            for (Category value : categories) if (value.slug.equals(category)) return trim(font, value.name, 150);
            return text("ВСЕ КАТЕГОРИИ", "ALL CATEGORIES");
        }

        private String modLabel() {
            return mod.isBlank() ? text("ВСЕ МОДЫ", "ALL MODS") : trim(font, modLabels.getOrDefault(mod, mod), 150);
        }

        private void nextShowcase() {
            int current = -1;
            for (int index = 0; index < showcases.size(); index++) if (showcases.get(index).id.equals(showcase)) current = index;
            current++;
            showcase = current >= showcases.size() ? "" : showcases.get(current).id;
            page = 0;
            if (serverDiscovery) requestDiscovery(0, false); else rebuildWidgets();
        }

        private String showcaseLabel() {
            for (Showcase value : showcases) if (value.id.equals(showcase)) return trim(font, value.title, 150);
            return text("ПОДБОРКИ", "COLLECTIONS");
        }

        @Override public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
            // Scrolling down first steps through pages already loaded. Only on the last one does
            // it fetch the next server batch, and never while a request is pending. Scrolling up
            // only moves back through loaded pages.
            if (scrollY < 0.0 && page + 1 < pageCount) {
                page++;
                rebuildWidgets();
                return true;
            }
            if (scrollY < 0.0 && serverDiscovery && hasMore && !discoveryPending) {
                requestDiscovery(nextOffset, true);
                return true;
            }
            if (scrollY > 0.0 && page > 0) {
                page--;
                rebuildWidgets();
                return true;
            }
            return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        }

        private void checkout() {
            checkout(this);
        }

        /**
         * Status messages go to the given screen, so the checkout can be driven from a screen
         * other than the catalog.
         */
        private void checkout(StoreStatusScreen feedback) {
            // A checkout already in flight is reported as progress, not as an error, and nothing
            // is sent again.
            if (CHECKOUT_STARTED_AT.containsKey(serverID)) {
                feedback.setStatus(
                        text("Платёж уже проверяется…", "The checkout is already being verified…"),
                        false
                );
                return;
            }
            if (cart.isEmpty()) {
                feedback.setStatus(text(
                        "Сначала добавьте товар в корзину.",
                        "Add a product to the cart first."
                ), true);
                trackCheckout("checkout_blocked", "empty_cart", 0L);
                return;
            }
            if (data.has("checkoutAvailable") && !data.get("checkoutAvailable").getAsBoolean()) {
                feedback.setStatus(text("Оплата временно на паузе.", "Checkout is temporarily paused."), true);
                trackCheckout("checkout_blocked", "server_unavailable", 0L);
                return;
            }
            if (cartHasOwnedPrivilege()) {
                feedback.setStatus(ownedPrivilegeMessage(), true);
                trackCheckout("checkout_blocked", "privilege_already_permanent", 0L);
                return;
            }
            // Lines whose product is not in knownProducts add nothing here, but the loop below
            // then blocks them as stale. Example: price 150 × quantity 3 = 450, which is refused
            // against a balance of 400.
            long total = 0L;
            for (Map.Entry<String, Integer> entry : cart.entrySet()) {
                Product product = knownProducts.get(entry.getKey());
                if (product != null) total += product.price * entry.getValue();
            }
            if (total > longValue(data, "balanceMcoin")) {
                feedback.setStatus(text(
                        "Недостаточно MCoins для этой корзины.",
                        "Not enough MCoins for this cart."
                ), true);
                trackCheckout("checkout_blocked", "wallet_insufficient_funds", 0L);
                return;
            }
            JsonObject body = new JsonObject();
            // The key is created once per server and reused on every retry until the cart changes.
            // Each cart mutation drops it, so a different cart always gets a new key while a retry
            // of the same cart sends the same one.
            body.addProperty(
                    "idempotencyKey",
                    CHECKOUT_KEYS.computeIfAbsent(serverID, ignored -> UUID.randomUUID().toString())
            );
            JsonArray lines = new JsonArray();
            for (Map.Entry<String, Integer> entry : cart.entrySet()) {
                Product product = knownProducts.get(entry.getKey());
                // A missing product or a blank revisionId stops the whole checkout. No partial
                // line list is sent.
                if (product == null || product.revisionId.isBlank()) {
                    feedback.setStatus(text(
                            "Каталог изменился. Откройте магазин заново.",
                            "The catalog changed. Reopen the store."
                    ), true);
                    trackCheckout("checkout_blocked", "stale_revision", 0L);
                    return;
                }
                JsonObject line = new JsonObject();
                line.addProperty("productId", entry.getKey());
                line.addProperty("revisionId", product.revisionId);
                line.addProperty("quantity", entry.getValue());
                lines.add(line);
            }
            body.add("lines", lines);
            body.addProperty(
                    "analyticsSessionId",
                    StoreAnalyticsConsent.enabled() ? analyticsSessionID : ""
            );
            // The cart lock is set only after every guard and the body build have passed, so an
            // early return never leaves the cart frozen. From here until the result, add and
            // setQuantity refuse changes and a second checkout only reports that verification is
            // running.
            CHECKOUT_STARTED_AT.put(serverID, System.currentTimeMillis());
            trackCheckout("checkout_start", "", 0L);
            feedback.setStatus(text("Проверяем цены и баланс…", "Checking prices and balance…"), false);
            feedback.refreshWidgets();
            request("checkout", body);
        }

    }

}
