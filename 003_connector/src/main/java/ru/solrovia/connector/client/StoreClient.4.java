package ru.solrovia.connector.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "solrovia_connector", value = Dist.CLIENT)
public final class StoreClient {
    private static final int ERROR = -38057;
    private static final Map<String, Long> CHECKOUT_STARTED_AT = new LinkedHashMap<>();
    /**
     * Servers here had their last checkout released after a timeout. These sets are static, so
     * they outlive every screen instance and are keyed by server ID rather than by screen.
     */
    private static final Set<String> CHECKOUT_UNCERTAIN = new HashSet<>();

    private record Product(String id, String revisionId, String kind, String itemId, String title,
                           String description, String mod, String sourceModId, String categorySlug,
                           long price, int maxQuantity, long popularityScore, long weight, String badge,
                           int standardStackSize, String rarity, String registryId) {}

    private record Recommendation(Product product, String reason) {}

    private static final class CatalogScreen extends StoreStatusScreen {
        private final JsonObject data;
        private final String serverID;
        private final Map<String, Product> knownProducts;
        private final Map<String, Integer> cart;
        private EditBox search;
        private String searchValue = "";
        private String category = "";
        private String trackedSearch = "";
        private long searchChangedAt;
        private String requestedSearch = "";
        private String discoveryError = "";
        private boolean discoveryPending;
        private int totalProducts;
        private boolean hasMore;
        private int page;
        private int pageCount = 1;
        private int contentTop = 106;
        private int animationTicks;
        private final List<Suggestion> suggestions = new ArrayList<>();
        private int activeSuggestion;
        private boolean suggestionsVisible = true;
        private final boolean serverDiscovery;
        private final ExperimentAssignment densityExperiment;

        // Gives up on a checkout that got no response in time, so the player can retry it.
        private boolean releaseTimedOutCheckout(StoreStatusScreen feedback) {
            Long startedAt = CHECKOUT_STARTED_AT.get(serverID);
            long now = System.currentTimeMillis();
            // A missing start time is passed as 0. The checkout is released only once 30 000 ms
            // have passed since it started.
            if (!StorePresentation.checkoutRetryReady(startedAt == null ? 0L : startedAt, now, 30_000L)) return false;
            CHECKOUT_STARTED_AT.remove(serverID);
            CHECKOUT_UNCERTAIN.add(serverID);
            // The reported duration is clamped to at least 1 ms, so a timeout is never logged with
            // a zero or negative duration.
            trackCheckout("checkout_failed", "response_timeout", Math.max(1L, now - startedAt));
            feedback.setStatus(text("Ответ задержался. Повторите оплату — повторного списания не будет.",
                    "The response timed out. Retry checkout; you will not be charged twice."), true);
            feedback.refreshWidgets();
            return true;
        }

        @Override
        public void tick() {
            super.tick();
            animationTicks++;
            // On the tick a timed-out checkout is released, discovery and search tracking are
            // skipped.
            if (releaseTimedOutCheckout(this)) return;
            String value = searchValue.trim().toLowerCase(Locale.ROOT);
            // Server discovery is debounced: it fires once the trimmed text differs from the last
            // request and has been unchanged for 250 ms. The comparison is case-sensitive, unlike
            // the tracked value below.
            if (serverDiscovery && !searchValue.trim().equals(requestedSearch)
                    && System.currentTimeMillis() - searchChangedAt >= 250L) {
                requestDiscovery(0, false);
            }
            // Analytics waits longer (700 ms) and compares the lower-cased text, so each distinct
            // query is tracked once. Typing "Sword" then "sword" counts as a single search.
            if (!value.isBlank() && !value.equals(trackedSearch)
                    && System.currentTimeMillis() - searchChangedAt >= 700L) {
                trackedSearch = value;
                track("search", null, withExperiment(analyticsMetrics("resultCount",
                        serverDiscovery ? totalProducts : filteredProducts().size(),
                        "categorySlug", category), densityExperiment, "catalog"));
            }
        }

        @Override
        public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
            // These are GLFW key codes: Ctrl+F, or "/" while the search box is unfocused. Because
            // && binds tighter than ||, the Ctrl check applies only to F.
            if (keyCode == 70 && hasControlDown() || keyCode == 47 && !search.isFocused()) {
                setFocused(search);
                search.setFocused(true);
                return true;
            }
            if (search != null && search.isFocused() && suggestionsVisible && !suggestions.isEmpty()) {
                // Arrow keys cycle only through the first three suggestions. floorMod wraps at
                // both ends: with 3 visible, Up from 0 goes to 2.
                int visible = Math.min(3, suggestions.size());
                if (keyCode == 264) {
                    activeSuggestion = Math.floorMod(activeSuggestion + 1, visible);
                    // Rebuilding the widgets drops focus, so focus is put back on the search box
                    // straight after.
                    rebuildWidgets();
                    setFocused(search);
                    search.setFocused(true);
                    return true;
                }
                if (keyCode == 265) {
                    activeSuggestion = Math.floorMod(activeSuggestion - 1, visible);
                    rebuildWidgets();
                    setFocused(search);
                    search.setFocused(true);
                    return true;
                }
                if (keyCode == 257 || keyCode == 335) {
                    chooseSuggestion(activeSuggestion);
                    return true;
                }
                // Escape hides the suggestions and returns true before super, so the first press
                // does not close the screen.
                if (keyCode == 256) {
                    suggestionsVisible = false;
                    suggestions.clear();
                    rebuildWidgets();
                    return true;
                }
            }
            // Page Down and Page Up stay within 0..pageCount-1.
            if (keyCode == 267 && page + 1 < pageCount) {
                page++;
                rebuildWidgets();
                return true;
            }
            if (keyCode == 266 && page > 0) {
                page--;
                rebuildWidgets();
                return true;
            }
            return super.keyPressed(keyCode, scanCode, modifiers);
        }

        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
            chrome(graphics, "SOLROVIA / STORE", text("КАТАЛОГ СЕРВЕРА ", "SERVER CATALOG ") + string(data, "serverId").toUpperCase(Locale.ROOT));
            long balance = longValue(data, "balanceMcoin");
            String balanceText = formatMcoin(balance) + " MCOIN";
            graphics.drawString(font, balanceText,
                    width - 24 - font.width(balanceText), 35, -724241, false);
            long cartTotal = 0;
            // The cart is priced only from products this screen has seen. Unknown IDs add nothing
            // to the total, though they still count in the item total below.
            for (Map.Entry<String, Integer> entry : cart.entrySet()) {
                Product product = knownProducts.get(entry.getKey());
                if (product != null) cartTotal += product.price * entry.getValue();
            }
            if (!cart.isEmpty()) {
                String cartText = text("КОРЗИНА: ", "CART: ") + cart.values()
                        .stream().mapToInt(Integer::intValue).sum()
                        + " / " + formatMcoin(cartTotal) + " MCOIN";
                graphics.drawString(font, cartText, width - 24 - font.width(cartText), 20, -42496, false);
            }
            // The footer shows either the page counter or the discovery result count, never both.
            if (pageCount > 1) {
                String pageText = text("СТРАНИЦА ", "PAGE ") + (page + 1)
                        + "/" + pageCount + " · SCROLL";
                graphics.drawString(font, pageText, 24, height - 34, -9934746, false);
            } else if (serverDiscovery) {
                String resultText = text("НАЙДЕНО · ", "FOUND · ") + totalProducts + (hasMore ? " · SCROLL" : "");
                graphics.drawString(font, resultText, 24, height - 34, -9934746, false);
            }
            List<Product> filtered = filteredProducts();
            StorePresentation.CatalogState state = StorePresentation.catalogState(discoveryPending, discoveryError,
                    filtered.size(), hasActiveFilters());
            if (state != StorePresentation.CatalogState.CONTENT) {
                // Inside this switch, ERROR names the catalog state, not the colour constant of
                // the same name used below.
                String message = switch (state) {
                    // The dots cycle every 8 ticks: ticks 0–7 show one dot, 8–15 two, 16–23 three,
                    // then the cycle repeats.
                    case LOADING -> text("Обновляем каталог", "Refreshing catalog")
                            + ".".repeat(1 + animationTicks / 8 % 3);
                    case ERROR -> text("Не удалось загрузить товары.", "Products could not be loaded.");
                    case EMPTY_FILTERED -> text("По этим условиям ничего не найдено.", "No products match these filters.");
                    case EMPTY_CATALOG -> text("В каталоге пока нет товаров.", "There are no products in this catalog yet.");
                    default -> "";
                };
                graphics.drawCenteredString(font, message, width / 2, contentTop + 10,
                        state == StorePresentation.CatalogState.ERROR ? ERROR : -6513767);
                if (state == StorePresentation.CatalogState.EMPTY_CATALOG) graphics.drawCenteredString(font,
                        text("Новые позиции появятся здесь сразу после публикации.",
                                "New products appear here immediately after publication."),
                        width / 2, contentTop + 23, -9934746);
            }
            super.render(graphics, mouseX, mouseY, delta);
        }

    }

    private static final class ProductDetailsScreen extends StoreStatusScreen {
        private final CatalogScreen catalog;
        private final Product product;
        private final List<Recommendation> recommendations = new ArrayList<>();
        private String recommendationRequestID = "";

        private ProductDetailsScreen(CatalogScreen catalog, Product product) {
            super(Component.literal(product.title), catalog);
            this.catalog = catalog;
            this.product = product;
        }

        @Override
        protected void init() {
            int gap = 6;
            // The three action buttons split the width after 24 px margins and two 6 px gaps. With
            // width 300, actionWidth is (300-48-12)/3 = 80, and buyWidth fills the rest:
            // 300-24-196 = 80.
            int actionWidth = Math.max(54, (width - 48 - gap * 2) / 3);
            addRenderableWidget(new StoreButton(24, 56, actionWidth, 20,
                    Component.literal(trim(font, text("К КАТАЛОГУ", "CATALOG"), actionWidth - 8)), false,
                    () -> minecraft.setScreen(catalog)));
            addRenderableWidget(new StoreButton(24 + actionWidth + gap, 56, actionWidth, 20,
                    Component.literal(trim(font, text("КОРЗИНА", "CART"), actionWidth - 8)), false,
                    () -> minecraft.setScreen(new CartScreen(catalog))));
            int buyWidth = Math.max(54, width - 24 - (24 + (actionWidth + gap) * 2));
            StoreButton add = new StoreButton(24 + (actionWidth + gap) * 2, 56, buyWidth, 20,
                    Component.literal(trim(font, catalog.ownsPermanent(product)
                            ? text("УЖЕ НАВСЕГДА", "OWNED PERMANENTLY")
                            : text("В КОРЗИНУ", "ADD TO CART"),
                            actionWidth - 8)), true, () -> {
                // A successful add opens a fresh details screen. That new instance has an empty
                // request ID, so it requests recommendations again.
                if (catalog.add(product)) minecraft.setScreen(new ProductDetailsScreen(catalog, product));
                else setStatus(catalog.ownsPermanent(product)
                        ? catalog.ownedPrivilegeMessage()
                        : catalog.cartLockedMessage(), true);
            });
            // Adding is disabled for permanently owned products and once the cart holds
            // maxQuantity of this product.
            add.active = !catalog.ownsPermanent(product)
                    && catalog.cart.getOrDefault(product.id, 0) < product.maxQuantity;
            if (catalog.ownsPermanent(product)) add.setTooltip(Tooltip.create(
                    Component.literal(catalog.ownedPrivilegeMessage())));
            addRenderableWidget(add);
            // init runs again on every rebuild and resize. The blank-ID check sends one
            // recommendation request per screen instance.
            if (catalog.serverDiscovery && recommendationRequestID.isBlank()) {
                recommendationRequestID = UUID.randomUUID().toString();
                JsonObject request = new JsonObject();
                request.addProperty("requestId", recommendationRequestID);
                request.addProperty("productId", product.id);
                request("recommendations", request);
            }
            int mediaWidth = Math.min(180, Math.max(104, width / 3));
            int relatedX = 40 + mediaWidth;
            int relatedWidth = Math.max(80, width - relatedX - 24);
            // At most three recommendation rows, and only as many 22 px rows as fit below 224 px.
            // Height 300 gives 76/22 = 3 rows; height 260 gives 1.
            int shown = Math.min(Math.min(3, recommendations.size()), Math.max(0, (height - 224) / 22));
            int relatedY = height - 44 - shown * 22;
            for (int index = 0; index < shown; index++) {
                Recommendation recommendation = recommendations.get(index);
                String label = reasonLabel(recommendation.reason) + " · " + recommendation.product.title;
                addRenderableWidget(new StoreButton(relatedX, relatedY + index * 22, relatedWidth, 18,
                        Component.literal(trim(font, label, Math.max(70, width - relatedX - 36))), false,
                        () -> minecraft.setScreen(new ProductDetailsScreen(catalog, recommendation.product))));
            }
        }

        private void applyRecommendations(JsonObject data) {
            // Responses for an older request or another product are dropped, so a late reply
            // cannot overwrite the current list.
            if (!string(data, "requestId").equals(recommendationRequestID)
                    || !string(data, "productId").equals(product.id)) return;
            recommendations.clear();
            JsonArray entries = data.has("recommendations") && data.get("recommendations").isJsonArray()
                    ? data.getAsJsonArray("recommendations") : new JsonArray();
            for (JsonElement element : entries) {
                if (!element.isJsonObject()) continue;
                JsonObject entry = element.getAsJsonObject();
                if (!entry.has("product") || !entry.get("product").isJsonObject()) continue;
                // Each recommended product is wrapped in a one-element "products" envelope so it
                // goes through the same parser as the catalog. Entries that fail to parse are
                // skipped.
                JsonObject envelope = new JsonObject();
                JsonArray array = new JsonArray();
                array.add(entry.getAsJsonObject("product").deepCopy());
                envelope.add("products", array);
                List<Product> parsed = products(envelope);
                if (parsed.isEmpty()) continue;
                Product recommended = parsed.getFirst();
                // Recommended products are recorded as known so the catalog can price them if they
                // are added to the cart.
                catalog.knownProducts.put(recommended.id, recommended);
                recommendations.add(new Recommendation(recommended, string(entry, "reason")));
            }
            rebuildWidgets();
        }

        private static String reasonLabel(String reason) {
            return switch (reason) {
                case "bought_together" -> text("ПОКУПАЮТ ВМЕСТЕ", "BOUGHT TOGETHER");
                case "same_category" -> text("ТА ЖЕ КАТЕГОРИЯ", "SAME CATEGORY");
                case "same_mod" -> text("ТОТ ЖЕ МОД", "SAME MOD");
                case "popular" -> text("ПОПУЛЯРНО", "POPULAR");
                // Any unrecognised reason, including an empty one, is labelled as a team pick.
                default -> text("ВЫБОР КОМАНДЫ", "TEAM PICK");
            };
        }

        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
            chrome(graphics, "SOLROVIA / STORE / PRODUCT",
                    trim(font, product.title.toUpperCase(Locale.ROOT), Math.max(80, width - 48)));
            int mediaWidth = Math.min(180, Math.max(104, width / 3));
            graphics.fill(24, 86, 24 + mediaWidth, height - 38, -15197924);
            Item item = item(product.itemId);
            if (item != Items.AIR) {
                graphics.pose().pushPose();
                graphics.pose().translate(42.0F, 108.0F, 0.0F);
                graphics.pose().scale(4.0F, 4.0F, 4.0F);
                graphics.renderItem(new ItemStack(item), 0, 0);
                graphics.pose().popPose();
            } else graphics.drawCenteredString(font, product.kind.isBlank()
                    ? "•" : product.kind.substring(0, 1).toUpperCase(Locale.ROOT),
                    24 + mediaWidth / 2, 120, -42496);
            boolean ownedPermanent = catalog.ownsPermanent(product);
            String price = ownedPermanent
                    ? text("ПРИНАДЛЕЖИТ ПОСТОЯННО", "OWNED PERMANENTLY")
                    : formatMcoin(product.price) + " MCOIN";
            graphics.drawCenteredString(font, price, 24 + mediaWidth / 2,
                    height - 58, ownedPermanent ? -6360524 : -42496);
            int textX = 40 + mediaWidth;
            int textWidth = Math.max(80, width - textX - 24);
            graphics.drawString(font, product.mod, textX, 92, -42496, false);
            graphics.drawString(font, text("ТИП · ", "TYPE · ") + StorePresentation.kindLabel(product.kind,
                    StoreClient.english()).toUpperCase(Locale.ROOT), textX, 108, -9934746, false);
            if (!product.badge.isBlank()) {
                graphics.drawString(font, trim(font, product.badge.toUpperCase(Locale.ROOT), textWidth),
                        textX, 122, -42496, false);
            }
            if (!product.registryId.isBlank()) {
                // The registry ID takes the badge's row when there is no badge.
                graphics.drawString(font, trim(font, product.registryId, textWidth),
                        textX, product.badge.isBlank() ? 122 : 134, -9934746, false);
            }
            int metaY = product.badge.isBlank() ? 148 : 158;
            if (product.standardStackSize > 0) {
                graphics.drawString(font, text("СТЕК · ", "STACK · ") + product.standardStackSize,
                        textX, metaY, -9934746, false);
                metaY += 11;
            }
            if (!product.rarity.isBlank()) {
                graphics.drawString(font, text("РЕДКОСТЬ · ", "RARITY · ")
                                + StorePresentation.rarityLabel(product.rarity, StoreClient.english()).toUpperCase(Locale.ROOT),
                        textX, metaY, -9934746, false);
                metaY += 11;
            }
            String description = product.description.isBlank()
                    ? text("Описание пока не добавлено.", "No description has been added yet.") : product.description;
            int shownRecommendations = Math.min(Math.min(3, recommendations.size()), Math.max(0, (height - 224) / 22));
            // Description lines stop above the recommendation rows or the price line, whichever is
            // in use. Long descriptions are cut rather than overlapping them.
            int descriptionBottom = shownRecommendations > 0 ? height - 48 - shownRecommendations * 22 : height - 58;
            for (FormattedCharSequence line : font.split(Component.literal(description), textWidth)) {
                if (metaY > descriptionBottom) break;
                graphics.drawString(font, line, textX, metaY, -6513767, false);
                metaY += 11;
            }
            int current = catalog.cart.getOrDefault(product.id, 0);
            if (current > 0) {
                // A permanently owned product still in the cart is flagged for removal instead of
                // showing its count.
                String cartText = ownedPermanent
                        ? text("УДАЛИТЕ ИЗ КОРЗИНЫ", "REMOVE FROM CART")
                        : text("В КОРЗИНЕ · ", "IN CART · ") + current;
                graphics.drawString(font, cartText, textX, height - 50,
                        ownedPermanent ? ERROR : -6360524, false);
            }
            super.render(graphics, mouseX, mouseY, delta);
            // The item tooltip is drawn after super.render so it appears above the widgets. It
            // covers only the media panel.
            if (item != Items.AIR
                    && mouseX >= 24 && mouseX <= 24 + mediaWidth && mouseY >= 86 && mouseY <= height - 38) {
                graphics.renderTooltip(font, new ItemStack(item), mouseX, mouseY);
            }
        }
    }

}
