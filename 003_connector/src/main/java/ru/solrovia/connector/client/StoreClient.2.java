package ru.solrovia.connector.client;

import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "solrovia_connector", value = Dist.CLIENT)
public final class StoreClient {
    private static final Map<String, Map<String, Integer>> CARTS = new LinkedHashMap<>();
    private static final Map<String, Map<String, Product>> KNOWN_PRODUCTS = new LinkedHashMap<>();

    private static final Map<String, Long> CHECKOUT_STARTED_AT = new LinkedHashMap<>();
    private static final Set<String> TRACKED_EXPOSURES = new HashSet<>();
    private static final Set<String> CANCELLED_CATALOG_REQUESTS = new HashSet<>();
    private static long cancelLegacyCatalogUntil;
    private static String analyticsSessionID = UUID.randomUUID().toString();

    private record Product(String id, String revisionId, String kind, String itemId, String title, String description, String mod, String sourceModId, String categorySlug, long price, int maxQuantity, long popularityScore, long weight, String badge, int standardStackSize, String rarity, String registryId) {}

    private record Suggestion(String productID, String title) {}

    private record Showcase(String id, String title, String description, String layout, List<String> productIDs) {}

    private record Category(String id, String slug, String nameRu, String nameEn, String name, boolean active, int position, int productCount, int activeProductCount, int draftProductCount, int archivedProductCount) {}

    private record ExperimentAssignment(String key, String kind, String variant) {}

    /** Loading screen for one catalog request; closing it while pending cancels that request. */
    private static final class StoreLoadingScreen extends StoreStatusScreen {
        private final String requestID;
        private StoreButton retry;
        private boolean pending = true;
        private int ticks;

        private StoreLoadingScreen(String requestID) {
            super(Component.literal("SOLROVIA Store"));
            this.requestID = requestID;
        }

        /**
         * A blank response ID matches any loading screen. Otherwise the ID must equal the one this
         * screen was created for.
         */
        private boolean accepts(String responseRequestID) {
            return responseRequestID.isBlank() || requestID.equals(responseRequestID);
        }

        private void failed(String message) {
            pending = false;
            setStatus(message == null || message.isBlank() ? text("Не удалось загрузить магазин.", "The store could not be loaded.") : message, true);
            if (retry != null) retry.active = true;
        }

        @Override
        protected void init() {
            int buttonWidth = Math.min(150, Math.max(100, width - 48));
            retry = new StoreButton((width - buttonWidth) / 2, height / 2 + 18, buttonWidth, 22,
                    Component.literal(text("ПОВТОРИТЬ", "TRY AGAIN")), true, this::retry);
            // init runs again on every resize. Copying the flag keeps the button disabled while
            // loading and enabled after a failure.
            retry.active = !pending;
            addRenderableWidget(retry);
        }

        private void retry() {
            String nextRequestID = UUID.randomUUID().toString();
            JsonObject body = new JsonObject();
            body.addProperty("requestId", nextRequestID);
            body.addProperty("discoveryVersion", 1);
            // The new screen is installed before the request is sent, so its ID is in place when
            // the response arrives. Retry is only enabled once the request is no longer pending,
            // so the screen being replaced is never pending.
            minecraft.setScreen(new StoreLoadingScreen(nextRequestID));
            request("catalog", body);
        }

        @Override
        public void tick() { ticks++; }

        @Override
        public void onClose() {
            if (pending) {
                // Only a screen closed while still pending records its request ID, so a response
                // that arrives later for it can be recognised as cancelled.
                CANCELLED_CATALOG_REQUESTS.add(requestID);
                // Opens a 30-second window (now + 30 000 ms) during which cancelLegacyCatalogUntil
                // is in the future.
                cancelLegacyCatalogUntil = System.currentTimeMillis() + 30_000L;
                // The set is capped at 16 IDs. A HashSet has no order, so the entry dropped is
                // whichever one iterates first, not necessarily the oldest.
                while (CANCELLED_CATALOG_REQUESTS.size() > 16) {
                    CANCELLED_CATALOG_REQUESTS.remove(CANCELLED_CATALOG_REQUESTS.iterator().next());
                }
            }
            super.onClose();
        }

        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            chrome(graphics, "SOLROVIA / STORE", pending
                    ? text("ЗАГРУЖАЕМ КАТАЛОГ", "LOADING CATALOG")
                    : text("МАГАЗИН НЕДОСТУПЕН", "STORE UNAVAILABLE"));
            if (pending) {
                // Cycles one to three dots every 8 ticks: ticks 0–7 show ".", 8–15 show "..",
                // 16–23 show "...", and tick 24 starts over.
                String dots = ".".repeat(1 + (ticks / 8 % 3));
                graphics.drawCenteredString(font, text("Проверяем сервер, цены и баланс", "Checking server, prices and balance") + dots,
                        width / 2, height / 2 - 4, 0xFF9C9B99);
            } else {
                graphics.drawCenteredString(font, text("Повтор безопасен: MCoins не списываются.", "Retrying is safe: no MCoins are charged."),
                        width / 2, height / 2 - 4, 0xFF686866);
            }
            super.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    /** Catalog screen with search, filters, suggestions, product grid, cart and analytics controls. */
    private static final class CatalogScreen extends StoreStatusScreen {
        private final JsonObject data;
        private final String serverID;
        private final List<Product> products;
        private final List<Category> categories;

        private final List<Showcase> showcases;
        private final List<Suggestion> suggestions = new ArrayList<>();
        private final boolean serverDiscovery;
        private final ExperimentAssignment densityExperiment;
        private final ExperimentAssignment checkoutExperiment;
        private final List<String> mods = new ArrayList<>();
        private final Map<String, String> modLabels = new LinkedHashMap<>();
        private final Map<String, Product> knownProducts;

        private final Map<String, Integer> cart;
        private final Set<String> ownedPrivilegeProductIDs;
        private EditBox search;
        private String searchValue = "", category = "", mod = "", showcase = "", trackedSearch = "";
        private long searchChangedAt;
        private String requestedSearch = "", discoveryRequestID = "", discoveryError = "";
        private boolean discoveryPending, appendDiscovery;
        private int totalProducts, nextOffset, activeSuggestion;
        private boolean suggestionsVisible = true;
        private boolean hasMore;

        private int contentTop = 106;

        private int animationTicks;

        private int page, pageCount = 1;

        private CatalogScreen(JsonObject data) {
            super(Component.literal("SOLROVIA Store"));
            this.data = data;
            serverID = string(data, "serverId");
            this.products = products(data);
            this.categories = categories(data).stream().filter(Category::active).toList();

            this.showcases = showcases(data);
            this.serverDiscovery = intValue(data, "discoveryVersion") >= 1;
            this.densityExperiment = experiment(data, "catalog_density");
            this.checkoutExperiment = experiment(data, "checkout_assurance");
            trackExposure(densityExperiment, "catalog");
            trackExposure(checkoutExperiment, "checkout");
            // Carts are static and keyed by server ID, so a cart outlives this screen. This
            // constructor edits the shared map in place.
            this.cart = CARTS.computeIfAbsent(serverID, ignored -> new LinkedHashMap<>());
            this.ownedPrivilegeProductIDs = StorePresentation.ownedPrivilegeProductIDs(data);
            this.knownProducts = KNOWN_PRODUCTS.computeIfAbsent(serverID, ignored -> new LinkedHashMap<>());
            // Products from every loaded page build up here, so detail lookups and cart clamping
            // also work for products outside the current response.
            for (Product product : this.products) knownProducts.put(product.id, product);
            // Quantities below 1 are always dropped. Unknown IDs are dropped only without server
            // discovery; with discovery they stay, since they may sit on a page not loaded yet.
            cart.entrySet().removeIf(entry -> entry.getValue() < 1
                    || (!serverDiscovery && !knownProducts.containsKey(entry.getKey())));
            // Known products are clamped to maxQuantity, and unknown IDs keep their quantity. For
            // example, 12 with a maxQuantity of 5 becomes 5.
            cart.replaceAll((id, quantity) -> knownProducts.containsKey(id)
                    ? Math.min(knownProducts.get(id).maxQuantity, quantity) : quantity);
            while (cart.size() > 20) cart.remove(cart.keySet().iterator().next());
            // If the server omits paging fields, the loaded list is treated as the whole result,
            // and the next offset starts right after it.
            totalProducts = data.has("total") ? intValue(data, "total") : products.size();
            hasMore = data.has("hasMore") && data.get("hasMore").getAsBoolean();
            nextOffset = data.has("nextOffset") ? intValue(data, "nextOffset") : products.size();
            updateModFacets(data);
            updateSuggestions(data);
        }

        @Override
        protected void init() {
            boolean narrow = width < 460;
            int actionY = narrow ? 78 : 54;
            int filterY = narrow ? 102 : 78;
            // Content starts 28 px below the filter row: 130 on narrow screens and 106 on wide
            // ones. A row of suggestions adds another 26.
            contentTop = filterY + 28;
            int privacyX = narrow ? 24 : width - 244;
            int searchWidth = narrow ? Math.max(80, width - 48) : Math.max(20, Math.min(220, privacyX - 32));
            search = new EditBox(font, 24, 56, searchWidth, 18,
                    Component.literal((text("Поиск", "Search"))));
            search.setValue(searchValue);
            search.setHint(Component.literal(text("Поиск по названию или моду…", "Search by name or mod…")));
            search.setResponder(value -> {
                searchValue = value;
                searchChangedAt = System.currentTimeMillis();
                page = 0;
                activeSuggestion = 0;
                suggestionsVisible = true;
                // Without server discovery the local filter is applied right away.
                if (!serverDiscovery) {
                    rebuildWidgets();
                }
                // In local mode, rebuildWidgets replaced the search box, so focus is moved to the
                // new box to keep typing uninterrupted.
                setFocused(search);
            });
            addRenderableWidget(search);

            int actionGap = 6;
            int analyticsWidth = narrow ? Math.max(54, (width - 48 - actionGap * 2) / 3) : 84;
            int ordersWidth = narrow ? analyticsWidth : 62;
            int checkoutWidth = narrow
                    ? Math.max(54, width - 48 - actionGap * 2 - analyticsWidth - ordersWidth)
                    : 62;
            StoreButton analytics = new StoreButton(privacyX, actionY, analyticsWidth, 20,
                    Component.literal(StoreAnalyticsConsent.enabled()
                            ? text("ДАННЫЕ: ВКЛ", "DATA: ON") : text("ДАННЫЕ: ВЫКЛ", "DATA: OFF")),
                    false, () -> {
                        boolean enabled = StoreAnalyticsConsent.toggle();
                        // A new session ID plus cleared exposure and checkout tracking keep events
                        // sent after a toggle from linking to earlier ones.
                        analyticsSessionID = UUID.randomUUID().toString();
                        TRACKED_EXPOSURES.clear();
                        CHECKOUT_STARTED_AT.clear();
                        setStatus(enabled ? text("Обезличенная аналитика магазина включена.", "Anonymous store analytics enabled.")
                                : text("Аналитика выключена; новые события не отправляются.", "Analytics disabled; no new events are sent."), false);
                        if (enabled) {
                            // The refreshed screen is built first because its constructor records
                            // experiment exposures under the new session before catalog_view is
                            // sent.
                            CatalogScreen refreshed = new CatalogScreen(data);
                            track("catalog_view", null, withExperiment(
                                    analyticsMetrics("resultCount", products.size()),
                                    refreshed.densityExperiment, "catalog"));
                            minecraft.setScreen(refreshed);
                        } else rebuildWidgets();
                    });
            analytics.setTooltip(Tooltip.create(Component.literal(text("Только этапы магазина. Без SOLROVIA ID, IP и поисковых фраз. Сырые события удаляются за 90 дней.", "Store steps only. No SOLROVIA ID, IP, or search text. Raw events expire within 90 days."))));
            addRenderableWidget(analytics);
            addRenderableWidget(new StoreButton(narrow
                    ? 24 + analyticsWidth + actionGap : width - 154, actionY, ordersWidth, 20,
                    Component.literal(text("ЗАКАЗЫ", "ORDERS")), false,
                    () -> request("orders", new JsonObject())));
            StoreButton checkoutButton = new StoreButton(narrow
                    ? 24 + analyticsWidth + actionGap + ordersWidth + actionGap : width - 86, actionY,
                    checkoutWidth, 20,
                    Component.literal(text("ОПЛАТИТЬ", "CHECKOUT")), true, this::checkout);
            // Checkout is blocked while a checkout for this server is in progress, or while the
            // cart holds a privilege the player already owns.
            checkoutButton.active = !CHECKOUT_STARTED_AT.containsKey(serverID)
                    && !cartHasOwnedPrivilege();
            addRenderableWidget(checkoutButton);

            int filterCount = showcases.isEmpty() ? 3 : 4;
            // For example, width 480 with four filters gives (480 − 48 − 3·8) / 4 = 102 px, with a
            // minimum of 54.
            int filterWidth = Math.max(54, (width - 48 - (filterCount - 1) * 8) / filterCount);
            addRenderableWidget(new StoreButton(24, filterY, filterWidth, 20,
                    Component.literal(trim(font, categoryLabel(), filterWidth - 8)), false, this::nextCategory)
                    .hint(text("Фильтр категории. Нажмите для следующего значения.", "Category filter. Press for the next value.")));
            addRenderableWidget(new StoreButton(32 + filterWidth, filterY, filterWidth, 20,
                    Component.literal(trim(font, modLabel(), filterWidth - 8)), false, this::nextMod)
                    .hint(text("Фильтр по моду. Нажмите для следующего значения.", "Mod filter. Press for the next value.")));
            int cartX = 40 + filterWidth * 2;
            if (!showcases.isEmpty()) {
                addRenderableWidget(new StoreButton(cartX, filterY, filterWidth, 20,
                        Component.literal(trim(font, showcaseLabel(), filterWidth - 8)), false, this::nextShowcase)
                        .hint(text("Фильтр подборки. Нажмите для следующего значения.", "Collection filter. Press for the next value.")));
                cartX += filterWidth + 8;
            }
            addRenderableWidget(new StoreButton(cartX, filterY, filterWidth, 20,
                    Component.literal(trim(font, text("КОРЗИНА · ", "CART · ") + cart.values().stream()
                            .mapToInt(Integer::intValue).sum(), filterWidth - 8)), true,
                    () -> minecraft.setScreen(new CartScreen(this))));

            if (serverDiscovery && suggestionsVisible && !discoveryPending && !searchValue.trim().isBlank()
                    && !suggestions.isEmpty()) {
                int shown = Math.min(3, suggestions.size());
                int suggestionGap = 6;
                int suggestionWidth = Math.max(54, (width - 48 - suggestionGap * (shown - 1)) / shown);
                for (int index = 0; index < shown; index++) {
                    Suggestion suggestion = suggestions.get(index);
                    int x = 24 + index * (suggestionWidth + suggestionGap);
                    // The last suggestion stretches to the right margin, taking up the rounding
                    // remainder of the integer division.
                    int buttonWidth = index == shown - 1 ? Math.max(54, width - 24 - x) : suggestionWidth;
                    // The lambda needs an effectively final copy of the loop index.
                    int selected = index;
                    StoreButton button = new StoreButton(x, contentTop, buttonWidth, 20,
                            Component.literal(trim(font, suggestion.title, buttonWidth - 10)),
                            activeSuggestion == index, () -> chooseSuggestion(selected));
                    button.setTooltip(Tooltip.create(Component.literal(text(
                            "Перейти к товару: ", "Open product: ") + suggestion.title)));
                    addRenderableWidget(button);
                }
                contentTop += 26;
            }

            boolean compact = densityExperiment != null
                    && "treatment".equals(densityExperiment.variant);
            int gap = compact ? 6 : 8;
            int cardHeight = compact ? 62 : 70;
            int rowStride = cardHeight + gap;
            // For example, width 800 in the standard layout gives 768 / 126 = 6 columns, capped at
            // 5. Card width is then (768 − 4·8) / 5 = 147.
            int columns = Math.max(1, Math.min(compact ? 6 : 5,
                    (width - 32) / (compact ? 112 : 126)));
            int cardWidth = Math.max(compact ? 102 : 112,
                    (width - 32 - (columns - 1) * gap) / columns);
            // For example, height 480 with contentTop 106 gives (480 − 106 − 34) / 78 = 4 rows,
            // and always at least 1.
            int rows = Math.max(1, (height - contentTop - 34) / rowStride);
            int perPage = Math.max(1, columns * rows);
            List<Product> filtered = filteredProducts();
            // Ceiling division: 21 items at 20 per page gives 2 pages. An empty list still counts
            // as 1 page.
            pageCount = Math.max(1, (filtered.size() + perPage - 1) / perPage);
            // Pulls the page back into range after filtering or resizing shrinks the page count.
            page = Math.max(0, Math.min(page, pageCount - 1));
            int from = Math.min(filtered.size(), page * perPage);
            int to = Math.min(filtered.size(), from + perPage);
            int index = 0;
            for (Product product : filtered.subList(from, to)) {
                int x = 16 + index % columns * (cardWidth + gap);
                int y = contentTop + index / columns * rowStride;
                // Cards that would reach into the bottom 32 px are not added.
                if (y + cardHeight > height - 32) break;
                addRenderableWidget(new ProductButton(x, y, cardWidth, cardHeight, product,
                        ownsPermanent(product), () -> {
                            track("product_view", product, withExperiment(
                                    analyticsMetrics("amountMcoin", product.price),
                                    densityExperiment, "catalog"));
                            minecraft.setScreen(new ProductDetailsScreen(this, product));
                        }));
                index++;
            }

            // The empty state offers a retry after a discovery error, or a filter reset when
            // filters are active. With neither, it shows no button.
            if (!discoveryPending && filtered.isEmpty()) {
                int buttonWidth = Math.min(170, Math.max(100, width - 64));
                if (!discoveryError.isBlank()) {
                    addRenderableWidget(new StoreButton((width - buttonWidth) / 2,
                            Math.min(height - 58, contentTop + 38), buttonWidth, 20,
                            Component.literal(text("ПОВТОРИТЬ", "TRY AGAIN")), true,
                            this::retryDiscovery));
                } else if (hasActiveFilters()) {
                    addRenderableWidget(new StoreButton((width - buttonWidth) / 2,
                            Math.min(height - 58, contentTop + 38), buttonWidth, 20,
                            Component.literal(text("СБРОСИТЬ ФИЛЬТРЫ", "RESET FILTERS")), false,
                            this::resetFilters));
                }
            }
        }

        private boolean hasActiveFilters() {
            return !searchValue.trim().isBlank() || !category.isBlank()
                    || !mod.isBlank() || !showcase.isBlank();
        }

        private void resetFilters() {
            searchValue = ""; requestedSearch = ""; trackedSearch = "";
            category = ""; mod = ""; showcase = "";
            suggestions.clear();
            suggestionsVisible = false; page = 0;
            // With server discovery, results are fetched again from offset 0 as a replacement
            // rather than an append.
            if (serverDiscovery) requestDiscovery(0, false); else rebuildWidgets();
        }

        /**
         * Repeats the failed request: an append continues at nextOffset, and a fresh search starts
         * at 0.
         */
        private void retryDiscovery() { requestDiscovery(appendDiscovery ? nextOffset : 0, appendDiscovery); }

        private void chooseSuggestion(int index) {
            // Suggestions can change after the buttons were built, so a stale index is ignored.
            if (index < 0 || index >= suggestions.size()) return;
            Suggestion suggestion = suggestions.get(index);
            Product product = knownProducts.get(suggestion.productID);
            if (product != null) {
                track("product_view", product, withExperiment(
                        analyticsMetrics("amountMcoin", product.price),
                        densityExperiment, "search"));
                minecraft.setScreen(new ProductDetailsScreen(this, product));
            } else {
                // A suggestion whose product is not loaded falls back to a server search for its
                // title, with the suggestion row hidden.
                searchValue = suggestion.title; searchChangedAt = 0; suggestionsVisible = false;
                requestDiscovery(0, false);
            }
        }

    }
}
