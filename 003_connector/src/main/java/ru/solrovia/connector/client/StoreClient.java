/*
 * Implements the client side of an in-game store. A key press asks the server for a catalog, and
 * every reply comes back through handle, which parses the JSON body and either opens a screen
 * (catalog, orders, admin, operations, preview) or updates the one already open. Requests go out
 * through request as an action name plus a JSON string on one payload channel, and only when the
 * server has registered that channel. Static maps keyed by server id hold the cart, every product
 * card seen, the checkout idempotency key and the checkout start time, so these survive screen
 * changes until logout clears them. Every screen extends StoreStatusScreen, which supplies the
 * shared chrome and status line and returns to a parent screen on close. Analytics events and
 * experiment buckets travel over the same request path, but only while the player has given
 * consent.
 */
package ru.solrovia.connector.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexSorting;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.ClientHooks;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.lwjgl.glfw.GLFW;

import ru.solrovia.connector.StorePayloads;
import ru.solrovia.connector.client.StoreProductDrafts.BundleLine;

@EventBusSubscriber(modid = "solrovia_connector", value = Dist.CLIENT)
public final class StoreClient {
    /**
     * Immutable card that products() builds from one catalog entry. Title, description, badge and
     * mod are already resolved for the current language, so after a language change they only
     * update when a reply is parsed again. maxQuantity is at least 1. weight and popularityScore
     * drive the local sort.
     */
    private record Product(String id, String revisionId, String kind, String itemId, String title,
                           String description, String mod, String sourceModId, String categorySlug, long price,
                           int maxQuantity, long popularityScore, long weight, String badge,
                           int standardStackSize, String rarity, String registryId) {}
    /**
     * An experiment this session falls into, as chosen by experiment(). variant is always either
     * treatment or control.
     */
    private record ExperimentAssignment(String key, String kind, String variant) {}

    /**
     * ARGB colors shared by every screen for fill and drawString calls.
     */
    private static final int ORANGE = 0xFFFF5A00;
    private static final int ORANGE_HOVER = 0xFFFF7426;
    private static final int WHITE = 0xFFF4F2EF;
    private static final int GRAY = 0xFF9C9B99;
    private static final int MUTED = 0xFF686866;
    private static final int PANEL = 0xF70D0E10;
    private static final int CARD = 0xFF18191C;
    private static final int CARD_HOVER = 0xFF24262A;
    private static final int ERROR = 0xFFFF6B57;
    private static final int SUCCESS = 0xFF9EF234;
    /**
     * How long a checkout may wait for its reply before releaseTimedOutCheckout unlocks the
     * button; 30000 ms is 30 seconds.
     */
    private static final long CHECKOUT_RETRY_TIMEOUT_MS = 30000L;
    /**
     * Registered in registerKeys and polled on every client tick in clientTick. Its default key
     * and its category come from the translation keys shown here.
     */
    private static final KeyMapping OPEN_STORE = new KeyMapping(
            "key.solrovia_connector.store", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_K,
            "key.categories.solrovia_connector");

    /**
     * Body of the last catalog, admin or preview reply. Checkout, analytics and the orders screen
     * read serverId and balanceMcoin from it. AdminScreen writes its draft fields into this same
     * object.
     */
    private static JsonObject lastCatalog = new JsonObject();
    /**
     * Cart per server id: product id mapped to quantity, kept in insertion order. CatalogScreen
     * holds a direct reference to the inner map, so its edits land here and outlive the screen
     * until logout or a successful checkout.
     */
    private static final Map<String, Map<String, Integer>> CARTS = new LinkedHashMap<>();
    /**
     * Every product card seen per server id, gathered from catalog, discovery and recommendation
     * replies. Cart pricing and checkout look products up here, so a cart line keeps its price and
     * revision after a later discovery page stops listing it.
     */
    private static final Map<String, Map<String, Product>> KNOWN_PRODUCTS = new LinkedHashMap<>();
    /**
     * Idempotency key per server id for the current cart contents. It is reused across retries and
     * dropped whenever the cart changes or a checkout succeeds, so a resend of the same cart
     * carries the same key as the first attempt.
     */
    private static final Map<String, String> CHECKOUT_KEYS = new LinkedHashMap<>();
    /**
     * Start time in epoch ms of an in-flight checkout per server id. Its presence alone locks the
     * cart and disables the checkout buttons. checkoutDuration removes it when a reply arrives.
     */
    private static final Map<String, Long> CHECKOUT_STARTED_AT = new LinkedHashMap<>();
    /**
     * Servers whose checkout timed out without any reply. The cart stays locked, so a retry
     * resends identical lines under the same idempotency key.
     */
    private static final Set<String> CHECKOUT_UNCERTAIN = new HashSet<>();
    /**
     * Exposure strings already reported this session, so each experiment assignment is tracked at
     * most once.
     */
    private static final Set<String> TRACKED_EXPOSURES = new HashSet<>();
    /**
     * Catalog request ids whose loading screen was closed before the reply came. handle drops
     * their replies. StoreLoadingScreen.onClose caps the set at 16 entries.
     */
    private static final Set<String> CANCELLED_CATALOG_REQUESTS = new HashSet<>();
    /**
     * Deadline in epoch ms for dropping a catalog reply that carries no requestId. A value of 0
     * means no such reply is expected.
     */
    private static long cancelLegacyCatalogUntil;
    /**
     * Random id sent with analytics and mixed into experiment bucketing. It is regenerated on
     * logout and on every consent toggle, which also reshuffles experiment assignments.
     */
    private static String analyticsSessionID = UUID.randomUUID().toString();

    private StoreClient() {}

    @SubscribeEvent
    static void registerKeys(RegisterKeyMappingsEvent event) {
        event.register(OPEN_STORE);
    }

    @SubscribeEvent
    static void clientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Drains every queued press. A press while any screen is open, or before a player exists,
        // is consumed and ignored, so it does not open the store later.
        while (OPEN_STORE.consumeClick()) {
            if (minecraft.player != null && minecraft.screen == null) {
                JsonObject body = new JsonObject();
                // Each request gets its own id, so the loading screen can match its reply and
                // handle can recognise the reply to a cancelled request.
                String requestID = UUID.randomUUID().toString();
                body.addProperty("requestId", requestID);
                // CatalogScreen uses server-side search and filtering only when the reply itself
                // carries discoveryVersion 1 or higher.
                body.addProperty("discoveryVersion", 1);
                // When the channel is missing, available() has already told the player and no
                // screen opens. The loading screen is set before sending, so a failure reply can
                // find it.
                if (available()) {
                    minecraft.setScreen(new StoreLoadingScreen(requestID));
                    request("catalog", body);
                }
            }
        }
    }

    @SubscribeEvent
    static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Everything cleared here is per connection, so a cart, pending checkout or cancelled
        // request cannot leak onto the next server. A new analytics session id also gives fresh
        // experiment buckets.
        lastCatalog = new JsonObject();
        CARTS.clear();
        KNOWN_PRODUCTS.clear();
        CHECKOUT_KEYS.clear();
        CHECKOUT_STARTED_AT.clear();
        CHECKOUT_UNCERTAIN.clear();
        TRACKED_EXPOSURES.clear();
        CANCELLED_CATALOG_REQUESTS.clear();
        cancelLegacyCatalogUntil = 0;
        analyticsSessionID = UUID.randomUUID().toString();
    }

    /**
     * Entry point for every server reply: action echoes the request action and json is the reply
     * body. A parse error becomes a failure with a generic message. Catalog replies are first
     * checked against cancelled loading screens. Failures then go to the most specific open
     * screen, and successes either open a screen or send a follow-up request that refreshes the
     * data.
     */
    public static void handle(String action, boolean success, String message, String json) {
        Minecraft minecraft = Minecraft.getInstance();
        JsonObject body;
        try {
            // Null or blank JSON becomes an empty object, so later string() lookups return empty
            // strings instead of throwing. A body that is not a JSON object ends up in the catch.
            body = json == null || json.isBlank() ? new JsonObject() : JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException exception) {
            body = new JsonObject();
            success = false;
            message = "Магазин вернул некорректный ответ.";
        }
        if ("catalog".equals(action)) {
            String requestID = string(body, "requestId");
            // A reply to a loading screen the player already closed is dropped, whether it reports
            // success or failure. The legacy window is reset as well, since the cancelled request
            // has now been answered.
            if (!requestID.isBlank() && CANCELLED_CATALOG_REQUESTS.remove(requestID)) {
                cancelLegacyCatalogUntil = 0;
                return;
            }
            // Servers that do not echo requestId send a blank one. Within 30 s of a cancellation
            // such a reply is taken to be the cancelled one and dropped. All remembered
            // cancellations are cleared too, because with no id there is nothing left to match.
            if (requestID.isBlank() && cancelLegacyCatalogUntil >= System.currentTimeMillis()) {
                cancelLegacyCatalogUntil = 0;
                CANCELLED_CATALOG_REQUESTS.clear();
                return;
            }
        }
        if (!success) {
            if ("checkout".equals(action)) {
                // Checkout replies carry no server id, so the server is taken from the last
                // catalog. checkout and trackCheckout use the same lookup.
                String serverID = string(lastCatalog, "serverId");
                // Clearing the uncertain flag, and through checkoutDuration the start time,
                // unlocks the cart after a definite failure. The idempotency key stays, so an
                // unchanged cart retries under the same key.
                CHECKOUT_UNCERTAIN.remove(serverID);
                trackCheckout("checkout_failed", string(body, "errorCode"), checkoutDuration(serverID));
                // This server error code gets a localized message in place of the server's own
                // text.
                if ("store_privilege_already_permanent".equals(string(body, "errorCode"))) {
                    message = text("Эта привилегия уже выдана навсегда; повторная покупка заблокирована.",
                            "This privilege is already permanent; another purchase is blocked.");
                }
            }
            // Lifecycle conflicts on archive or restore get a localized hint about the category
            // and the registry id.
            if (("restore".equals(action) || "archive".equals(action))
                    && "store_product_lifecycle_conflict".equals(string(body, "errorCode"))) {
                message = text("Сначала включите категорию или архивируйте другой активный товар с тем же registry ID.",
                        "Enable the category first or archive the other active product with the same registry ID.");
            }
            // The first match wins: the loading screen waiting for this request, then a catalog
            // screen for a failed discovery, then any status screen's status line, and only then a
            // chat message. A blank reply requestId is accepted by the loading screen.
            if ("catalog".equals(action) && minecraft.screen instanceof StoreLoadingScreen loadingScreen
                    && loadingScreen.accepts(string(body, "requestId"))) {
                loadingScreen.failed(message);
            } else if ("discover".equals(action) && minecraft.screen instanceof CatalogScreen catalogScreen) {
                catalogScreen.discoveryFailed(body, message);
            } else if (minecraft.screen instanceof StoreStatusScreen statusScreen) {
                statusScreen.setStatus(message, true);
                // The checkout button's active state depends on CHECKOUT_STARTED_AT, which this
                // failure path just cleared, so the widgets are rebuilt to enable the button
                // again.
                if ("checkout".equals(action)) {
                    statusScreen.refreshWidgets();
                }
            } else if (minecraft.player != null) {
                minecraft.player.displayClientMessage(Component.literal("SOLROVIA Store • " + message), false);
            }
            return;
        }
        switch (action) {
            case "catalog" -> {
                string(body, "requestId");
                // The catalog body becomes lastCatalog, which checkout, analytics and the orders
                // screen later read for serverId and balanceMcoin.
                lastCatalog = body;
                CatalogScreen screen = new CatalogScreen(body);
                // The screen is built first because its constructor picks the density experiment
                // reported with catalog_view. resultCount is the size of this reply's products
                // array, or 0 without one.
                track("catalog_view", null, withExperiment(analyticsMetrics(
                        "resultCount", body.has("products") && body.get("products").isJsonArray()
                                ? body.getAsJsonArray("products").size() : 0),
                        screen.densityExperiment, "catalog"));
                minecraft.setScreen(screen);
            }
            case "admin" -> {
                // The admin body also becomes lastCatalog, so the draft fields AdminScreen writes
                // end up in this shared object.
                lastCatalog = body;
                minecraft.setScreen(new AdminScreen(body));
            }
            // Opens the product editor on body.preview. When that member is absent getAsJsonObject
            // yields null, and ProductEditorScreen then starts from a blank item.
            case "preview" -> {
                lastCatalog = body;
                minecraft.setScreen(new ProductEditorScreen(body, body.getAsJsonObject("preview")));
            }
            case "orders" -> {
                // Updates whichever orders view is open. Otherwise it opens the list, whose back
                // target is a catalog rebuilt from lastCatalog.
                if (minecraft.screen instanceof OrdersScreen ordersScreen) ordersScreen.apply(body);
                else if (minecraft.screen instanceof OrderDetailsScreen detailsScreen) detailsScreen.apply(body);
                else minecraft.setScreen(new OrdersScreen(lastCatalog, body));
            }
            case "discover" -> {
                // Discovery and recommendation replies only matter to the screen that asked. If
                // the player has moved on, they are ignored.
                if (minecraft.screen instanceof CatalogScreen catalogScreen) catalogScreen.applyDiscovery(body);
            }
            case "recommendations" -> {
                if (minecraft.screen instanceof ProductDetailsScreen detailsScreen) detailsScreen.applyRecommendations(body);
            }
            case "operations" -> minecraft.setScreen(new OperationsScreen(body));
            case "checkout" -> {
                // On success the cart for that server is emptied in place, so a CatalogScreen
                // holding the same map also sees it empty. The key and the uncertain flag are
                // dropped so the next cart starts fresh.
                String serverID = string(lastCatalog, "serverId");
                // trackCheckout runs before the cart is cleared, because it derives line count,
                // quantity and total from the current cart.
                trackCheckout("checkout_succeeded", "", checkoutDuration(serverID));
                CARTS.computeIfAbsent(serverID, ignored -> new LinkedHashMap<>()).clear();
                CHECKOUT_KEYS.remove(serverID);
                CHECKOUT_UNCERTAIN.remove(serverID);
                // The shown balance drops locally by the order total, floored at 0, without
                // waiting for a new catalog. Example: a balance of 500 and an order of 120 leave
                // 380.
                if (body.has("order") && body.get("order").isJsonObject()) {
                    long paid = longValue(body.getAsJsonObject("order"), "totalMcoin");
                    lastCatalog.addProperty("balanceMcoin",
                            Math.max(0L, longValue(lastCatalog, "balanceMcoin") - paid));
                }
                if (minecraft.screen instanceof StoreStatusScreen statusScreen)
                    statusScreen.setStatus(message, false);
                // The follow-up orders request opens or refreshes the orders list, so the player
                // sees the new order.
                request("orders", new JsonObject());
            }
            case "publish", "category", "showcase", "experiment", "merchandising", "discovery", "archive", "restore" -> {
                // Admin edits confirm in chat and then reload the admin data, which builds a fresh
                // AdminScreen from the new reply.
                if (minecraft.player != null && !message.isBlank()) {
                    minecraft.player.displayClientMessage(Component.literal("SOLROVIA Store • " + message), false);
                }
                request("admin", new JsonObject());
            }
            case "slo_policy", "resolve" -> {
                // SLO and resolution changes confirm in chat and reload the operations dashboard.
                if (minecraft.player != null && !message.isBlank()) {
                    minecraft.player.displayClientMessage(Component.literal("SOLROVIA Store • " + message), false);
                }
                request("operations", new JsonObject());
            }
            case "cancel" -> {
                // A cancellation confirms in chat and reloads the orders, which refreshes the list
                // or the details view that is open.
                if (minecraft.player != null && !message.isBlank()) {
                    minecraft.player.displayClientMessage(Component.literal("SOLROVIA Store • " + message), false);
                }
                request("orders", new JsonObject());
            }
            // Actions with no client reaction, such as analytics, are ignored.
            default -> {}
        }
    }

    /**
     * Checks that the current connection negotiated the store payload channel before anything is
     * sent on it. Without a connection it returns false silently. With a connection but no channel
     * it also tells the player in chat, and it does so on each refused request.
     */
    private static boolean available() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.getConnection() == null) return false;
        boolean supported = NetworkRegistry.hasChannel(
                minecraft.getConnection(), StorePayloads.Request.TYPE.id());
        if (!supported && minecraft.player != null) {
            minecraft.player.displayClientMessage(Component.literal(
                    "SOLROVIA Store • Сервер ещё не обновлён. Клиент совместим; дождитесь техработ."), false);
        }
        return supported;
    }

    /**
     * Sends one action as its name plus a JSON string; a null body goes out as an empty object.
     * Returns false when the channel is missing, and most callers ignore the result.
     */
    private static boolean request(String action, JsonObject body) {
        if (!available()) return false;
        PacketDistributor.sendToServer(new StorePayloads.Request(action, body == null
                ? "{}" : body.toString()));
        return true;
    }

    /**
     * Builds a metrics object from alternating key and value arguments. Only Number and String
     * values are kept; anything else, null included, is skipped, and a trailing key without a
     * value is ignored. Example: (resultCount, 12, surface, null) gives {resultCount: 12}.
     */
    private static JsonObject analyticsMetrics(Object... values) {
        JsonObject result = new JsonObject();
        for (int index = 0; index + 1 < values.length; index += 2) {
            String key = String.valueOf(values[index]);
            Object value = values[index + 1];
            if (value instanceof Number number) result.addProperty(key, number);
            else if (value instanceof String string) result.addProperty(key, string);
        }
        return result;
    }

    /**
     * Adds the surface name and, when an assignment exists, its key and variant. It changes and
     * returns the given metrics object, or a new one when metrics is null.
     */
    private static JsonObject withExperiment(JsonObject metrics, ExperimentAssignment assignment, String surface) {
        JsonObject result = metrics == null ? new JsonObject() : metrics;
        result.addProperty("surface", surface);
        if (assignment != null) {
            result.addProperty("experimentKey", assignment.key);
            result.addProperty("experimentVariant", assignment.variant);
        }
        return result;
    }

    /**
     * Finds the first experiment of the given kind in a catalog body that this session falls into.
     * Without analytics consent no experiment applies, so the default layout is shown. Buckets
     * come from stableBucket over session id, server id and experiment key, so the choice holds
     * for the whole session and changes with a new session id.
     */
    private static ExperimentAssignment experiment(JsonObject data, String kind) {
        if (!StoreAnalyticsConsent.enabled() || data == null || !data.has("experiments")
                || !data.get("experiments").isJsonArray()) return null;
        String serverID = string(data, "serverId");
        for (JsonElement element : data.getAsJsonArray("experiments")) {
            if (!element.isJsonObject()) continue;
            JsonObject value = element.getAsJsonObject();
            if (!kind.equals(string(value, "kind"))) continue;
            String key = string(value, "key");
            // Percentages are clamped to traffic 1..100 and treatment 1..99. A missing traffic
            // value of 0 therefore becomes 1, which leaves a small share in the experiment rather
            // than none.
            int traffic = Math.max(1, Math.min(100, intValue(value, "trafficPercent")));
            int treatment = Math.max(1, Math.min(99, intValue(value, "treatmentPercent")));
            // Traffic and variant hash different strings, so enrolment and the variant are chosen
            // independently. Example with traffic 30: a traffic bucket of 42 skips this experiment
            // and the loop moves on. A bucket of 12 enrols the session, and a variant bucket of 63
            // with treatment 50 gives control.
            if (stableBucket(analyticsSessionID + "|" + serverID + "|" + key + "|traffic") >= traffic) continue;
            String variant = stableBucket(analyticsSessionID + "|" + serverID + "|" + key + "|variant") < treatment
                    ? "treatment" : "control";
            return new ExperimentAssignment(key, kind, variant);
        }
        return null;
    }

    // 32-bit FNV-1a hash of the value, reduced to a bucket in 0..99.
    private static int stableBucket(String value) {
        // Starts from the FNV offset basis. Each UTF-8 byte is masked to 0..255 before the xor so
        // negative Java bytes do not set high bits, and every multiply is cut back to 32 bits. The
        // unsigned result modulo 100 gives the bucket; for example, a hash of 1234567 gives 67.
        long hash = 0x811c9dc5L;
        for (byte current : value.getBytes(StandardCharsets.UTF_8)) {
            hash ^= current & 0xffL;
            hash = (hash * 0x01000193L) & 0xffffffffL;
        }
        return (int) (hash % 100);
    }

    /**
     * Reports an exposure at most once per session, server, experiment key and variant. Repeat
     * calls from new CatalogScreens are dropped by the set.
     */
    private static void trackExposure(ExperimentAssignment assignment, String surface) {
        if (assignment == null) return;
        String exposure = analyticsSessionID + "|" + string(lastCatalog, "serverId")
                + "|" + assignment.key + "|" + assignment.variant;
        if (!TRACKED_EXPOSURES.add(exposure)) return;
        track("experiment_exposure", null, withExperiment(new JsonObject(), assignment, surface));
    }

    /**
     * Sends one analytics event, and only with consent. Product fields come from the card. From
     * metrics only the listed keys are copied, so any other key a caller adds is never sent. Each
     * event gets a fresh random id and goes out as a one-element batch tagged with the session id.
     */
    private static void track(String name, Product product, JsonObject metrics) {
        if (!StoreAnalyticsConsent.enabled()) return;
        JsonObject event = new JsonObject();
        event.addProperty("eventId", UUID.randomUUID().toString());
        event.addProperty("name", name);
        event.addProperty("locale", english() ? "en" : "ru");
        if (product != null) {
            event.addProperty("productId", product.id);
            event.addProperty("productKind", product.kind);
            event.addProperty("categorySlug", product.categorySlug);
            event.addProperty("sourceModId", product.sourceModId);
        }
        if (metrics != null) {
            for (String key : new String[]{"categorySlug", "sourceModId",
                    "resultCount", "cartLines", "quantity", "amountMcoin", "failureCode", "surface",
                    "durationMs", "experimentKey", "experimentVariant"}) {
                if (metrics.has(key)) event.add(key, metrics.get(key));
            }
        }
        JsonArray events = new JsonArray();
        events.add(event);
        JsonObject request = new JsonObject();
        request.addProperty("analyticsSessionId", analyticsSessionID);
        request.addProperty("consent", true);
        request.add("events", events);
        request("analytics", request);
    }

    private static void trackCheckout(String name, String failureCode, long durationMS) {
        // Quantity and amount are summed over the products listed in lastCatalog that have a cart
        // entry, while cartLines is the number of cart entries.
        String serverID = string(lastCatalog, "serverId");
        Map<String, Integer> cart = CARTS.getOrDefault(serverID, Map.of());
        List<Product> products = products(lastCatalog);
        long total = 0;
        int quantity = 0;
        for (Product product : products) {
            int count = cart.getOrDefault(product.id, 0);
            quantity += count;
            total += product.price * count;
        }
        // Failure codes are lowercased, every character outside a-z, 0-9, underscore, dot and dash
        // becomes an underscore, and the result is cut to 80 characters. Example: "Wallet Error!"
        // becomes "wallet_error_".
        String safeFailure = failureCode == null ? ""
                : failureCode.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_");
        if (safeFailure.length() > 80) safeFailure = safeFailure.substring(0, 80);
        JsonObject metrics = analyticsMetrics("cartLines", cart.size(), "quantity", quantity, "amountMcoin", total,
                "failureCode", safeFailure);
        // Duration is sent only when known, meaning above 0, and is capped at 600000 ms, ten
        // minutes.
        if (durationMS > 0) metrics.addProperty("durationMs", Math.min(600_000L, durationMS));
        track(name, null, withExperiment(metrics, experiment(lastCatalog, "checkout_assurance"), "checkout"));
    }

    /**
     * Returns how long the pending checkout for a server took, and clears its start time, which
     * unlocks the cart. Returns 0 when none was pending and at least 1 otherwise, so a reply in
     * the same millisecond still counts as a measured duration.
     */
    private static long checkoutDuration(String serverID) {
        Long startedAt = CHECKOUT_STARTED_AT.remove(serverID);
        return startedAt == null ? 0 : Math.max(1, System.currentTimeMillis() - startedAt);
    }

    /**
     * Base for every store screen: a status line drawn by chrome, no game pause, and a close that
     * returns to the parent given at construction.
     */
    private abstract static class StoreStatusScreen extends Screen {
        /**
         * Set through setStatus; chrome draws it only when it is non-blank.
         */
        protected Component status = Component.empty();
        protected int statusColor = GRAY;
        private final Screen parent;

        protected StoreStatusScreen(Component title) {
            this(title, null);
        }

        protected StoreStatusScreen(Component title, Screen parent) {
            super(title);
            this.parent = parent;
        }

        /**
         * Red for errors, green otherwise. A null value becomes an empty status, which hides the
         * line.
         */
        void setStatus(String value, boolean error) {
            status = Component.literal(value == null ? "" : value);
            statusColor = error ? ERROR : SUCCESS;
        }

        /**
         * Lets static code such as handle and checkout rebuild this screen's widgets, so button
         * states are recomputed after checkout state changes.
         */
        void refreshWidgets() {
            rebuildWidgets();
        }

        @Override
        public boolean isPauseScreen() {
            // The world keeps running behind every store screen.
            return false;
        }

        @Override
        public void onClose() {
            // With a null parent this closes the store entirely.
            minecraft.setScreen(parent);
        }

        @Override
        public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // chrome draws the dimming before the content; Screen.render calls this after it.
        }

        /**
         * Draws the full-screen dim, the panel inset 8 px from each edge, an orange strip along
         * its left edge, the eyebrow and title lines, and a non-blank status near the bottom. Each
         * screen calls this first in render, and super.render then draws the widgets on top. Texts
         * are trimmed to the width less 48 px, but never below 40 px.
         */
        protected void chrome(GuiGraphics graphics, String eyebrow, String title) {
            graphics.fill(0, 0, width, height, 0xB6000000);
            graphics.fill(8, 8, width - 8, height - 8, PANEL);
            graphics.fill(8, 8, 11, height - 8, ORANGE);
            graphics.drawString(font, StoreClient.trim(font, eyebrow, Math.max(40, width - 48)), 24, 20, ORANGE, false);
            graphics.drawString(font, StoreClient.trim(font, title, Math.max(40, width - 48)), 24, 36, WHITE, false);
            if (!status.getString().isBlank()) {
                graphics.drawString(font, StoreClient.trim(font, status.getString(), Math.max(40, width - 48)), 24,
                        height - 22, statusColor, false);
            }
        }
    }

    /**
     * A search suggestion from a discovery reply. The title is already localized, or is the item
     * id when no title exists.
     */
    private record Suggestion(String productID, String title) {}

    /**
     * A curated collection. productIDs is its manual order, which is used both to filter and to
     * sort the local catalog.
     */
    private record Showcase(String id, String title, String description, String layout, List<String> productIDs) {}

    /**
     * name is the label for the current language. nameRu and nameEn are kept for the admin editor,
     * and the counts feed its buttons.
     */
    private record Category(String id, String slug, String nameRu, String nameEn, String name, boolean active, int position, int productCount, int activeProductCount, int draftProductCount, int archivedProductCount) {}

    /** Loading screen for one catalog request; closing it while pending cancels that request. */
    private static final class StoreLoadingScreen extends StoreStatusScreen {
        /**
         * Id of the catalog request this screen waits for; it is used to accept the reply and to
         * cancel the request on close.
         */
        private final String requestID;
        private StoreButton retry;
        /**
         * True until a failure is reported. A successful reply replaces the screen instead.
         */
        private boolean pending = true;
        /**
         * Counts ticks only to animate the trailing dots.
         */
        private int ticks;

        private StoreLoadingScreen(String requestID) {
            super(Component.literal("SOLROVIA Store"));
            this.requestID = requestID;
        }

        private boolean accepts(String responseRequestID) {
            // A blank reply id is accepted too, for servers that do not echo requestId.
            return responseRequestID.isBlank() || requestID.equals(responseRequestID);
        }

        private void failed(String message) {
            // Stops the animation, shows the message or a default one, and enables retry. The null
            // check covers a call made before init has created the button.
            pending = false;
            setStatus(message == null || message.isBlank() ? text("Не удалось загрузить магазин.", "The store could not be loaded.") : message, true);
            if (retry != null) retry.active = true;
        }

        @Override
        protected void init() {
            // The button is width less 48, clamped to 100..150 px, centered just below the middle
            // of the screen.
            int buttonWidth = Math.min(150, Math.max(100, width - 48));
            retry = new StoreButton((width - buttonWidth) / 2, height / 2 + 18, buttonWidth, 22,
                    Component.literal(text("ПОВТОРИТЬ", "TRY AGAIN")), true, this::retry);
            // Retry stays disabled while the request is pending. init reruns on resize, so the
            // state is applied again there.
            retry.active = !pending;
            addRenderableWidget(retry);
        }

        /**
         * Retries with a new request id and a new loading screen, so a late reply to the old
         * request no longer passes accepts. This screen is replaced without onClose, so the old id
         * is not added to the cancelled set.
         */
        private void retry() {
            String nextRequestID = UUID.randomUUID().toString();
            JsonObject body = new JsonObject();
            body.addProperty("requestId", nextRequestID);
            body.addProperty("discoveryVersion", 1);
            minecraft.setScreen(new StoreLoadingScreen(nextRequestID));
            request("catalog", body);
        }

        @Override
        public void tick() { ticks++; }

        @Override
        public void onClose() {
            // Only a still-pending request is cancelled; after a failure there is nothing left to
            // wait for.
            if (pending) {
                CANCELLED_CATALOG_REQUESTS.add(requestID);
                // Also opens a 30 s window for dropping an id-less reply from servers that do not
                // echo requestId.
                cancelLegacyCatalogUntil = System.currentTimeMillis() + 30_000L;
                // Keeps at most 16 remembered ids by removing whichever element the HashSet
                // iterator yields first, which is not necessarily the oldest.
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
                // Cycles one to three dots, changing every 8 ticks: ticks 0-7 show one dot, 8-15
                // two, 16-23 three, and then the cycle starts again.
                String dots = ".".repeat(1 + (ticks / 8 % 3));
                graphics.drawCenteredString(font, text("Проверяем сервер, цены и баланс", "Checking server, prices and balance") + dots,
                        width / 2, height / 2 - 4, GRAY);
            } else {
                graphics.drawCenteredString(font, text("Повтор безопасен: MCoins не списываются.", "Retrying is safe: no MCoins are charged."),
                        width / 2, height / 2 - 4, MUTED);
            }
            super.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    /** Catalog screen with search, filters, suggestions, product grid, cart and analytics controls. */
    private static final class CatalogScreen extends StoreStatusScreen {
        /**
         * Private copy of the reply. Discovery writes new products and facets into it, and
         * checkout reads checkoutAvailable and balanceMcoin from it.
         */
        private final JsonObject data;
        private final String serverID;
        /**
         * Mutable list of the cards shown. With server discovery, each discovery reply replaces or
         * extends it.
         */
        private final List<Product> products;
        /**
         * Only active categories, in reply order, are offered in the category filter.
         */
        private final List<Category> categories;

        private final List<Showcase> showcases;
        private final List<Suggestion> suggestions = new ArrayList<>();
        /**
         * True when the reply declares discoveryVersion 1 or higher. Search, filters and loading
         * beyond the current list are then done by the server; otherwise the loaded list is
         * filtered locally.
         */
        private final boolean serverDiscovery;
        /**
         * Assigned once per screen. The treatment variant switches the grid to the compact card
         * size.
         */
        private final ExperimentAssignment densityExperiment;
        /**
         * Read by CartScreen for its cart_open event and its treatment footer line.
         */
        private final ExperimentAssignment checkoutExperiment;
        /**
         * Mod filter values in cycle order; modLabels maps each value to its display label.
         */
        private final List<String> mods = new ArrayList<>();
        private final Map<String, String> modLabels = new LinkedHashMap<>();
        /**
         * The shared per-server map from KNOWN_PRODUCTS, not a copy.
         */
        private final Map<String, Product> knownProducts;

        /**
         * The shared per-server cart map from CARTS; every cart edit goes straight into it.
         */
        private final Map<String, Integer> cart;
        /**
         * Ids of the permanent privileges the player already owns, as reported by
         * StorePresentation. These cannot be added to the cart or checked out.
         */
        private final Set<String> ownedPrivilegeProductIDs;
        private EditBox search;
        /**
         * Current filter state, where an empty string means no filter. trackedSearch is the last
         * query already reported, so each search is sent to analytics only once.
         */
        private String searchValue = "", category = "", mod = "", showcase = "", trackedSearch = "";
        /**
         * Time of the last keystroke in the search box. tick uses it to debounce discovery (250
         * ms) and the search event (700 ms).
         */
        private long searchChangedAt;
        /**
         * requestedSearch is the query last sent to the server. discoveryRequestID matches
         * incoming replies. discoveryError is shown whenever it is non-blank.
         */
        private String requestedSearch = "", discoveryRequestID = "", discoveryError = "";
        /**
         * appendDiscovery records whether the pending request adds a page or replaces the list, so
         * applyDiscovery and retryDiscovery act accordingly.
         */
        private boolean discoveryPending, appendDiscovery;
        /**
         * Server totals and paging state. activeSuggestion is the highlighted entry among the
         * first three suggestions.
         */
        private int totalProducts, nextOffset, activeSuggestion;
        private boolean suggestionsVisible = true;
        private boolean hasMore;

        /**
         * Top of the grid. init recomputes it from the layout and moves it down another row when
         * suggestions are shown.
         */
        private int contentTop = 106;

        private int animationTicks;

        /**
         * Zero-based grid page and the number of pages, both recomputed in each init.
         */
        private int page, pageCount = 1;

        private CatalogScreen(JsonObject data) {
            super(Component.literal("SOLROVIA Store"));
            // The copy keeps later discovery edits out of lastCatalog. The fields below read the
            // parameter, which has the same content.
            this.data = data.deepCopy();
            serverID = string(data, "serverId");
            this.products = products(data);
            this.categories = categories(data).stream().filter(Category::active).toList();

            this.showcases = showcases(data);
            this.serverDiscovery = intValue(data, "discoveryVersion") >= 1;
            this.densityExperiment = experiment(data, "catalog_density");
            this.checkoutExperiment = experiment(data, "checkout_assurance");
            // Exposures are reported as soon as the assignments are known; trackExposure limits
            // them to once per session.
            trackExposure(densityExperiment, "catalog");
            trackExposure(checkoutExperiment, "checkout");
            // Using the shared map means the cart survives closing and reopening the store.
            this.cart = CARTS.computeIfAbsent(serverID, ignored -> new LinkedHashMap<>());
            this.ownedPrivilegeProductIDs = StorePresentation.ownedPrivilegeProductIDs(data);
            this.knownProducts = KNOWN_PRODUCTS.computeIfAbsent(serverID, ignored -> new LinkedHashMap<>());
            // Snapshot used to detect whether the clean-up below changed the cart.
            Map<String, Integer> cartBefore = new LinkedHashMap<>(cart);
            // Registering cards before the clean-up lets the clamp below use the current
            // maxQuantity values.
            for (Product product : this.products) knownProducts.put(product.id, product);
            // Drops lines with a quantity below 1. Without server discovery every product is in
            // the reply, so a line whose product is not known at all is dropped too. With
            // discovery the product may just be on another page, so the line stays.
            cart.entrySet().removeIf(entry -> entry.getValue() < 1
                    || (!serverDiscovery && !knownProducts.containsKey(entry.getKey())));
            // Clamps each known line to its product's maxQuantity. Example: 7 in the cart with
            // maxQuantity 5 becomes 5.
            cart.replaceAll((id, quantity) -> knownProducts.containsKey(id)
                    ? Math.min(knownProducts.get(id).maxQuantity, quantity) : quantity);
            while (cart.size() > 20) cart.remove(cart.keySet().iterator().next());
            // Any change made here, including trimming to 20 lines by removing the oldest inserted
            // entries, drops the idempotency key so the next checkout counts as a new order.
            if (!cart.equals(cartBefore)) CHECKOUT_KEYS.remove(serverID);
            // Without total, hasMore or nextOffset fields, the loaded list is treated as complete.
            totalProducts = data.has("total") ? intValue(data, "total") : products.size();
            hasMore = data.has("hasMore") && data.get("hasMore").getAsBoolean();
            nextOffset = data.has("nextOffset") ? intValue(data, "nextOffset") : products.size();
            updateModFacets(data);
            updateSuggestions(data);
        }

        @Override
        protected void init() {
            // Below 460 px the action buttons move under the search box, and everything below them
            // shifts down 24 px.
            boolean narrow = width < 460;
            int actionY = narrow ? 78 : 54;
            int filterY = narrow ? 102 : 78;
            // The grid starts 28 px below the filter row. When suggestions are shown, it moves
            // down a further 26 px.
            contentTop = filterY + 28;
            int privacyX = narrow ? 24 : width - 244;
            // In the wide layout the search box is up to 220 px and ends 32 px left of the action
            // buttons. In the narrow layout it spans the panel and is at least 80 px. Example:
            // width 800 puts the buttons at 556 and makes the search box 220 px.
            int searchWidth = narrow ? Math.max(80, width - 48) : Math.max(20, Math.min(220, privacyX - 32));
            search = new EditBox(font, 24, 56, searchWidth, 18,
                    Component.literal((text("Поиск", "Search"))));
            // init reruns after every rebuild, so the box is recreated with the saved text.
            // setValue runs before setResponder, so restoring the text does not count as a
            // keystroke.
            search.setValue(searchValue);
            search.setHint(Component.literal(text("Поиск по названию или моду…", "Search by name or mod…")));
            // Each keystroke restarts the debounce in tick, returns to page one and shows
            // suggestions again. With server discovery the request itself is made later, from
            // tick.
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
                // Keeps keyboard focus in the search box, since a rebuild creates new widgets.
                setFocused(search);
            });
            addRenderableWidget(search);

            int actionGap = 6;
            // The narrow layout splits width less 48, minus two 6 px gaps, into thirds for
            // analytics and orders, and checkout takes the rest. The wide layout uses fixed widths
            // of 84, 62 and 62 px.
            int analyticsWidth = narrow ? Math.max(54, (width - 48 - actionGap * 2) / 3) : 84;
            int ordersWidth = narrow ? analyticsWidth : 62;
            int checkoutWidth = narrow
                    ? Math.max(54, width - 48 - actionGap * 2 - analyticsWidth - ordersWidth)
                    : 62;
            StoreButton analytics = new StoreButton(privacyX, actionY, analyticsWidth, 20,
                    Component.literal(StoreAnalyticsConsent.enabled()
                            ? text("ДАННЫЕ: ВКЛ", "DATA: ON") : text("ДАННЫЕ: ВЫКЛ", "DATA: OFF")),
                    false, () -> {
                        // Toggling consent also starts a new analytics session, so assignments
                        // made after the toggle are drawn afresh.
                        boolean enabled = StoreAnalyticsConsent.toggle();
                        // A new session ID plus cleared exposure tracking keep events sent after a
                        // toggle from linking to earlier ones.
                        analyticsSessionID = UUID.randomUUID().toString();
                        TRACKED_EXPOSURES.clear();
                        setStatus(enabled ? text("Обезличенная аналитика магазина включена.", "Anonymous store analytics enabled.")
                                : text("Аналитика выключена; новые события не отправляются.", "Analytics disabled; no new events are sent."), false);
                        // When analytics is turned on, a fresh screen is built from lastCatalog so
                        // that experiments, which need consent, are assigned now, and its
                        // catalog_view is reported. The new screen starts from the last catalog
                        // reply, not from this screen's discovery state.
                        if (enabled) {
                            CatalogScreen refreshed = new CatalogScreen(lastCatalog);
                            track("catalog_view", null, withExperiment(
                                    analyticsMetrics("resultCount", refreshed.products.size()),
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
            // Checkout is disabled while one is in flight for this server, and while the cart
            // holds a permanent privilege the player already owns.
            checkoutButton.active = !CHECKOUT_STARTED_AT.containsKey(serverID)
                    && !cartHasOwnedPrivilege();
            addRenderableWidget(checkoutButton);

            // There are three buttons (category, mod, cart), or four when showcases exist. They
            // share the panel with 8 px gaps, each at least 54 px. Example: width 800 with
            // showcases gives (752 - 24) / 4 = 182 px.
            int filterCount = showcases.isEmpty() ? 3 : 4;
            int filterWidth = Math.max(54, (width - 48 - (filterCount - 1) * 8) / filterCount);
            addRenderableWidget(new StoreButton(24, filterY, filterWidth, 20,
                    Component.literal(trim(font, categoryLabel(), filterWidth - 8)), false, this::nextCategory)
                    .hint(text("Фильтр категории. Нажмите для следующего значения.", "Category filter. Press for the next value.")));
            addRenderableWidget(new StoreButton(32 + filterWidth, filterY, filterWidth, 20,
                    Component.literal(trim(font, modLabel(), filterWidth - 8)), false, this::nextMod)
                    .hint(text("Фильтр по моду. Нажмите для следующего значения.", "Mod filter. Press for the next value.")));
            // The cart button follows the two filters, or the showcase filter when that one is
            // shown.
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

            // Suggestions appear only in server discovery mode, for a non-blank query, while no
            // request is pending and the player has not dismissed them.
            if (serverDiscovery && suggestionsVisible && !discoveryPending && !searchValue.trim().isBlank()
                    && !suggestions.isEmpty()) {
                int shown = Math.min(3, suggestions.size());
                int suggestionGap = 6;
                // Up to three suggestion buttons share the row. The last one stretches to the
                // right margin to absorb rounding.
                int suggestionWidth = Math.max(54, (width - 48 - suggestionGap * (shown - 1)) / shown);
                for (int index = 0; index < shown; index++) {
                    Suggestion suggestion = suggestions.get(index);
                    int x = 24 + index * (suggestionWidth + suggestionGap);
                    int buttonWidth = index == shown - 1 ? Math.max(54, width - 24 - x) : suggestionWidth;
                    // An effectively final copy of the loop index for the lambda.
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

            // The compact treatment uses 62 px cards, 6 px gaps and up to 6 columns of 112 px. The
            // default uses 70 px cards, 8 px gaps and up to 5 columns of 126 px.
            boolean compact = densityExperiment != null
                    && "treatment".equals(densityExperiment.variant);
            int gap = compact ? 6 : 8;
            int cardHeight = compact ? 62 : 70;
            int rowStride = cardHeight + gap;
            // Example in the default mode at width 500, height 300 and contentTop 106: columns =
            // min(5, 468 / 126 = 3) = 3, cardWidth = max(112, (468 - 16) / 3) = 150, rows = (300 -
            // 106 - 34) / 78 = 2, which gives 6 cards per page.
            int columns = Math.max(1, Math.min(compact ? 6 : 5,
                    (width - 32) / (compact ? 112 : 126)));
            int cardWidth = Math.max(compact ? 102 : 112,
                    (width - 32 - (columns - 1) * gap) / columns);
            int rows = Math.max(1, (height - contentTop - 34) / rowStride);
            int perPage = Math.max(1, columns * rows);
            List<Product> filtered = filteredProducts();
            // Ceiling division: 14 cards at 6 per page give 3 pages. The page index is clamped
            // because the list can shrink between rebuilds.
            pageCount = Math.max(1, (filtered.size() + perPage - 1) / perPage);
            page = Math.max(0, Math.min(page, pageCount - 1));
            int from = Math.min(filtered.size(), page * perPage);
            int to = Math.min(filtered.size(), from + perPage);
            int index = 0;
            for (Product product : filtered.subList(from, to)) {
                int x = 16 + index % columns * (cardWidth + gap);
                int y = contentTop + index / columns * rowStride;
                // Stops at the first card that would reach into the footer area.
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

            // When the result is empty, this shows a retry button after a failed discovery, or
            // otherwise a reset button if any filter is on.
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
            // A query made only of spaces does not count as a filter.
            return !searchValue.trim().isBlank() || !category.isBlank()
                    || !mod.isBlank() || !showcase.isBlank();
        }

        private void resetFilters() {
            // Clears every filter and the remembered query and hides suggestions. Server mode
            // reloads page one and local mode just rebuilds. Clearing trackedSearch lets the next
            // query be reported again.
            searchValue = ""; requestedSearch = ""; trackedSearch = "";
            category = ""; mod = ""; showcase = "";
            suggestions.clear();
            suggestionsVisible = false; page = 0;
            if (serverDiscovery) requestDiscovery(0, false); else rebuildWidgets();
        }

        /**
         * Repeats the failed request in the same mode: an append retries at nextOffset, and a
         * replace starts at 0.
         */
        private void retryDiscovery() { requestDiscovery(appendDiscovery ? nextOffset : 0, appendDiscovery); }

        private void chooseSuggestion(int index) {
            // A suggestion whose card is already known opens its details. Otherwise its title
            // becomes the query and a search is sent at once, and the rebuild puts the title into
            // the search box. Setting searchChangedAt to 0 lets tick report the search event on
            // its next pass.
            if (index < 0 || index >= suggestions.size()) return;
            Suggestion suggestion = suggestions.get(index);
            Product product = knownProducts.get(suggestion.productID);
            if (product != null) {
                track("product_view", product, withExperiment(
                        analyticsMetrics("amountMcoin", product.price),
                        densityExperiment, "search"));
                minecraft.setScreen(new ProductDetailsScreen(this, product));
            } else {
                searchValue = suggestion.title; searchChangedAt = 0; suggestionsVisible = false;
                requestDiscovery(0, false);
            }
        }

        private boolean add(Product product) {
            // Adds one unit from the details screen. It refuses while a checkout is pending or
            // uncertain, for an owned permanent privilege, and for a 21st distinct line.
            if (cartMutationLocked()) {
                setStatus(cartLockedMessage(), true);
                return false;
            }
            if (ownsPermanent(product)) {
                setStatus(ownedPrivilegeMessage(), true);
                return false;
            }
            int value = cart.getOrDefault(product.id, 0);
            if (value == 0 && cart.size() >= 20) {
                setStatus(text("В корзине может быть не более 20 позиций.", "The cart can contain up to 20 products."), true);
                return false;
            }
            // Capped at maxQuantity. Example: 4 in the cart with maxQuantity 5 gives 5, and at 5
            // it stays 5, still counting as success.
            cart.put(product.id, Math.min(product.maxQuantity, value + 1));
            // Any cart edit invalidates the idempotency key, so the changed cart becomes a new
            // order.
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
            // Sets a line's quantity from the cart screen, and removes the line when the quantity
            // drops below 1. Returns false only when the cart is locked or when raising the
            // quantity of an owned privilege.
            if (cartMutationLocked()) {
                return false;
            }
            int previous = cart.getOrDefault(product.id, 0);
            if (ownsPermanent(product) && quantity > previous) {
                return false;
            }
            if (quantity < 1) {
                cart.remove(product.id);
            } else {
                cart.put(product.id, Math.min(product.maxQuantity, quantity));
            }
            CHECKOUT_KEYS.remove(serverID);
            int normalized = cart.getOrDefault(product.id, 0);
            // The event reports the actual change after clamping. Example: going from 2 to a
            // requested 9 with maxQuantity 5 reports add_to_cart of 3 units and 3 × price.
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
            // StorePresentation decides from the owned privilege ids whether this card is one the
            // player owns permanently.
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
            // Locked from the start of a checkout until its reply arrives. After a timeout the
            // uncertain flag keeps it locked, so a retry sends the identical cart.
            return CHECKOUT_STARTED_AT.containsKey(serverID) || CHECKOUT_UNCERTAIN.contains(serverID);
        }

        private String cartLockedMessage() {
            return text(
                    "Состав корзины зафиксирован до результата оплаты. Повторите оплату или откройте заказы.",
                    "The cart is locked until checkout is resolved. Retry checkout or open orders."
            );
        }

        private List<Product> filteredProducts() {
            // In server discovery mode the server has already applied search and filters, so the
            // loaded list is returned as it is, in reply order.
            if (serverDiscovery) {
                return new ArrayList<>(products);
            }
            List<Product> result = new ArrayList<>();
            // Locally, a product must be in the selected showcase, match the category slug and the
            // mod exactly, and contain the query in its title, mod or item id, ignoring case.
            String needle = searchValue.trim().toLowerCase(Locale.ROOT);
            for (Product product : products) {
                // The selected showcase is looked up for each product; null means no showcase
                // filter.
                Showcase selectedShowcase = showcases.stream()
                        .filter(value -> value.id.equals(showcase))
                        .findFirst()
                        .orElse(null);
                if (selectedShowcase != null && !selectedShowcase.productIDs.contains(product.id)) {
                    continue;
                }
                if (!category.isBlank() && !category.equals(product.categorySlug)) {
                    continue;
                }
                if (!mod.isBlank() && !mod.equals(product.mod)) {
                    continue;
                }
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
            // Without a showcase, higher merchandising weight comes first and then higher
            // popularity; for example, equal weights of 5 with popularity 10 and 30 put the 30
            // first. With a showcase, its manual order applies, and every remaining product is in
            // it, so indexOf never returns -1 here.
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
            // Server mode takes mods from the reply's facets, keeping reply order and the names
            // given there. Local mode collects distinct mod names from the loaded products and
            // sorts them ignoring case, using each name as its own label. Blank ids and duplicates
            // are skipped either way.
            mods.clear();
            modLabels.clear();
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
            // Keeps up to 8 suggestions that have both an id and a title, where the title falls
            // back to the item id. A reply without a suggestions array leaves the list empty.
            suggestions.clear();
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
                // Keeps the highlight in range. With an empty list min gives -1, and max lifts it
                // back to 0.
                activeSuggestion = Math.max(0, Math.min(activeSuggestion, suggestions.size() - 1));
                return;
            }
        }

        private void requestDiscovery(int offset, boolean append) {
            // Asks the server for one page of up to 100 products matching the current query and
            // filters. Each request gets a new id, so applyDiscovery ignores replies to earlier
            // ones. The rebuild shows the loading state and hides suggestions, and focus then
            // returns to the search box so typing continues.
            if (!serverDiscovery) {
                return;
            }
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
            // A missing showcase is sent as JSON null, not as an empty string.
            if (showcase.isBlank()) {
                body.add("showcaseId", JsonNull.INSTANCE);
            } else {
                body.addProperty("showcaseId", showcase);
            }
            // A blank query asks for the featured order; any other query asks for relevance.
            body.addProperty("sort", requestedSearch.isBlank() ? "featured" : "relevance");
            body.addProperty("locale", english() ? "en" : "ru");
            body.addProperty("limit", 100);
            body.addProperty("offset", Math.max(0, offset));
            request("discover", body);
            rebuildWidgets();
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
            // Append mode adds only products whose id is not loaded yet and moves one page on.
            // Replace mode swaps the whole list and returns to page one.
            List<Product> pageProducts = products(response);
            if (appendDiscovery) {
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
            // Every card on the page becomes known, so cart lines for it keep a price after later
            // searches.
            for (Product product : pageProducts) {
                knownProducts.put(product.id, product);
            }
            totalProducts = response.has("total") ? intValue(response, "total") : products.size();
            hasMore = response.has("hasMore") && response.get("hasMore").getAsBoolean();
            nextOffset = response.has("nextOffset") ? intValue(response, "nextOffset") : products.size();
            // The reply's facets and products are mirrored into data, which is this screen's
            // private copy and not lastCatalog.
            if (response.has("facets")) {
                data.add("facets", response.get("facets").deepCopy());
            }
            JsonArray productJSON = response.has("products") && response.get("products").isJsonArray()
                    ? response.getAsJsonArray("products").deepCopy()
                    : new JsonArray();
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
            // Facets and suggestions are rebuilt from the latest reply only.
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
            // Only a failure for the current request id is applied. It ends the loading state and,
            // when the list is empty, brings up the retry button.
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
            // Cycles through the active categories and then back to no filter. Example with two
            // categories: all, first, second, all. Picking a category clears the showcase filter.
            int current = -1;
            for (int index = 0; index < categories.size(); index++) {
                if (categories.get(index).slug.equals(category)) {
                    current = index;
                }
            }
            current++;
            category = current >= categories.size() ? "" : categories.get(current).slug;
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
            // The same cycle over the mod list: the first press from no filter takes index 0, and
            // stepping past the end returns to no filter.
            int current = mod.isBlank() ? -1 : mods.indexOf(mod);
            mod = ++current >= mods.size() ? "" : mods.get(current);
            // The analytics event reports the mod's source id. In server mode the facet id itself
            // is sent; locally, the first product with that mod name supplies it.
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
            // Trimmed to 150 px here, and again to the button width by init.
            for (Category value : categories) if (value.slug.equals(category)) return trim(font, value.name, 150);
            return text("ВСЕ КАТЕГОРИИ", "ALL CATEGORIES");
        }

        private String modLabel() {
            return mod.isBlank() ? text("ВСЕ МОДЫ", "ALL MODS") : trim(font, modLabels.getOrDefault(mod, mod), 150);
        }

        private void nextShowcase() {
            // Cycles through the showcases and then back to none. Unlike the category filter, it
            // sends no analytics event and keeps the category filter.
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
            // Scrolling down turns the page. Past the last loaded page in server mode, it appends
            // the next batch if the server reported more. Scrolling up turns back.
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
            // The catalog's own checkout button reports its result on this screen.
            checkout(this);
        }

        private void checkout(StoreStatusScreen feedback) {
            // Validates the cart and sends it; feedback is the screen that shows the result,
            // either this catalog or the cart screen. The checks run in order: already pending,
            // empty cart, server paused, owned privilege, balance, and then every line needs a
            // known card with a revision. Each blocked case reports checkout_blocked.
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
            // A reply without checkoutAvailable counts as available.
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
            // Local estimate from the known cards. An unknown line adds nothing here, but it
            // blocks the send below.
            long total = 0L;
            for (Map.Entry<String, Integer> entry : cart.entrySet()) {
                Product product = knownProducts.get(entry.getKey());
                if (product != null) total += product.price * entry.getValue();
            }
            // Example: a balance of 300 against 2 × 120 + 1 × 80 = 320 is blocked.
            if (total > longValue(data, "balanceMcoin")) {
                feedback.setStatus(text(
                        "Недостаточно MCoins для этой корзины.",
                        "Not enough MCoins for this cart."
                ), true);
                trackCheckout("checkout_blocked", "wallet_insufficient_funds", 0L);
                return;
            }
            JsonObject body = new JsonObject();
            // The same key is reused until the cart changes or the checkout succeeds, so a resend
            // after a timeout carries the same key as the original attempt.
            body.addProperty(
                    "idempotencyKey",
                    CHECKOUT_KEYS.computeIfAbsent(serverID, ignored -> UUID.randomUUID().toString())
            );
            JsonArray lines = new JsonArray();
            for (Map.Entry<String, Integer> entry : cart.entrySet()) {
                Product product = knownProducts.get(entry.getKey());
                // Each line pins the product revision the player saw. A card without one means the
                // catalog data is too old to buy from.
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
            // The analytics session is attached only with consent; otherwise an empty string is
            // sent.
            body.addProperty(
                    "analyticsSessionId",
                    StoreAnalyticsConsent.enabled() ? analyticsSessionID : ""
            );
            // Recording the start before sending locks the cart and the checkout buttons, and the
            // refresh below applies that to the widgets.
            CHECKOUT_STARTED_AT.put(serverID, System.currentTimeMillis());
            trackCheckout("checkout_start", "", 0L);
            feedback.setStatus(text("Проверяем цены и баланс…", "Checking prices and balance…"), false);
            feedback.refreshWidgets();
            request("checkout", body);
        }

        // Gives up on a checkout that got no response in time, so the player can retry it.
        private boolean releaseTimedOutCheckout(StoreStatusScreen feedback) {
            // StorePresentation.checkoutRetryReady decides from the start time and the 30 s limit.
            // With nothing pending, 0 is passed as the start.
            Long startedAt = CHECKOUT_STARTED_AT.get(serverID);
            long now = System.currentTimeMillis();
            if (!StorePresentation.checkoutRetryReady(startedAt == null ? 0L : startedAt, now, CHECKOUT_RETRY_TIMEOUT_MS)) return false;
            // The start time is removed and the uncertain flag is set, so the button unlocks while
            // the cart stays locked and a retry reuses the stored key.
            CHECKOUT_STARTED_AT.remove(serverID);
            CHECKOUT_UNCERTAIN.add(serverID);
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
            // The timeout runs first, and a tick on which it fires skips the search work.
            if (releaseTimedOutCheckout(this)) return;
            String value = searchValue.trim().toLowerCase(Locale.ROOT);
            // Discovery fires once typing has paused for 250 ms and the trimmed query differs from
            // the one last sent.
            if (serverDiscovery && !searchValue.trim().equals(requestedSearch)
                    && System.currentTimeMillis() - searchChangedAt >= 250L) {
                requestDiscovery(0, false);
            }
            // The search event fires after 700 ms of quiet, once per distinct lowercased query.
            // Its count is the server total, or the locally filtered size.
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
            // Two shortcuts focus the search box: one key code with the control modifier held, and
            // another only while the box is not already focused.
            if (keyCode == 70 && hasControlDown() || keyCode == 47 && !search.isFocused()) {
                setFocused(search);
                search.setFocused(true);
                return true;
            }
            // While typing with suggestions shown, four key codes move the highlight down or up
            // among the first three suggestions, open the highlighted one, or dismiss the list.
            if (search != null && search.isFocused() && suggestionsVisible && !suggestions.isEmpty()) {
                int visible = Math.min(3, suggestions.size());
                if (keyCode == 264) {
                    // floorMod wraps the highlight. Example with three visible: 2 + 1 gives 0, and
                    // 0 - 1 gives 2.
                    activeSuggestion = Math.floorMod(activeSuggestion + 1, visible);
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
                if (keyCode == 256) {
                    suggestionsVisible = false;
                    suggestions.clear();
                    rebuildWidgets();
                    return true;
                }
            }
            // Two more key codes turn the grid page forward and back, like scrolling but without
            // loading more results.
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
            // The title shows the server id in upper case.
            chrome(graphics, "SOLROVIA / STORE", text("КАТАЛОГ СЕРВЕРА ", "SERVER CATALOG ") + string(data, "serverId").toUpperCase(Locale.ROOT));
            long balance = longValue(data, "balanceMcoin");
            String balanceText = formatMcoin(balance) + " MCOIN";
            graphics.drawString(font, balanceText,
                    width - 24 - font.width(balanceText), 35, WHITE, false);
            // The cart total is recomputed every frame from the known cards; lines without a card
            // add nothing.
            long cartTotal = 0;
            for (Map.Entry<String, Integer> entry : cart.entrySet()) {
                Product product = knownProducts.get(entry.getKey());
                if (product != null) cartTotal += product.price * entry.getValue();
            }
            if (!cart.isEmpty()) {
                String cartText = text("КОРЗИНА: ", "CART: ") + cart.values()
                        .stream().mapToInt(Integer::intValue).sum()
                        + " / " + formatMcoin(cartTotal) + " MCOIN";
                graphics.drawString(font, cartText, width - 24 - font.width(cartText), 20, ORANGE, false);
            }
            // The footer shows the page counter when there are several pages. Otherwise, in server
            // mode, it shows the server's total match count, with a scroll hint when more can be
            // loaded.
            if (pageCount > 1) {
                String pageText = text("СТРАНИЦА ", "PAGE ") + (page + 1)
                        + "/" + pageCount + " · SCROLL";
                graphics.drawString(font, pageText, 24, height - 34, MUTED, false);
            } else if (serverDiscovery) {
                String resultText = text("НАЙДЕНО · ", "FOUND · ") + totalProducts + (hasMore ? " · SCROLL" : "");
                graphics.drawString(font, resultText, 24, height - 34, MUTED, false);
            }
            List<Product> filtered = filteredProducts();
            // StorePresentation maps loading, error, result count and active filters to a state.
            // Any state other than CONTENT draws a centered message where the grid would be.
            StorePresentation.CatalogState state = StorePresentation.catalogState(discoveryPending, discoveryError,
                    filtered.size(), hasActiveFilters());
            if (state != StorePresentation.CatalogState.CONTENT) {
                String message = switch (state) {
                    case LOADING -> text("Обновляем каталог", "Refreshing catalog")
                            + ".".repeat(1 + animationTicks / 8 % 3);
                    case ERROR -> text("Не удалось загрузить товары.", "Products could not be loaded.");
                    case EMPTY_FILTERED -> text("По этим условиям ничего не найдено.", "No products match these filters.");
                    case EMPTY_CATALOG -> text("В каталоге пока нет товаров.", "There are no products in this catalog yet.");
                    default -> "";
                };
                graphics.drawCenteredString(font, message, width / 2, contentTop + 10,
                        state == StorePresentation.CatalogState.ERROR ? ERROR : GRAY);
                if (state == StorePresentation.CatalogState.EMPTY_CATALOG) graphics.drawCenteredString(font,
                        text("Новые позиции появятся здесь сразу после публикации.",
                                "New products appear here immediately after publication."),
                        width / 2, contentTop + 23, MUTED);
            }
            super.render(graphics, mouseX, mouseY, delta);
        }

    }

    private record Recommendation(Product product, String reason) {}

    /**
     * Detail view for one card, with buttons back to the catalog, to the cart and to add one unit,
     * plus up to three server recommendations. It shares the parent catalog's cart and known
     * products.
     */
    private static final class ProductDetailsScreen extends StoreStatusScreen {
        private final CatalogScreen catalog;
        private final Product product;
        private final List<Recommendation> recommendations = new ArrayList<>();
        /**
         * Blank until the first init sends the request. Rebuilds after that reuse it, so
         * recommendations are requested once per screen instance.
         */
        private String recommendationRequestID = "";

        private ProductDetailsScreen(CatalogScreen catalog, Product product) {
            super(Component.literal(product.title), catalog);
            this.catalog = catalog;
            this.product = product;
        }

        @Override
        protected void init() {
            int gap = 6;
            // Three equal buttons across the panel, 6 px apart; the add button takes whatever
            // width is left.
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
                // On success a new details screen opens, which refreshes the label and quantity
                // and sends a fresh recommendations request. On refusal the message comes from
                // ownership, the cart lock, or the status text that add set on the catalog.
                if (catalog.add(product)) minecraft.setScreen(new ProductDetailsScreen(catalog, product));
                else setStatus(catalog.ownsPermanent(product)
                        ? catalog.ownedPrivilegeMessage()
                        : catalog.cartMutationLocked() ? catalog.cartLockedMessage()
                        : catalog.status.getString(), true);
            });
            // Disabled for owned privileges and once the cart holds maxQuantity.
            add.active = !catalog.ownsPermanent(product)
                    && catalog.cart.getOrDefault(product.id, 0) < product.maxQuantity;
            if (catalog.ownsPermanent(product)) add.setTooltip(Tooltip.create(
                    Component.literal(catalog.ownedPrivilegeMessage())));
            addRenderableWidget(add);
            // Recommendations are only requested in server discovery mode.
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
            // Shows min(3, count) rows, limited to as many as fit below 224 px of other content at
            // 22 px each. Example: height 300 gives 76 / 22 = 3 rows, and height 260 gives 1.
            int shown = Math.min(Math.min(3, recommendations.size()), Math.max(0, (height - 224) / 22));
            // The rows sit at the bottom of the text column and end 44 px above the bottom edge.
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
            // Accepts only the reply to this screen's request for this product.
            if (!string(data, "requestId").equals(recommendationRequestID)
                    || !string(data, "productId").equals(product.id)) return;
            recommendations.clear();
            JsonArray entries = data.has("recommendations") && data.get("recommendations").isJsonArray()
                    ? data.getAsJsonArray("recommendations") : new JsonArray();
            for (JsonElement element : entries) {
                if (!element.isJsonObject()) continue;
                JsonObject entry = element.getAsJsonObject();
                if (!entry.has("product") || !entry.get("product").isJsonObject()) continue;
                // Each product object is wrapped in a one-element products envelope so products()
                // parses it like a catalog card; entries without an id are skipped there.
                JsonObject envelope = new JsonObject();
                JsonArray array = new JsonArray();
                array.add(entry.getAsJsonObject("product").deepCopy());
                envelope.add("products", array);
                List<Product> parsed = products(envelope);
                if (parsed.isEmpty()) continue;
                Product recommended = parsed.getFirst();
                // Recommended cards are registered as known, so adding them to the cart keeps
                // their price and revision.
                catalog.knownProducts.put(recommended.id, recommended);
                recommendations.add(new Recommendation(recommended, string(entry, "reason")));
            }
            rebuildWidgets();
        }

        private static String reasonLabel(String reason) {
            // Any unknown or blank reason falls back to the team-pick label.
            return switch (reason) {
                case "bought_together" -> text("ПОКУПАЮТ ВМЕСТЕ", "BOUGHT TOGETHER");
                case "same_category" -> text("ТА ЖЕ КАТЕГОРИЯ", "SAME CATEGORY");
                case "same_mod" -> text("ТОТ ЖЕ МОД", "SAME MOD");
                case "popular" -> text("ПОПУЛЯРНО", "POPULAR");
                default -> text("ВЫБОР КОМАНДЫ", "TEAM PICK");
            };
        }

        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
            chrome(graphics, "SOLROVIA / STORE / PRODUCT",
                    trim(font, product.title.toUpperCase(Locale.ROOT), Math.max(80, width - 48)));
            // The same media column width as init: width / 3 clamped to 104..180 px.
            int mediaWidth = Math.min(180, Math.max(104, width / 3));
            graphics.fill(24, 86, 24 + mediaWidth, height - 38, CARD);
            Item item = item(product.itemId);
            if (item != Items.AIR) {
                graphics.pose().pushPose();
                // The item is drawn at four times its size from (42, 108). Without an item, the
                // first letter of the kind, or a bullet, is drawn in its place.
                graphics.pose().translate(42.0F, 108.0F, 0.0F);
                graphics.pose().scale(4.0F, 4.0F, 4.0F);
                graphics.renderItem(new ItemStack(item), 0, 0);
                graphics.pose().popPose();
            } else graphics.drawCenteredString(font, product.kind.isBlank()
                    ? "•" : product.kind.substring(0, 1).toUpperCase(Locale.ROOT),
                    24 + mediaWidth / 2, 120, ORANGE);
            boolean ownedPermanent = catalog.ownsPermanent(product);
            String price = ownedPermanent
                    ? text("ПРИНАДЛЕЖИТ ПОСТОЯННО", "OWNED PERMANENTLY")
                    : formatMcoin(product.price) + " MCOIN";
            graphics.drawCenteredString(font, price, 24 + mediaWidth / 2,
                    height - 58, ownedPermanent ? SUCCESS : ORANGE);
            int textX = 40 + mediaWidth;
            int textWidth = Math.max(80, width - textX - 24);
            graphics.drawString(font, product.mod, textX, 92, ORANGE, false);
            graphics.drawString(font, text("ТИП · ", "TYPE · ") + StorePresentation.kindLabel(product.kind,
                    StoreClient.english()).toUpperCase(Locale.ROOT), textX, 108, MUTED, false);
            if (!product.badge.isBlank()) {
                graphics.drawString(font, trim(font, product.badge.toUpperCase(Locale.ROOT), textWidth),
                        textX, 122, ORANGE, false);
            }
            if (!product.registryId.isBlank()) {
                graphics.drawString(font, trim(font, product.registryId, textWidth),
                        textX, product.badge.isBlank() ? 122 : 134, MUTED, false);
            }
            // Metadata lines start lower when a badge line is shown, and each line drawn pushes
            // the next one down 11 px.
            int metaY = product.badge.isBlank() ? 148 : 158;
            if (product.standardStackSize > 0) {
                graphics.drawString(font, text("СТЕК · ", "STACK · ") + product.standardStackSize,
                        textX, metaY, MUTED, false);
                metaY += 11;
            }
            if (!product.rarity.isBlank()) {
                graphics.drawString(font, text("РЕДКОСТЬ · ", "RARITY · ")
                                + StorePresentation.rarityLabel(product.rarity, StoreClient.english()).toUpperCase(Locale.ROOT),
                        textX, metaY, MUTED, false);
                metaY += 11;
            }
            String description = product.description.isBlank()
                    ? text("Описание пока не добавлено.", "No description has been added yet.") : product.description;
            int shownRecommendations = Math.min(Math.min(3, recommendations.size()), Math.max(0, (height - 224) / 22));
            // The description wraps to the text column and stops above the recommendation rows, or
            // 58 px from the bottom when there are none.
            int descriptionBottom = shownRecommendations > 0 ? height - 48 - shownRecommendations * 22 : height - 58;
            for (FormattedCharSequence line : font.split(Component.literal(description), textWidth)) {
                if (metaY > descriptionBottom) break;
                graphics.drawString(font, line, textX, metaY, GRAY, false);
                metaY += 11;
            }
            int current = catalog.cart.getOrDefault(product.id, 0);
            if (current > 0) {
                String cartText = ownedPermanent
                        ? text("УДАЛИТЕ ИЗ КОРЗИНЫ", "REMOVE FROM CART")
                        : text("В КОРЗИНЕ · ", "IN CART · ") + current;
                graphics.drawString(font, cartText, textX, height - 50,
                        ownedPermanent ? ERROR : SUCCESS, false);
            }
            super.render(graphics, mouseX, mouseY, delta);
            // The item tooltip is drawn after the widgets so it appears on top, and only while the
            // pointer is over the media box.
            if (item != Items.AIR
                    && mouseX >= 24 && mouseX <= 24 + mediaWidth && mouseY >= 86 && mouseY <= height - 38) {
                graphics.renderTooltip(font, new ItemStack(item), mouseX, mouseY);
            }
        }
    }

    /**
     * Grid card for one product, showing its icon, title, mod, optional badge, and either the
     * price or a permanent-ownership mark. The press action is supplied by the catalog.
     */
    private static final class ProductButton extends AbstractButton {
        private final Product product;
        private final boolean ownedPermanent;
        private final Runnable action;

        private ProductButton(int x, int y, int width, int height, Product product, boolean ownedPermanent, Runnable action) {
            super(x, y, width, height, Component.literal(product.title));
            this.product = product;
            this.ownedPermanent = ownedPermanent;
            this.action = action;
            String tooltip = ownedPermanent ? text("Уже принадлежит постоянно.", "Already owned permanently.") : "";
            if (!product.description.isBlank()) {
                // Descriptions over 240 code points are cut at a code point boundary, so no
                // surrogate pair is split, and get an ellipsis.
                String description = product.description.codePointCount(0, product.description.length()) > 240 ? product.description.substring(0, product.description.offsetByCodePoints(0, 240)) + "…" : product.description;
                tooltip = tooltip.isBlank() ? description : tooltip + " " + description;
            }
            if (!tooltip.isBlank()) {
                setTooltip(Tooltip.create(Component.literal(tooltip)));
            }
        }

        @Override
        public void onPress() {
            action.run();
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            int color = isHoveredOrFocused() ? CARD_HOVER : CARD;
            graphics.fill(getX(), getY(), getX() + width, getY() + height, color);
            // A 2 px strip on the left edge turns orange on hover or focus.
            graphics.fill(getX(), getY(), getX() + 2, getY() + height, isHoveredOrFocused() ? ORANGE : 0xFF343539);
            Item item = item(product.itemId);
            if (item != Items.AIR) {
                graphics.renderItem(new ItemStack(item), getX() + 8, getY() + 9);
            } else {
                graphics.drawString(Minecraft.getInstance().font, product.kind.isBlank() ? "•" : product.kind.substring(0, 1).toUpperCase(Locale.ROOT), getX() + 13, getY() + 14, ORANGE, false);
            }
            Font font = Minecraft.getInstance().font;
            String title = trim(font, product.title, width - 42);
            graphics.drawString(font, title, getX() + 34, getY() + 8, WHITE, false);
            graphics.drawString(font, trim(font, product.mod, width - 42), getX() + 34, getY() + 21, MUTED, false);
            if (!product.badge.isBlank()) {
                graphics.drawString(font, trim(font, product.badge.toUpperCase(Locale.ROOT), width - 42), getX() + 34, getY() + 34, ORANGE, false);
            }
            graphics.drawString(font, ownedPermanent ? text("ПОСТОЯННО", "PERMANENT") : formatMcoin(product.price) + " M", getX() + 8, getY() + 48, ownedPermanent ? SUCCESS : ORANGE, false);
            graphics.drawString(font, "→", getX() + width - 18, getY() + 48, WHITE, false);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            defaultButtonNarrationText(output);
            // Narration adds kind, mod, price, badge and ownership as a hint after the title.
            String details = StorePresentation.kindLabel(product.kind, english()) + ". " + product.mod + ". " + formatMcoin(product.price) + " MCoins.";
            if (!product.badge.isBlank()) {
                details += " " + product.badge + ".";
            }
            if (ownedPermanent) {
                details += " " + text("Уже принадлежит постоянно.", "Already owned permanently.");
            }
            output.add(NarratedElementType.HINT, Component.literal(details));
        }
    }

    /**
     * The store's flat button: orange for the main action (or the selected tab), a dark card
     * otherwise. hint adds a tooltip and the text a screen reader says after the label.
     */
    private static final class StoreButton extends AbstractButton {
        /**
         * accent selects the orange style; action runs on press.
         */
        private final boolean accent;
        private final Runnable action;
        private String hint = "";

        private StoreButton(int x, int y, int width, int height, Component label, boolean accent, Runnable action) {
            super(x, y, width, height, label);
            this.accent = accent;
            this.action = action;
        }

        private StoreButton hint(String text) {
            hint = text == null ? "" : text;
            setTooltip(hint.isBlank() ? null : Tooltip.create(Component.literal(hint)));
            return this;
        }

        @Override
        public void onPress() {
            action.run();
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            boolean hovered = active && isHoveredOrFocused();
            // Inactive buttons always use the plain card color and muted text, whatever accent
            // says.
            int color = !active ? CARD : accent ? (hovered ? ORANGE_HOVER : ORANGE) : (hovered ? CARD_HOVER : CARD);
            graphics.fill(getX(), getY(), getX() + width, getY() + height, color);
            // Plain buttons get a 1-px orange underline while hovered or focused.
            if (hovered && !accent) graphics.fill(getX(), getY() + height - 1, getX() + width, getY() + height, ORANGE);
            Font font = Minecraft.getInstance().font;
            // The label is trimmed to the width less 8 px and centered horizontally and
            // vertically.
            String label = trim(font, getMessage().getString(), width - 8);
            graphics.drawString(font, label, getX() + (width - font.width(label)) / 2, getY() + (height - 8) / 2,
                    !active ? MUTED : accent || hovered ? WHITE : GRAY, false);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            defaultButtonNarrationText(output);
            if (!hint.isBlank()) output.add(NarratedElementType.HINT, Component.literal(hint));
        }
    }

    /**
     * One row of OrdersScreen. The screen fills the row and draws its texts before the widgets,
     * so the button itself only adds an orange frame while hovered or focused.
     */
    private static final class OrderButton extends AbstractButton {
        private final JsonObject order;
        private final Runnable action;

        private OrderButton(int x, int y, int width, int height, JsonObject order, Runnable action) {
            // The label is # plus up to the first 8 characters of the order id in upper case.
            // Example: id abc123def45 gives #ABC123DE.
            super(x, y, width, height, Component.literal("#" + string(order, "id")
                    .substring(0, Math.min(8, string(order, "id").length())).toUpperCase(Locale.ROOT)));
            this.order = order;
            this.action = action;
        }

        @Override
        public void onPress() {
            action.run();
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            if (!isHoveredOrFocused()) return;
            graphics.fill(getX(), getY(), getX() + width, getY() + 1, ORANGE);
            graphics.fill(getX(), getY() + height - 1, getX() + width, getY() + height, ORANGE);
            graphics.fill(getX(), getY(), getX() + 1, getY() + height, ORANGE);
            graphics.fill(getX() + width - 1, getY(), getX() + width, getY() + height, ORANGE);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            defaultButtonNarrationText(output);
            // Narration adds the status label and the total.
            output.add(NarratedElementType.HINT, Component.literal(statusLabel(string(order, "status")) + ". "
                    + formatMcoin(longValue(order, "totalMcoin")) + " MCoins."));
        }
    }

    /**
     * Cart list over the catalog's shared cart, with quantity buttons per line, checkout through
     * the catalog, and paging by scroll.
     */
    private static final class CartScreen extends StoreStatusScreen {
        private final CatalogScreen catalog;
        /**
         * Snapshot of the known products that are in the cart, in the order they first became
         * known rather than cart order. A cart entry without a known card is not listed. change()
         * prunes lines whose quantity reached zero.
         */
        private final List<Product> lines;
        private int page;
        private int pageCount = 1;

        private CartScreen(CatalogScreen catalog) {
            super(Component.literal(text("SOLROVIA Store — Корзина", "SOLROVIA Store — Cart")), catalog);
            this.catalog = catalog;
            this.lines = new ArrayList<>(catalog.knownProducts.values().stream().filter(product -> catalog.cart.containsKey(product.id)).toList());
            long total = 0;
            int quantity = 0;
            for (Product product : lines) {
                int count = catalog.cart.getOrDefault(product.id, 0);
                quantity += count;
                total += product.price * count;
            }
            // cart_open reports the line count, units and total at the moment the screen opens.
            track("cart_open", null, withExperiment(analyticsMetrics("cartLines", lines.size(), "quantity", quantity, "amountMcoin", total), catalog.checkoutExperiment, "cart"));
        }

        @Override
        protected void init() {
            int gap = 8;
            // Two buttons split the width 8 px apart, each at least 80 px.
            int actionWidth = Math.max(80, (width - 48 - gap) / 2);
            addRenderableWidget(new StoreButton(24, 54, actionWidth, 20, Component.literal(text("К КАТАЛОГУ", "CATALOG")), false, () -> minecraft.setScreen(catalog)));
            StoreButton checkoutButton = new StoreButton(24 + actionWidth + gap, 54, Math.max(80, width - 48 - gap - actionWidth), 20, Component.literal(text("ОПЛАТИТЬ", "CHECKOUT")), true, () -> {
                // An empty cart is refused here directly, so the empty_cart event that the catalog
                // path would send is not reported.
                if (catalog.cart.isEmpty()) {
                    setStatus(text("Корзина пуста.", "The cart is empty."), true);
                } else {
                    catalog.checkout(this);
                }
            });
            // Disabled for an empty cart, a checkout in flight, or an owned privilege in the cart.
            checkoutButton.active = !catalog.cart.isEmpty() && !CHECKOUT_STARTED_AT.containsKey(catalog.serverID) && !catalog.cartHasOwnedPrivilege();
            addRenderableWidget(checkoutButton);
            // Rows are 42 px apart starting at 84, with (height - 120) / 42 rows per page.
            // Example: height 300 fits 4 rows, so 9 lines make 3 pages.
            int visible = Math.max(1, (height - 120) / 42);
            pageCount = Math.max(1, (lines.size() + visible - 1) / visible);
            page = Math.max(0, Math.min(page, pageCount - 1));
            int from = Math.min(lines.size(), page * visible);
            int to = Math.min(lines.size(), from + visible);
            int y = 84;
            for (Product product : lines.subList(from, to)) {
                // The same fit check as render, so the buttons and the drawn rows stay aligned.
                if (y + 36 > height - 32) {
                    break;
                }
                int quantity = catalog.cart.getOrDefault(product.id, 0);
                // Hints include the quantity at build time, and every change rebuilds the widgets,
                // so they stay current.
                addRenderableWidget(new StoreButton(width - 116, y + 7, 24, 20, Component.literal("−"), false, () -> change(product, -1)).hint(text("Уменьшить количество: ", "Decrease quantity: ") + product.title + ". " + quantity));
                StoreButton increase = new StoreButton(width - 58, y + 7, 24, 20, Component.literal("+"), false, () -> change(product, 1)).hint(text("Увеличить количество: ", "Increase quantity: ") + product.title + ". " + quantity);
                increase.active = !catalog.ownsPermanent(product);
                if (catalog.ownsPermanent(product)) {
                    increase.setTooltip(Tooltip.create(Component.literal(catalog.ownedPrivilegeMessage())));
                }
                addRenderableWidget(increase);
                y += 42;
            }
        }

        private void change(Product product, int delta) {
            // The ownership check runs first, so a false result from setQuantity can only mean the
            // cart is locked.
            if (delta > 0 && catalog.ownsPermanent(product)) {
                setStatus(catalog.ownedPrivilegeMessage(), true);
                return;
            }
            if (!catalog.setQuantity(product, catalog.cart.getOrDefault(product.id, 0) + delta)) {
                setStatus(catalog.cartLockedMessage(), true);
                return;
            }
            // A line that dropped to zero leaves the list. init then clamps the page to the new
            // size.
            lines.removeIf(candidate -> !catalog.cart.containsKey(candidate.id));
            rebuildWidgets();
        }

        @Override
        public void tick() {
            // Runs the same checkout timeout as the catalog, so a stalled checkout also unlocks
            // while the cart is open.
            catalog.releaseTimedOutCheckout(this);
        }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
            if (scrollY < 0 && page + 1 < pageCount) {
                page++;
                rebuildWidgets();
                return true;
            }
            if (scrollY > 0 && page > 0) {
                page--;
                rebuildWidgets();
                return true;
            }
            return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        }

        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            chrome(graphics, "SOLROVIA / STORE", text("КОРЗИНА", "CART"));
            // Same rows-per-page rule as init, so text lines up with the buttons.
            int visible = Math.max(1, (height - 120) / 42);
            int from = Math.min(lines.size(), page * visible);
            int to = Math.min(lines.size(), from + visible);
            int y = 84;
            long total = 0;
            if (lines.isEmpty()) {
                graphics.drawString(font, text("Корзина пуста.", "The cart is empty."), 24, y, GRAY, false);
            }
            // The total covers every listed line, not only the visible page.
            for (Product product : lines) {
                total += product.price * catalog.cart.getOrDefault(product.id, 0);
            }
            for (Product product : lines.subList(from, to)) {
                if (y + 36 > height - 32) {
                    break;
                }
                int quantity = catalog.cart.getOrDefault(product.id, 0);
                graphics.fill(24, y, width - 24, y + 34, CARD);
                Item icon = item(product.itemId);
                if (icon != Items.AIR) {
                    graphics.renderItem(new ItemStack(icon), 32, y + 9);
                }
                graphics.drawString(font, trim(font, product.title, Math.max(80, width - 230)), 56, y + 7, WHITE, false);
                graphics.drawString(font, catalog.ownsPermanent(product) ? text("УЖЕ ПРИНАДЛЕЖИТ ПОСТОЯННО", "ALREADY OWNED PERMANENTLY") : formatMcoin(product.price) + " M × " + quantity, 56, y + 20, catalog.ownsPermanent(product) ? SUCCESS : ORANGE, false);
                graphics.drawCenteredString(font, Integer.toString(quantity), width - 75, y + 13, WHITE);
                y += 42;
            }
            String totalText = text("ИТОГО · ", "TOTAL · ") + formatMcoin(total) + " MCOIN";
            graphics.drawString(font, totalText, width - 24 - font.width(totalText), 36, ORANGE, false);
            // The footer shows the owned-privilege warning first, then the page counter, then the
            // checkout experiment's treatment line.
            if (catalog.cartHasOwnedPrivilege()) {
                graphics.drawString(font, trim(font, catalog.ownedPrivilegeMessage(), Math.max(80, width - 48)), 24, height - 34, ERROR, false);
            } else if (pageCount > 1) {
                graphics.drawString(font, text("СТРАНИЦА ", "PAGE ") + (page + 1) + "/" + pageCount + " · SCROLL", 24, height - 34, MUTED, false);
            } else if (catalog.checkoutExperiment != null && "treatment".equals(catalog.checkoutExperiment.variant)) {
                graphics.drawString(font, trim(font, text("ОДНО ПОДТВЕРЖДЕНИЕ · ОДНО СПИСАНИЕ · ВОЗВРАТ ДО НАЧАЛА ВЫДАЧИ", "ONE CONFIRMATION · ONE CHARGE · REFUND BEFORE DELIVERY STARTS"), Math.max(80, width - 48)), 24, height - 34, MUTED, false);
            }
            super.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    /**
     * Paged order list with per-order cancel buttons, refreshed every 200 ticks. Its parent is a
     * CatalogScreen rebuilt from the catalog JSON, so closing returns to a fresh catalog view.
     */
    private static final class OrdersScreen extends StoreStatusScreen {
        /**
         * The catalog body this list came from, used to rebuild the catalog on back or close.
         */
        private final JsonObject catalog;
        /**
         * Replaced by apply, or by OrderDetailsScreen when a refresh arrives there.
         */
        private JsonArray orders;
        private int page;
        private int pageCount = 1;
        private int refreshTicks;

        private OrdersScreen(JsonObject catalog, JsonObject data) {
            super(Component.literal(text("SOLROVIA Store — Заказы", "SOLROVIA Store — Orders")), new CatalogScreen(catalog));
            this.catalog = catalog;
            this.orders = orderArray(data);
        }

        private void apply(JsonObject data) {
            // Resets the refresh countdown, and rebuilds only when the list actually changed, so
            // an unchanged poll does not disturb the screen.
            JsonArray next = orderArray(data);
            refreshTicks = 0;
            if (orders.equals(next)) {
                return;
            }
            orders = next;
            rebuildWidgets();
        }

        @Override
        protected void init() {
            addRenderableWidget(new StoreButton(24, 54, 82, 20, Component.literal(text("К КАТАЛОГУ", "CATALOG")), false, () -> minecraft.setScreen(new CatalogScreen(catalog))));
            int visible = Math.max(1, (height - 120) / 42);
            pageCount = Math.max(1, (orders.size() + visible - 1) / visible);
            page = Math.max(0, Math.min(page, pageCount - 1));
            int from = Math.min(orders.size(), page * visible);
            int to = Math.min(orders.size(), from + visible);
            int y = 84;
            for (int index = from; index < to; index++) {
                JsonObject order = orders.get(index).getAsJsonObject();
                string(order, "status");
                boolean cancelable = orderCancelable(order);
                // Cancelable rows end 120 px short of the right side to leave room for the cancel
                // button.
                int rowWidth = cancelable ? Math.max(80, width - 144) : Math.max(80, width - 48);
                addRenderableWidget(new OrderButton(24, y, rowWidth, 34, order, () -> minecraft.setScreen(new OrderDetailsScreen(this, order))));
                // The cancel button is added only if it fits above the footer.
                if (cancelable && y + 38 < height - 30) {
                    String orderID = string(order, "id");
                    addRenderableWidget(new StoreButton(width - 112, y + 8, 84, 18, Component.literal(text("ОТМЕНИТЬ", "CANCEL")), false, () -> {
                        JsonObject body = new JsonObject();
                        body.addProperty("orderId", orderID);
                        request("cancel", body);
                    }).hint(text("Отменить заказ и вернуть MCoins: ", "Cancel order and refund MCoins: ") + "#" + orderID.substring(0, Math.min(8, orderID.length()))));
                }
                y += 42;
                // Stops adding rows once the next one would reach into the footer area.
                if (y > height - 40) {
                    break;
                }
            }
        }

        @Override
        public void tick() {
            // Polls the server every 200 ticks while the list is open. apply resets the counter
            // whenever an orders reply lands.
            if (++refreshTicks >= 200) {
                refreshTicks = 0;
                request("orders", new JsonObject());
            }
        }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
            if (scrollY < 0 && page + 1 < pageCount) {
                page++;
                rebuildWidgets();
                return true;
            }
            if (scrollY > 0 && page > 0) {
                page--;
                rebuildWidgets();
                return true;
            }
            return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        }

        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            chrome(graphics, "SOLROVIA / STORE", text("ЗАКАЗЫ И ДОСТАВКИ", "ORDERS & DELIVERIES"));
            int visible = Math.max(1, (height - 120) / 42);
            int from = Math.min(orders.size(), page * visible);
            int to = Math.min(orders.size(), from + visible);
            int y = 84;
            if (orders.isEmpty()) {
                graphics.drawString(font, text("Заказов пока нет.", "No orders yet."), 24, y, GRAY, false);
            }
            for (int index = from; index < to; index++) {
                JsonObject order = orders.get(index).getAsJsonObject();
                graphics.fill(24, y, width - 24, y + 34, CARD);
                String id = string(order, "id");
                // Row text mirrors init's buttons: short id, status, and the total right-aligned
                // clear of the cancel button.
                graphics.drawString(font, "#" + id.substring(0, Math.min(8, id.length())).toUpperCase(Locale.ROOT), 34, y + 7, WHITE, false);
                graphics.drawString(font, statusLabel(string(order, "status")), 34, y + 19, ORANGE, false);
                String total = formatMcoin(longValue(order, "totalMcoin")) + " MCOIN";
                graphics.drawString(font, total, width - 126 - font.width(total), y + 12, GRAY, false);
                y += 42;
                if (y > height - 40) {
                    break;
                }
            }
            if (pageCount > 1) {
                graphics.drawString(font, text("СТРАНИЦА ", "PAGE ") + (page + 1) + "/" + pageCount + " · SCROLL", 24, height - 34, MUTED, false);
            } else if (!orders.isEmpty()) {
                graphics.drawString(font, text("СТАТУС ОБНОВЛЯЕТСЯ АВТОМАТИЧЕСКИ", "STATUS UPDATES AUTOMATICALLY"), 24, height - 34, MUTED, false);
            }
            super.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    /**
     * One order's lines and status, with cancel while delivery has not started. It refreshes every
     * 200 ticks through the same orders request.
     */
    private static final class OrderDetailsScreen extends StoreStatusScreen
    {
        private final OrdersScreen ordersScreen;
        /**
         * Fixed id used to find this order in each refreshed list.
         */
        private final String orderID;
        private JsonObject order;
        private int page;
        private int pageCount = 1;
        private int refreshTicks;

        private OrderDetailsScreen(OrdersScreen ordersScreen, JsonObject order)
        {
            super(Component.literal(text("SOLROVIA Store — Заказ", "SOLROVIA Store — Order")), ordersScreen);
            this.ordersScreen = ordersScreen;
            this.order = order.deepCopy();
            this.orderID = string(order, "id");
        }

        // Takes a fresh order list, shares it with the orders screen and picks this order out of it;
        // goes back to the list when the order is gone.
        private void apply(JsonObject data)
        {
            JsonArray snapshot = orderArray(data);
            // The list copy is handed to the orders screen, whose init runs again when the player
            // goes back, so it shows the refreshed data without another request.
            this.ordersScreen.orders = snapshot.deepCopy();
            this.ordersScreen.refreshTicks = 0;
            JsonObject updated = null;
            for (JsonElement element : snapshot)
            {
                if (!element.isJsonObject())
                    continue;
                JsonObject candidate = element.getAsJsonObject();
                if (orderID.equals(string(candidate, "id")))
                {
                    updated = candidate.deepCopy();
                    break;
                }
            }
            // Both countdowns restart, so the list does not poll again right after the player
            // returns to it.
            this.refreshTicks = 0;
            // An order missing from the refresh sends the player back to the list.
            if (updated == null)
            {
                minecraft.setScreen(ordersScreen);
                return;
            }
            if (this.order.equals(updated))
                return;
            this.order = updated;
            rebuildWidgets();
        }

        @Override
        protected void init()
        {
            // With cancel available the back button takes half the width; otherwise it is up to
            // 140 px.
            int backWidth = orderCancelable(order) ? Math.max(80, (width - 56) / 2) : Math.min(140, width - 48);
            addRenderableWidget(new StoreButton(24, 54, backWidth, 20, Component.literal(text("К ЗАКАЗАМ", "ORDERS")), false,
                () -> minecraft.setScreen(ordersScreen)));
            if (orderCancelable(order))
            {
                addRenderableWidget(new StoreButton(32 + backWidth, 54, Math.max(80, width - 56 - backWidth), 20,
                    Component.literal(text("ОТМЕНИТЬ И ВЕРНУТЬ", "CANCEL & REFUND")), false, this::cancel).hint(
                    text("Отмена доступна только до начала выдачи. MCoins вернутся автоматически.",
                        "Cancellation is available before delivery starts. MCoins are refunded automatically.")));
            }
            // Lines are 36 px tall starting at 116, with (height - 146) / 36 per page. Example:
            // height 300 gives 4 per page.
            int visible = Math.max(1, (height - 146) / 36);
            JsonArray lines = orderLines(order);
            this.pageCount = Math.max(1, (lines.size() + visible - 1) / visible);
            this.page = Math.max(0, Math.min(this.page, this.pageCount - 1));
        }

        private void cancel()
        {
            // The reply reloads orders through handle, and apply then refreshes this view or
            // returns to the list.
            JsonObject body = new JsonObject();
            body.addProperty("orderId", orderID);
            setStatus(text("Отменяем заказ и возвращаем MCoins…", "Cancelling the order and refunding MCoins…"), false);
            request("cancel", body);
        }

        @Override
        public void tick()
        {
            refreshTicks++;
            if (refreshTicks >= 200)
            {
                refreshTicks = 0;
                request("orders", new JsonObject());
            }
        }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY)
        {
            if (scrollY < 0 && page + 1 < pageCount)
            {
                page++;
                rebuildWidgets();
                return true;
            }
            if (scrollY > 0 && page > 0)
            {
                page--;
                rebuildWidgets();
                return true;
            }
            return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        }

        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick)
        {
            String shortID = orderID.substring(0, Math.min(8, orderID.length())).toUpperCase(Locale.ROOT);
            chrome(graphics, "SOLROVIA / STORE / ORDER", "#" + shortID);
            graphics.drawString(font, statusLabel(string(order, "status")), 24, 86, ORANGE, false);
            String total = formatMcoin(longValue(order, "totalMcoin")) + " MCOIN";
            graphics.drawString(font, total, width - 24 - font.width(total), 86, WHITE, false);
            // Orders from any channel other than game are labelled as web.
            String channel = "game".equals(string(order, "channel")) ? text("ИГРА", "GAME") : text("САЙТ", "WEB");
            String createdAt = string(order, "createdAt");
            graphics.drawString(font, channel + (createdAt.isBlank() ? "" : " · " + createdAt), 24, 99, MUTED, false);

            JsonArray lines = orderLines(order);
            int visible = Math.max(1, (height - 146) / 36);
            int from = Math.min(lines.size(), page * visible);
            int to = Math.min(lines.size(), from + visible);
            int y = 116;
            if (lines.isEmpty())
                graphics.drawString(font, text("Состав заказа недоступен.", "Order contents are unavailable."), 24, y, GRAY, false);
            for (int index = from; index < to; index++)
            {
                if (!lines.get(index).isJsonObject())
                    continue;
                JsonObject line = lines.get(index).getAsJsonObject();
                // Quantity is at least 1 and unit price at least 0; the line total is their
                // product.
                int quantity = Math.max(1, intValue(line, "quantity"));
                long lineTotal = Math.max(0L, longValue(line, "unitPriceMcoin")) * quantity;
                // The localized line title falls back to the item id.
                String lineTitle = string(line, english() ? "titleEn" : "titleRu");
                if (lineTitle.isBlank())
                    lineTitle = string(line, "itemId");
                graphics.fill(24, y, width - 24, y + 30, CARD);
                graphics.drawString(font, trim(font, lineTitle, Math.max(80, width - 210)), 34, y + 6, WHITE, false);
                graphics.drawString(font, text("КОЛИЧЕСТВО · ", "QUANTITY · ") + quantity, 34, y + 18, MUTED, false);
                String price = formatMcoin(lineTotal) + " M";
                graphics.drawString(font, price, width - 34 - font.width(price), y + 11, ORANGE, false);
                y += 36;
            }
            graphics.drawString(font, pageCount > 1 ? text("СТРАНИЦА ", "PAGE ") + (page + 1) + "/" + pageCount + " · SCROLL" : text("СТАТУС ОБНОВЛЯЕТСЯ АВТОМАТИЧЕСКИ", "STATUS UPDATES AUTOMATICALLY"), 24, height -
                34, MUTED, false);
            super.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    /**
     * Catalog management, with a category editor on the left and product actions on the right.
     * Below 520 px only one side shows, switched by a tab button. Unsaved category input is kept
     * in data under draft keys, so it survives rebuilds.
     */
    private static final class AdminScreen extends StoreStatusScreen {
        /**
         * The admin reply itself, which is also lastCatalog; the draft keys are written into it.
         */
        private final JsonObject data;
        private final List<Category> categories;
        private final List<JsonObject> products;
        /**
         * Index of the category being edited, or -1 for a new one.
         */
        private int categoryIndex = -1;
        /**
         * Advanced by nextProduct; floorMod keeps its use in init within range.
         */
        private int productIndex;
        private String editingCategoryId = "";
        private boolean categoryActive = true;
        private boolean productTab;
        private EditBox slug, nameRu, nameEn, categoryPosition;

        private AdminScreen(JsonObject data) {
            super(Component.literal(text("SOLROVIA Store — Управление", "SOLROVIA Store — Management")));
            this.data = data;
            categories = categories(data);
            products = productObjects(data);
            categoryIndex = categories.isEmpty() ? -1 : 0;
        }

        @Override protected void init() {
            boolean narrow = width < 520;
            // A draft active flag wins. Otherwise the selected category's id and active flag are
            // loaded. This runs on every rebuild.
            if (data.has("draftCategoryActive")) {
                categoryActive = data.get("draftCategoryActive").getAsBoolean();
            } else if (categoryIndex >= 0 && categoryIndex < categories.size()) {
                editingCategoryId = categories.get(categoryIndex).id();
                categoryActive = categories.get(categoryIndex).active();
            }
            if (narrow) {
                addRenderableWidget(new StoreButton(width - 246, 32, 108, 18,
                        Component.literal(productTab ? text("КАТЕГОРИИ", "CATEGORIES")
                                : text("ТОВАРЫ", "PRODUCTS")), false, this::toggleAdminTab));
            }
            addRenderableWidget(new StoreButton(width - 132, 32, 108, 18,
                    Component.literal(text("ОПЕРАЦИИ", "OPERATIONS")), false,
                    () -> request("operations", new JsonObject())));

            // The category side shows in the wide layout, or in the narrow layout on the category
            // tab.
            if (!narrow || !productTab) {
            // The narrow layout spans the panel and is at least 180 px; the wide one is fixed at
            // 220 px.
            int categoryWidth = narrow ? Math.max(180, width - 48) : 220;
            slug = field(24, 62, categoryWidth, "slug");
            nameRu = field(24, 86, categoryWidth, text("Название RU", "Russian name"));
            nameEn = field(24, 110, categoryWidth, "Name EN");
            categoryPosition = field(24, 134, categoryWidth, text("Позиция \u221210000\u202610000", "Position \u221210000\u202610000"));
            slug.setMaxLength(64); nameRu.setMaxLength(80); nameEn.setMaxLength(80); categoryPosition.setMaxLength(6);
            addRenderableWidget(slug); addRenderableWidget(nameRu); addRenderableWidget(nameEn);
            addRenderableWidget(categoryPosition);
            // The toggle and New buttons share the row, 8 px apart.
            int half = (categoryWidth - 8) / 2;
            Category selected = currentCategory();
            int activeProducts = selected == null ? 0 : selected.activeProductCount();
            addRenderableWidget(new StoreButton(24, 158, half, 20,
                    Component.literal((categoryActive ? text("АКТИВНА", "ACTIVE") : text("СКРЫТА", "HIDDEN"))
                            + " · " + activeProducts), false, this::toggleCategory));
            addRenderableWidget(new StoreButton(32 + half, 158, half, 20,
                    Component.literal(text("НОВАЯ", "NEW")), false, this::newCategory));
            addRenderableWidget(new StoreButton(24, 182, categoryWidth, 20,
                    Component.literal(editingCategoryId.isBlank()
                    ? text("СОЗДАТЬ КАТЕГОРИЮ", "CREATE CATEGORY") : text("СОХРАНИТЬ КАТЕГОРИЮ", "SAVE CATEGORY")),
                    true, this::saveCategory));
            // Cycling existing categories is offered only when some exist, so nextExistingCategory
            // never takes a modulo of zero.
            if (!categories.isEmpty()) {
                addRenderableWidget(new StoreButton(24, 206, categoryWidth, 20,
                        Component.literal(text("КАТЕГОРИЯ ", "CATEGORY ") + (categoryIndex + 1) + "/"
                                + categories.size() + (selected == null ? "" : " · " + selected.activeProductCount()
                                        + "/" + selected.productCount())), false, this::nextExistingCategory));
            }
            }

            // The product side shows in the wide layout at x 270, or in the narrow layout on the
            // product tab at the left margin.
            if (!narrow || productTab) {
            int productX = narrow ? 24 : 270;
            int productWidth = narrow ? Math.max(180, width - 48) : 180;
            // New products start from blank templates of the given kind. The held-item kind is
            // created by a chat command instead.
            addRenderableWidget(new StoreButton(productX, 62, productWidth, 22,
                    Component.literal(text("НОВЫЙ НАБОР", "NEW BUNDLE")),
                    false, () -> minecraft.setScreen(new ProductEditorScreen(data, blank("bundle")))));
            addRenderableWidget(new StoreButton(productX, 88, productWidth, 22,
                    Component.literal(text("ВРЕМЕННАЯ ПРИВИЛЕГИЯ", "TEMPORARY PRIVILEGE")),
                    false, () -> minecraft.setScreen(new ProductEditorScreen(data, blank("privilege")))));
            addRenderableWidget(new StoreButton(productX, 114, productWidth, 22,
                    Component.literal(text("КОМАНДНЫЙ ТОВАР", "COMMAND PRODUCT")),
                    false, () -> minecraft.setScreen(new ProductEditorScreen(data, blank("command")))));
            addRenderableWidget(new StoreButton(productX, 140, productWidth, 22,
                    Component.literal(text("ПРЕДМЕТ ИЗ РУКИ", "HELD ITEM")), true,
                    () -> setStatus(text("Возьмите предмет и используйте /store add <цена>.",
                            "Hold an item and use /store add <price>."), false)));
            boolean hasProducts = !products.isEmpty();
            if (hasProducts) {
                // floorMod keeps the shown product valid even if the index runs past the list.
                JsonObject current = products.get(Math.floorMod(productIndex, products.size()));
                String label = string(current, "titleRu");
                if (label.isBlank()) label = string(current, "itemId");
                boolean archived = StorePresentation.isArchivedProduct(string(current, "status"));
                // The label trims the title to leave room for the counter, and marks archived
                // products.
                addRenderableWidget(new StoreButton(productX, 166, productWidth, 20,
                        Component.literal(text("ТОВАР ", "PRODUCT ") + (productIndex + 1) + "/" + products.size()
                                + (archived ? text(" • АРХИВ • ", " • ARCHIVED • ") : " • ")
                                + trim(font, label, Math.max(40, productWidth - 94))), false, this::nextProduct));
                addRenderableWidget(new StoreButton(productX, 190, productWidth, 20,
                        Component.literal(archived ? text("ОТКРЫТЬ / ВОССТАНОВИТЬ", "OPEN / RESTORE")
                                : text("РЕДАКТИРОВАТЬ / АРХИВ", "EDIT / ARCHIVE")), true,
                        () -> minecraft.setScreen(new ProductEditorScreen(data, products.get(productIndex)))));
            }
            // The showcase and experiment buttons move up 50 px when there is no product selector.
            addRenderableWidget(new StoreButton(productX, products.isEmpty() ? 166 : 216, productWidth, 20,
                    Component.literal(text("ВИТРИНЫ И ПОРЯДОК", "SHOWCASES & ORDER")), false,
                    () -> minecraft.setScreen(new ShowcaseListScreen(data))));
            addRenderableWidget(new StoreButton(productX, products.isEmpty() ? 190 : 240, productWidth, 20,
                    Component.literal(text("ТЕСТЫ И КОНВЕРСИЯ", "EXPERIMENTS")), false,
                    () -> minecraft.setScreen(new ExperimentListScreen(data))));
            }
            // Fields are filled from the selected category only when no draft exists, so unsaved
            // input is not overwritten on rebuild.
            if ((!narrow || !productTab) && !data.has("draftCategorySlug") && categoryIndex >= 0 && categoryIndex < categories.size()) loadCategory(categories.get(categoryIndex));
            // Restore unsaved category input kept across widget rebuilds
            if (!narrow || !productTab) {
            // A draft overrides whatever was loaded. A new category defaults its position to 0.
            if (data.has("draftCategorySlug")) {
                slug.setValue(string(data, "draftCategorySlug"));
                nameRu.setValue(string(data, "draftCategoryNameRu"));
                nameEn.setValue(string(data, "draftCategoryNameEn"));
                categoryPosition.setValue(string(data, "draftCategoryPosition"));
            } else if (categoryIndex < 0) {
                categoryPosition.setValue("0");
            }
            }
        }

        private void toggleAdminTab() {
            // Leaving the category tab saves its fields first, because the next init does not
            // create them.
            if (!productTab) preserveCategoryFields();
            productTab = !productTab;
            rebuildWidgets();
        }

        private void saveCategory() {
            // The slug is trimmed and lowercased before the check. It must start with a letter or
            // digit and have at most 64 characters of letters, digits and dashes. Example: " Tools
            // " becomes "tools", which passes.
            String normalizedSlug = slug.getValue().trim().toLowerCase(Locale.ROOT);
            String normalizedNameRu = nameRu.getValue().trim();
            String normalizedNameEn = nameEn.getValue().trim();
            int position;
            try {
                position = Integer.parseInt(categoryPosition.getValue().trim());
            } catch (NumberFormatException exception) {
                setStatus(text("Позиция должна быть целым числом от \u221210000 до 10000.",
                        "Position must be an integer from \u221210000 to 10000."), true);
                return;
            }
            // Both names must be 1 to 80 characters after trimming, and the position must lie in
            // -10000..10000.
            if (!normalizedSlug.matches("[a-z0-9][a-z0-9-]{0,63}") || normalizedNameRu.isBlank()
                    || normalizedNameRu.length() > 80 || normalizedNameEn.isBlank() || normalizedNameEn.length() > 80
                    || position < -10000 || position > 10000) {
                setStatus(text("Проверьте slug, оба названия и позицию категории.",
                        "Check the slug, both category names, and its position."), true);
                return;
            }
            JsonObject body = new JsonObject();
            body.addProperty("slug", normalizedSlug);
            body.addProperty("nameRu", normalizedNameRu);
            body.addProperty("nameEn", normalizedNameEn);
            body.addProperty("position", position);
            body.addProperty("active", categoryActive);
            // With an id the request updates that category; without one the server creates a new
            // category.
            if (!editingCategoryId.isBlank()) body.addProperty("id", editingCategoryId);
            request("category", body);
            setStatus(text("Сохраняем категорию\u2026", "Saving category\u2026"), false);
        }

        private void toggleCategory() {
            // Flips active and stores it as a draft along with the field text, so the rebuild
            // keeps both. The status shows StorePresentation's note on what the change means for
            // the category's active products.
            preserveCategoryFields();
            categoryActive = !categoryActive;
            data.addProperty("draftCategoryActive", categoryActive);
            Category selected = currentCategory();
            setStatus(StorePresentation.categoryLifecycleMessage(categoryActive,
                    selected == null ? 0 : selected.activeProductCount(), english()), false);
            rebuildWidgets();
        }

        private void newCategory() {
            // Switches to a blank new category. Dropping the draft lets init set the position to
            // 0.
            categoryIndex = -1;
            editingCategoryId = "";
            categoryActive = true;
            clearCategoryDraft();
            rebuildWidgets();
        }

        private void nextExistingCategory() {
            // Moves to the next category and discards any unsaved draft, so the next init loads
            // that category's stored values.
            categoryIndex = (categoryIndex + 1) % categories.size();
            editingCategoryId = categories.get(categoryIndex).id();
            categoryActive = categories.get(categoryIndex).active();
            clearCategoryDraft();
            rebuildWidgets();
        }

        private void nextProduct() {
            // Reachable only from the selector that exists while products is non-empty.
            productIndex = (productIndex + 1) % products.size();
            rebuildWidgets();
        }

        private void preserveCategoryFields() {
            // Only when the fields exist, that is, after the category side has been built once.
            if (slug != null) {
                data.addProperty("draftCategorySlug", slug.getValue());
                data.addProperty("draftCategoryNameRu", nameRu.getValue());
                data.addProperty("draftCategoryNameEn", nameEn.getValue());
                data.addProperty("draftCategoryPosition", categoryPosition.getValue());
            }
        }

        private void clearCategoryDraft() {
            data.remove("draftCategorySlug");
            data.remove("draftCategoryNameRu");
            data.remove("draftCategoryNameEn");
            data.remove("draftCategoryPosition");
            data.remove("draftCategoryActive");
        }

        private void loadCategory(Category category) {
            editingCategoryId = category.id();
            categoryActive = category.active();
            slug.setValue(category.slug());
            nameRu.setValue(category.nameRu());
            nameEn.setValue(category.nameEn());
            categoryPosition.setValue(Integer.toString(category.position()));
        }

        private Category currentCategory() {
            return categoryIndex >= 0 && categoryIndex < categories.size() ? categories.get(categoryIndex) : null;
        }

        private EditBox field(int x, int y, int width, String hint) {
            EditBox box = new EditBox(font, x, y, width, 20, Component.literal(hint));
            box.setHint(Component.literal(hint));
            return box;
        }

        @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // The section headers follow the same rule as init: both in the wide layout, otherwise
            // only the open tab's header.
            chrome(graphics, "SOLROVIA / STORE / OP 4", text("УПРАВЛЕНИЕ КАТАЛОГОМ", "CATALOG MANAGEMENT"));
            if (width >= 520 || !productTab) graphics.drawString(font,
                    editingCategoryId.isBlank() ? text("НОВАЯ КАТЕГОРИЯ", "NEW CATEGORY")
                            : text("РЕДАКТОР КАТЕГОРИИ", "CATEGORY EDITOR"),
                    24, 48, MUTED, false);
            if (width >= 520 || productTab) graphics.drawString(font, text("ТОВАРЫ", "PRODUCTS"),
                    width >= 520 ? 270 : 24, 48, MUTED, false);
            super.render(graphics, mouseX, mouseY, partialTick);
        }
    }

  /**
   * Edits one product's merchandising rules: weight, a badge in both languages, and the
   * availability window. Its parent and back button rebuild the product editor from the product
   * object passed in.
   */
  private static final class ProductMerchandisingScreen extends StoreStatusScreen {
    private final JsonObject catalog;
    private final JsonObject product;
    private final JsonObject merchandising;
    private EditBox weight;
    private EditBox badgeRu;
    private EditBox badgeEn;
    private EditBox availableFrom;
    private EditBox availableUntil;

    private ProductMerchandisingScreen(JsonObject catalog, JsonObject product) {
      super(
          Component.literal(
              text("SOLROVIA Store — Публикация", "SOLROVIA Store — Publishing")),
          new ProductEditorScreen(catalog, product));
      this.catalog = catalog;
      // Working copy of the product. merchandising is a further copy of its current rules, used to
      // prefill the fields.
      this.product = product.deepCopy();
      merchandising =
          product.has("merchandising") && product.get("merchandising").isJsonObject()
              ? product.getAsJsonObject("merchandising").deepCopy()
              : new JsonObject();
    }

    @Override
    protected void init() {
      int fieldWidth = Math.max(180, Math.min(440, this.width - 48));
      weight = field(24, 66, Math.min(170, fieldWidth), text("Вес −10000…10000", "Weight −10000…10000"));
      badgeRu = field(24, 94, fieldWidth, text("Бейдж RU", "Russian badge"));
      badgeEn = field(24, 122, fieldWidth, "Badge EN");
      availableFrom =
          field(
              24,
              150,
              fieldWidth,
              text("Старт ISO UTC · 2026-08-20T18:00:00Z", "Start ISO UTC · 2026-08-20T18:00:00Z"));
      availableUntil =
          field(24, 178, fieldWidth, text("Конец ISO UTC или пусто", "End ISO UTC or blank"));
      // A missing weight shows as 0.
      weight.setValue(Long.toString(longValue(merchandising, "weight")));
      badgeRu.setValue(string(merchandising, "badgeRu"));
      badgeEn.setValue(string(merchandising, "badgeEn"));
      availableFrom.setValue(string(merchandising, "availableFrom"));
      availableUntil.setValue(string(merchandising, "availableUntil"));
      addRenderableWidget(weight);
      addRenderableWidget(badgeRu);
      addRenderableWidget(badgeEn);
      addRenderableWidget(availableFrom);
      addRenderableWidget(availableUntil);

      // Search and links opens the discovery editor for the same product.
      addRenderableWidget(
          new StoreButton(
              Math.max(24, this.width - 144),
              34,
              120,
              18,
              Component.literal(text("ПОИСК И СВЯЗИ", "SEARCH & LINKS")),
              false,
              () -> minecraft.setScreen(new ProductDiscoveryScreen(catalog, product))));

      int actionWidth = Math.max(90, (this.width - 56) / 2);
      addRenderableWidget(
          new StoreButton(
              24,
              this.height - 28,
              actionWidth,
              22,
              Component.literal(text("СОХРАНИТЬ", "SAVE")),
              true,
              this::save));
      addRenderableWidget(
          new StoreButton(
              32 + actionWidth,
              this.height - 28,
              Math.max(80, this.width - 56 - actionWidth),
              22,
              Component.literal(text("НАЗАД", "BACK")),
              false,
              () -> minecraft.setScreen(new ProductEditorScreen(catalog, product))));
    }

    private EditBox field(int x, int y, int fieldWidth, String hint) {
      EditBox box = new EditBox(this.font, x, y, fieldWidth, 20, Component.literal(hint));
      box.setHint(Component.literal(hint));
      // Every field here is capped at 80 characters.
      box.setMaxLength(80);
      return box;
    }

    private void save() {
      // Weight must parse as a long and lie in -10000..10000. Badges must be filled in both
      // languages or left blank in both. Blank dates are left out of the request, which the footer
      // text describes as removing that boundary.
      long parsedWeight;
      try {
        parsedWeight = Long.parseLong(weight.getValue().trim());
      } catch (NumberFormatException exception) {
        setStatus(text("Вес должен быть целым числом.", "Weight must be an integer."), true);
        return;
      }
      if (parsedWeight < -10000 || parsedWeight > 10000) {
        setStatus(text("Вес вне диапазона.", "Weight is outside the allowed range."), true);
        return;
      }
      // Example: a filled RU badge with a blank EN badge is refused.
      if (badgeRu.getValue().trim().isBlank() != badgeEn.getValue().trim().isBlank()) {
        setStatus(
            text(
                "Бейдж заполните сразу на RU и EN.",
                "Fill the badge in both RU and EN."),
            true);
        return;
      }
      JsonObject rules = new JsonObject();
      rules.addProperty("weight", parsedWeight);
      rules.addProperty("badgeRu", badgeRu.getValue().trim());
      rules.addProperty("badgeEn", badgeEn.getValue().trim());
      if (!availableFrom.getValue().trim().isBlank()) {
        rules.addProperty("availableFrom", availableFrom.getValue().trim());
      }
      if (!availableUntil.getValue().trim().isBlank()) {
        rules.addProperty("availableUntil", availableUntil.getValue().trim());
      }
      JsonObject body = new JsonObject();
      body.addProperty("productId", string(product, "id"));
      body.add("merchandising", rules);
      request("merchandising", body);
      setStatus(
          text("Сохраняем правила публикации…", "Saving publishing rules…"), false);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
      chrome(graphics, "SOLROVIA / STORE / OP 4", text("ПУБЛИКАЦИЯ ТОВАРА", "PRODUCT PUBLISHING"));
      graphics.drawString(
          this.font,
          trim(
              this.font,
              string(product, english() ? "titleEn" : "titleRu"),
              this.width - 48),
          24,
          52,
          ORANGE,
          false);
      graphics.drawString(
          this.font,
          text(
              "Время вводится в ISO 8601 UTC. Пустое поле снимает границу.",
              "Use ISO 8601 UTC. A blank field removes the boundary."),
          24,
          this.height - 42,
          MUTED,
          false);
      super.render(graphics, mouseX, mouseY, partialTick);
    }
  }

  /** Search synonyms and an ordered list of related products for one product. */
  private static final class ProductDiscoveryScreen extends StoreStatusScreen {
    /**
     * catalog is the admin reply; candidates are its non-archived products other than this one.
     */
    private final JsonObject catalog;
    private final JsonObject product;
    private final List<JsonObject> candidates = new ArrayList<>();
    /**
     * Ordered related product ids, at most 12. The order shown is the order sent.
     */
    private final List<String> relatedIDs = new ArrayList<>();
    private EditBox aliasesRu;
    private EditBox aliasesEn;
    /**
     * Index into relatedIDs of the selected entry, or -1 for none.
     */
    private int selectedRelated = -1;
    private int page;
    private int pageCount = 1;

    private ProductDiscoveryScreen(JsonObject catalog, JsonObject product) {
      super(
          Component.literal(
              text(
                  "SOLROVIA Store — Поиск и рекомендации",
                  "SOLROVIA Store — Search and recommendations")),
          new ProductEditorScreen(catalog, product));
      this.catalog = catalog;
      this.product = product.deepCopy();
      JsonArray products =
          catalog.has("products") && catalog.get("products").isJsonArray()
              ? catalog.getAsJsonArray("products")
              : new JsonArray();
      for (JsonElement element : products) {
        if (!element.isJsonObject()) {
          continue;
        }
        JsonObject candidate = element.getAsJsonObject();
        // Excludes the product itself and archived products.
        if (!string(candidate, "id").equals(string(product, "id"))
            && !"archived".equals(string(candidate, "status"))) {
          candidates.add(candidate.deepCopy());
        }
      }
      readStrings(product, "relatedProductIds", relatedIDs);
      // An over-long stored list is cut to its first 12 entries.
      while (relatedIDs.size() > 12) {
        relatedIDs.removeLast();
      }
    }

    @Override
    protected void init() {
      int fieldWidth = Math.max(180, this.width - 48);
      // Typed synonyms survive rebuildWidgets (candidate picks, moves, paging); only the first init reads the product.
      String typedRu = aliasesRu == null ? null : aliasesRu.getValue();
      String typedEn = aliasesEn == null ? null : aliasesEn.getValue();
      aliasesRu =
          field(
              24,
              66,
              fieldWidth,
              text("Синонимы RU через ;", "RU synonyms separated by ;"));
      aliasesEn =
          field(
              24,
              94,
              fieldWidth,
              text("Synonyms EN separated by ;", "EN synonyms separated by ;"));
      List<String> ru = new ArrayList<>();
      List<String> en = new ArrayList<>();
      readStrings(product, "searchAliasesRu", ru);
      readStrings(product, "searchAliasesEn", en);
      aliasesRu.setValue(typedRu != null ? typedRu : String.join("; ", ru));
      aliasesEn.setValue(typedEn != null ? typedEn : String.join("; ", en));
      addRenderableWidget(aliasesRu);
      addRenderableWidget(aliasesEn);

      // Candidate rows are 24 px apart starting at 130, with (height - 176) / 24 per page.
      // Example: height 300 gives 5 per page.
      int visible = Math.max(1, (this.height - 176) / 24);
      pageCount = Math.max(1, (candidates.size() + visible - 1) / visible);
      page = Math.max(0, Math.min(page, pageCount - 1));
      int from = Math.min(candidates.size(), page * visible);
      int to = Math.min(candidates.size(), from + visible);
      int y = 130;
      for (JsonObject candidate : candidates.subList(from, to)) {
        String id = string(candidate, "id");
        int order = relatedIDs.indexOf(id);
        String title = string(candidate, english() ? "titleEn" : "titleRu");
        // Selected candidates show their position in brackets and use the accent style; the others
        // show a plus sign.
        String label = order >= 0 ? "[" + (order + 1) + "] " + title : "+ " + title;
        addRenderableWidget(
            new StoreButton(
                24,
                y,
                fieldWidth,
                20,
                Component.literal(trim(this.font, label, fieldWidth - 10)),
                order >= 0,
                () -> select(candidate)));
        y += 24;
      }

      int actions = 5;
      int gap = 5;
      // Five action buttons share the bottom row 5 px apart; the last one stretches to the right
      // margin.
      int actionWidth = Math.max(48, (this.width - 48 - gap * (actions - 1)) / actions);
      int x = 24;
      addRenderableWidget(
          new StoreButton(
              x,
              this.height - 28,
              actionWidth,
              22,
              Component.literal(text("СОХРАНИТЬ", "SAVE")),
              true,
              this::save));
      x += actionWidth + gap;
      addRenderableWidget(
          new StoreButton(
              x,
              this.height - 28,
              actionWidth,
              22,
              Component.literal(text("НАЗАД", "BACK")),
              false,
              () -> minecraft.setScreen(new ProductEditorScreen(catalog, product))));
      x += actionWidth + gap;
      addRenderableWidget(
          new StoreButton(
              x,
              this.height - 28,
              actionWidth,
              22,
              Component.literal("↑"),
              false,
              () -> move(-1)));
      x += actionWidth + gap;
      addRenderableWidget(
          new StoreButton(
              x,
              this.height - 28,
              actionWidth,
              22,
              Component.literal("↓"),
              false,
              () -> move(1)));
      x += actionWidth + gap;
      addRenderableWidget(
          new StoreButton(
              x,
              this.height - 28,
              Math.max(48, this.width - 24 - x),
              22,
              Component.literal(text("УБРАТЬ", "REMOVE")),
              false,
              this::remove));
    }

    private EditBox field(int x, int y, int width, String hint) {
      EditBox box = new EditBox(this.font, x, y, width, 20, Component.literal(hint));
      box.setHint(Component.literal(hint));
      box.setMaxLength(2000);
      return box;
    }

    private void select(JsonObject candidate) {
      // Clicking a candidate that is already related selects it. Clicking another adds it at the
      // end and selects it, up to 12.
      String id = string(candidate, "id");
      int current = relatedIDs.indexOf(id);
      if (current >= 0) {
        selectedRelated = current;
        setStatus(
            text("Выбрано. Используйте ↑, ↓ или УБРАТЬ.", "Selected. Use ↑, ↓, or REMOVE."),
            false);
      } else if (relatedIDs.size() < 12) {
        relatedIDs.add(id);
        selectedRelated = relatedIDs.size() - 1;
      } else {
        setStatus(
            text("Можно выбрать не более 12 товаров.", "You can select up to 12 products."),
            true);
      }
      rebuildWidgets();
    }

    private void move(int delta) {
      // Moves the selected id one step by removing it and reinserting it at the target. Moves out
      // of range do nothing.
      int target = selectedRelated + delta;
      if (selectedRelated < 0 || target < 0 || target >= relatedIDs.size()) {
        return;
      }
      String value = relatedIDs.remove(selectedRelated);
      relatedIDs.add(target, value);
      selectedRelated = target;
      rebuildWidgets();
    }

    private void remove() {
      // After removal the selection stays at the same index, or on the new last entry. An emptied
      // list leaves -1.
      if (selectedRelated < 0 || selectedRelated >= relatedIDs.size()) {
        return;
      }
      relatedIDs.remove(selectedRelated);
      selectedRelated = Math.min(selectedRelated, relatedIDs.size() - 1);
      rebuildWidgets();
    }

    private void save() {
      // Any over-long entry, or more than 32 per language, rejects the save. The languages must be
      // both filled or both empty. The related ids are sent in their current order.
      List<String> ru = aliases(aliasesRu.getValue());
      List<String> en = aliases(aliasesEn.getValue());
      if (!validAliases(aliasesRu.getValue(), ru) || !validAliases(aliasesEn.getValue(), en)) {
        setStatus(
            text(
                "Синоним — до 80 символов; максимум 32 на язык.",
                "Each synonym is limited to 80 characters; maximum 32 per language."),
            true);
        return;
      }
      if (ru.isEmpty() != en.isEmpty()) {
        setStatus(
            text(
                "Заполните синонимы на русском и английском либо очистите оба поля.",
                "Fill both Russian and English synonyms, or clear both fields."),
            true);
        return;
      }
      JsonObject discovery = new JsonObject();
      discovery.add("searchAliasesRu", strings(ru));
      discovery.add("searchAliasesEn", strings(en));
      discovery.add("relatedProductIds", strings(relatedIDs));
      JsonObject body = new JsonObject();
      body.addProperty("productId", string(product, "id"));
      body.add("discovery", discovery);
      request("discovery", body);
      setStatus(
          text(
              "Сохраняем поиск и рекомендации…",
              "Saving search and recommendations…"),
          false);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
      if (scrollY < 0 && page + 1 < pageCount) {
        page++;
        rebuildWidgets();
        return true;
      }
      if (scrollY > 0 && page > 0) {
        page--;
        rebuildWidgets();
        return true;
      }
      return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
      chrome(graphics, "SOLROVIA / STORE / OP 4", text("ПОИСК И РЕКОМЕНДАЦИИ", "SEARCH & RECOMMENDATIONS"));
      graphics.drawString(
          this.font,
          trim(
              this.font,
              string(product, english() ? "titleEn" : "titleRu"),
              this.width - 48),
          24,
          52,
          ORANGE,
          false);
      String hint =
          text(
                  "Клик: добавить/выбрать · порядок общий для сайта и игры · ",
                  "Click: add/select · shared order for web and game · ")
              + relatedIDs.size()
              + "/12";
      graphics.drawString(
          this.font,
          trim(this.font, hint, this.width - 48),
          24,
          118,
          MUTED,
          false);
      if (pageCount > 1) {
        graphics.drawString(
            this.font,
            text("СТРАНИЦА ", "PAGE ") + (page + 1) + "/" + pageCount,
            24,
            this.height - 42,
            MUTED,
            false);
      }
      super.render(graphics, mouseX, mouseY, partialTick);
    }

    /** Splits on ';', ',' or newlines; drops blanks, over-long entries and case-insensitive duplicates. */
    private static List<String> aliases(String value) {
      List<String> result = new ArrayList<>();
      Set<String> seen = new HashSet<>();
      // Example: "sword; Sword,blade" gives [sword, blade], because the second sword is a
      // duplicate ignoring case.
      for (String part : value.split("[;,\\n]+")) {
        String normalized = part.trim();
        String key = normalized.toLowerCase(Locale.ROOT);
        if (!normalized.isBlank()
            && normalized.codePointCount(0, normalized.length()) <= 80
            && seen.add(key)) {
          result.add(normalized);
        }
      }
      return result;
    }

    private static boolean validAliases(String value, List<String> parsed) {
      // aliases() silently drops over-long parts, so the raw text is scanned again here to reject
      // them rather than lose them. The limit of 32 counts entries after duplicates are removed.
      if (parsed.size() > 32) {
        return false;
      }
      for (String part : value.split("[;,\\n]+")) {
        String normalized = part.trim();
        if (!normalized.isBlank() && normalized.codePointCount(0, normalized.length()) > 80) {
          return false;
        }
      }
      return true;
    }

    private static void readStrings(JsonObject source, String name, List<String> target) {
      // Appends each primitive element as a string. A missing field or a non-array value adds
      // nothing.
      if (!source.has(name) || !source.get(name).isJsonArray()) {
        return;
      }
      for (JsonElement element : source.getAsJsonArray(name)) {
        if (element.isJsonPrimitive()) {
          target.add(element.getAsString());
        }
      }
    }

    private static JsonArray strings(List<String> values) {
      JsonArray result = new JsonArray();
      for (String value : values) {
        result.add(value);
      }
      return result;
    }
  }

    /**
     * Browses existing showcases one at a time with New, Back, Next and Edit. Back and close both
     * open a new AdminScreen over the same catalog.
     */
    private static final class ShowcaseListScreen extends StoreStatusScreen {
        private final JsonObject catalog;
        private final List<JsonObject> showcases;
        private final List<JsonObject> products;
        private int index;

        private ShowcaseListScreen(JsonObject catalog) {
            super(Component.literal(text("SOLROVIA Store — Витрины", "SOLROVIA Store — Showcases")), new AdminScreen(catalog));
            this.catalog = catalog;
            showcases = showcaseObjects(catalog);
            products = productObjects(catalog);
        }

        @Override protected void init() {
            int gap = 8;
            int side = 24;
            // Four buttons share the row 8 px apart, and Edit takes the remainder.
            int width = Math.max(54, (this.width - side * 2 - gap * 3) / 4);
            addRenderableWidget(new StoreButton(side, 58, width, 20, Component.literal(text("НОВАЯ", "NEW")), true,
                    () -> minecraft.setScreen(new ShowcaseEditorScreen(catalog, blankShowcase()))));
            addRenderableWidget(new StoreButton(side + width + gap, 58, width, 20, Component.literal(text("НАЗАД", "BACK")), false,
                    () -> minecraft.setScreen(new AdminScreen(catalog))));
            if (!showcases.isEmpty()) {
                addRenderableWidget(new StoreButton(side + (width + gap) * 2, 58, width, 20, Component.literal(text("СЛЕДУЮЩАЯ", "NEXT")), false,
                        () -> { index = (index + 1) % showcases.size(); rebuildWidgets(); }));
                int editWidth = Math.max(54, this.width - side * 2 - (width + gap) * 3);
                addRenderableWidget(new StoreButton(side + (width + gap) * 3, 58, editWidth, 20, Component.literal(text("ПРАВКА", "EDIT")), true,
                        () -> minecraft.setScreen(new ShowcaseEditorScreen(catalog, showcases.get(index)))));
            }
        }

        @Override public void render(GuiGraphics g, int mx, int my, float pt) {
            chrome(g, "SOLROVIA / STORE / OP 4", text("ВИТРИНЫ И РУЧНОЙ ПОРЯДОК", "SHOWCASES & MANUAL ORDER"));
            if (showcases.isEmpty()) {
                g.drawString(font, text("Витрин пока нет. Создайте первую подборку.", "No showcases yet. Create the first collection."), 24, 96, GRAY, false);
                super.render(g, mx, my, pt);
                return;
            }
            // floorMod keeps the shown entry in range.
            JsonObject showcase = showcases.get(Math.floorMod(index, showcases.size()));
            g.drawString(font, (index + 1) + "/" + showcases.size() + " · " + string(showcase, "state").toUpperCase(Locale.ROOT), 24, 94, ORANGE, false);
            String title = string(showcase, english() ? "titleEn" : "titleRu");
            g.drawString(font, trim(font, title, width - 48), 24, 112, WHITE, false);
            String description = string(showcase, english() ? "descriptionEn" : "descriptionRu");
            g.drawString(font, trim(font, description, width - 48), 24, 130, GRAY, false);
            g.drawString(font, text("ФОРМАТ", "LAYOUT") + " · " + string(showcase, "layout").toUpperCase(Locale.ROOT)
                    + "   " + text("ПОЗИЦИЯ", "POSITION") + " · " + intValue(showcase, "position"), 24, 150, MUTED, false);
            // Product rows are 13 px apart below the header, as many as fit above 218 px of other
            // content but at least one. A product not found in the catalog shows its raw id.
            JsonArray ids = showcase.has("productIds") && showcase.get("productIds").isJsonArray() ? showcase.getAsJsonArray("productIds") : new JsonArray();
            // 24 is the per-showcase product limit that the editor also enforces.
            g.drawString(font, text("ТОВАРЫ", "PRODUCTS") + " · " + ids.size() + "/24", 24, 174, ORANGE, false);
            int y = 190;
            for (int i = 0; i < Math.min(ids.size(), Math.max(1, (height - 218) / 13)); i++) {
                String id = ids.get(i).getAsString();
                JsonObject product = products.stream().filter(p -> id.equals(string(p, "id"))).findFirst().orElse(null);
                String name = product == null ? id : string(product, english() ? "titleEn" : "titleRu");
                g.drawString(font, String.format(Locale.ROOT, "%02d  %s", i + 1, trim(font, name, width - 82)), 32, y, i == 0 ? WHITE : GRAY, false);
                y += 13;
            }
            super.render(g, mx, my, pt);
        }
    }

    /**
     * Edits one showcase across three tabs: card texts, schedule and layout, and product order.
     * The open tab's fields are written back into the showcase copy before any rebuild, and save
     * sends that copy with the ordered product ids.
     */
    private static final class ShowcaseEditorScreen extends StoreStatusScreen {
        private final JsonObject catalog;
        private final JsonObject showcase;
        private final List<JsonObject> products;
        /**
         * Working product order, at most 24 entries, loaded from the showcase.
         */
        private final List<String> productIDs = new ArrayList<>();
        private int tab;
        private int poolIndex;
        private int selectedIndex;
        /**
         * The five fields are reused by whichever tab is open, and preserveFields reads them
         * according to tab.
         */
        private EditBox first;
        private EditBox second;
        private EditBox third;
        private EditBox fourth;
        private EditBox fifth;

        private ShowcaseEditorScreen(JsonObject catalog, JsonObject value) {
            super(Component.literal(text("SOLROVIA Store — Редактор витрины", "SOLROVIA Store — Showcase editor")), new ShowcaseListScreen(catalog));
            this.catalog = catalog;
            showcase = value.deepCopy();
            // Archived products cannot be added.
            products = productObjects(catalog).stream()
                    .filter(product -> !"archived".equals(string(product, "status")))
                    .toList();
            if (showcase.has("productIds") && showcase.get("productIds").isJsonArray()) {
                for (JsonElement element : showcase.getAsJsonArray("productIds")) {
                    if (element.isJsonPrimitive() && productIDs.size() < 24) productIDs.add(element.getAsString());
                }
            }
        }

        @Override protected void init() {
            int gap = 8;
            int side = 24;
            // Three tab buttons share the row; the open tab uses the accent style.
            int width = Math.max(70, (this.width - side * 2 - gap * 2) / 3);
            addRenderableWidget(new StoreButton(side, 56, width, 20, Component.literal(text("КАРТОЧКА", "CARD")), tab == 0, () -> switchTab(0)));
            addRenderableWidget(new StoreButton(side + width + gap, 56, width, 20, Component.literal(text("РАСПИСАНИЕ", "SCHEDULE")), tab == 1, () -> switchTab(1)));
            addRenderableWidget(new StoreButton(side + (width + gap) * 2, 56, Math.max(70, this.width - side * 2 - (width + gap) * 2), 20, Component.literal(text("ТОВАРЫ", "PRODUCTS") + " · " + productIDs.size()), tab == 2, () -> switchTab(2)));

            if (tab == 0) initCardFields();
            else if (tab == 1) initScheduleFields();
            else initProductFields();

            int actionWidth = Math.max(90, (this.width - side * 2 - gap) / 2);
            addRenderableWidget(new StoreButton(side, this.height - 28, actionWidth, 22, Component.literal(text("СОХРАНИТЬ", "SAVE")), true, this::save));
            addRenderableWidget(new StoreButton(side + actionWidth + gap, this.height - 28, Math.max(80, this.width - side * 2 - actionWidth - gap), 22, Component.literal(text("НАЗАД", "BACK")), false, () -> minecraft.setScreen(new ShowcaseListScreen(catalog))));
        }

        private void initCardFields() {
            int side = 24;
            int top = 84;
            int gap = 24;
            int width = Math.max(180, Math.min(500, this.width - side * 2));
            first = editorField(side, top, width, "slug", 64, string(showcase, "slug"));
            second = editorField(side, top + gap, width, "Название RU", 100, string(showcase, "titleRu"));
            third = editorField(side, top + gap * 2, width, "Title EN", 100, string(showcase, "titleEn"));
            fourth = editorField(side, top + gap * 3, width, "Описание RU", 500, string(showcase, "descriptionRu"));
            fifth = editorField(side, top + gap * 4, width, "Description EN", 500, string(showcase, "descriptionEn"));
        }

        private void initScheduleFields() {
            int side = 24;
            int top = 84;
            int gap = 24;
            int width = Math.max(180, Math.min(500, this.width - side * 2));
            first = editorField(side, top, width, "Старт ISO UTC", 50, string(showcase, "startsAt"));
            second = editorField(side, top + gap, width, "Конец ISO UTC", 50, string(showcase, "endsAt"));
            // Position shows as an int, and a missing one shows as 0.
            third = editorField(side, top + gap * 2, Math.min(180, width), "Позиция", 8, Integer.toString(intValue(showcase, "position")));
            addRenderableWidget(new StoreButton(side, 160, Math.min(220, width), 20, Component.literal(text("ФОРМАТ · ", "LAYOUT · ") + string(showcase, "layout").toUpperCase(Locale.ROOT)), false, this::nextLayout));
            boolean active = showcase.has("active") && showcase.get("active").getAsBoolean();
            addRenderableWidget(new StoreButton(side, 184, Math.min(220, width), 20, Component.literal(active ? text("ОПУБЛИКОВАНА", "PUBLISHED") : text("СКРЫТА", "HIDDEN")), active, this::toggleActive));
        }

        private void initProductFields() {
            int side = 24;
            int top = 86;
            int width = Math.max(180, this.width - side * 2);
            if (!products.isEmpty()) {
                // floorMod keeps the pool index valid. The candidate button cycles through every
                // non-archived product.
                poolIndex = Math.floorMod(poolIndex, products.size());
                JsonObject candidate = products.get(poolIndex);
                String id = string(candidate, "id");
                addRenderableWidget(new StoreButton(side, top, width, 22, Component.literal(text("КАНДИДАТ · ", "CANDIDATE · ") + trim(font, string(candidate, english() ? "titleEn" : "titleRu"), width - 110)), false, () -> {
                    poolIndex = (poolIndex + 1) % products.size();
                    rebuildWidgets();
                }));
                addRenderableWidget(new StoreButton(side, top + 28, width, 22, Component.literal(productIDs.contains(id) ? text("УБРАТЬ ИЗ ВИТРИНЫ", "REMOVE FROM SHOWCASE") : text("ДОБАВИТЬ В ВИТРИНУ", "ADD TO SHOWCASE")), true, () -> toggleProduct(id)));
            }
            if (!productIDs.isEmpty()) {
                selectedIndex = Math.floorMod(selectedIndex, productIDs.size());
                String id = productIDs.get(selectedIndex);
                // The selected entry's title, or its raw id when the product is not in the pool,
                // for example when it was archived.
                JsonObject selected = products.stream().filter(product -> id.equals(string(product, "id"))).findFirst().orElse(null);
                String name = selected == null ? id : string(selected, english() ? "titleEn" : "titleRu");
                addRenderableWidget(new StoreButton(side, top + 62, width, 22, Component.literal((selectedIndex + 1) + "/" + productIDs.size() + " · " + trim(font, name, width - 70)), false, () -> {
                    selectedIndex = (selectedIndex + 1) % productIDs.size();
                    rebuildWidgets();
                }));
                int half = (width - 8) / 2;
                addRenderableWidget(new StoreButton(side, top + 90, half, 20, Component.literal("↑ " + text("ВЫШЕ", "UP")), false, () -> moveSelected(-1)));
                addRenderableWidget(new StoreButton(side + half + 8, top + 90, half, 20, Component.literal("↓ " + text("НИЖЕ", "DOWN")), false, () -> moveSelected(1)));
            }
        }

        private EditBox editorField(int x, int y, int width, String label, int max, String value) {
            EditBox field = new EditBox(font, x, y, width, 20, Component.literal(label));
            field.setHint(Component.literal(label));
            field.setMaxLength(max);
            field.setValue(value);
            addRenderableWidget(field);
            return field;
        }

        private void switchTab(int next) {
            preserveFields();
            tab = next;
            rebuildWidgets();
        }

        private void preserveFields() {
            // Copies the open tab's fields into the showcase: texts trimmed and the slug
            // lowercased. Blank schedule fields remove that boundary, and an unparsable position
            // becomes 0. The products tab has no text fields.
            if (tab == 0 && first != null) {
                showcase.addProperty("slug", first.getValue().trim().toLowerCase(Locale.ROOT));
                showcase.addProperty("titleRu", second.getValue().trim());
                showcase.addProperty("titleEn", third.getValue().trim());
                showcase.addProperty("descriptionRu", fourth.getValue().trim());
                showcase.addProperty("descriptionEn", fifth.getValue().trim());
            } else if (tab == 1 && first != null) {
                if (first.getValue().trim().isBlank()) showcase.remove("startsAt");
                else showcase.addProperty("startsAt", first.getValue().trim());
                if (second.getValue().trim().isBlank()) showcase.remove("endsAt");
                else showcase.addProperty("endsAt", second.getValue().trim());
                try { showcase.addProperty("position", Integer.parseInt(third.getValue().trim())); } catch (NumberFormatException ignored) { showcase.addProperty("position", 0); }
            }
        }

        // Cycles hero -> rail -> grid -> hero.
        private void nextLayout() {
            preserveFields();
            String value = string(showcase, "layout");
            // Unknown or missing layouts restart at hero.
            showcase.addProperty("layout", "hero".equals(value) ? "rail" : "rail".equals(value) ? "grid" : "hero");
            rebuildWidgets();
        }

        private void toggleActive() {
            preserveFields();
            // A missing active flag counts as false, so the first toggle publishes.
            showcase.addProperty("active", !showcase.has("active") || !showcase.get("active").getAsBoolean());
            rebuildWidgets();
        }

        private void toggleProduct(String productID) {
            // Adds or removes a product. Additions beyond 24 are ignored, and the selection is
            // clamped to the new size.
            if (productIDs.contains(productID)) productIDs.remove(productID);
            else if (productIDs.size() < 24) productIDs.add(productID);
            selectedIndex = Math.min(selectedIndex, Math.max(0, productIDs.size() - 1));
            rebuildWidgets();
        }

        private void moveSelected(int delta) {
            int target = selectedIndex + delta;
            // Moves out of range do nothing; otherwise the id is removed and reinserted one step
            // away.
            if (target < 0 || target >= productIDs.size()) return;
            String moved = productIDs.remove(selectedIndex);
            productIDs.add(target, moved);
            selectedIndex = target;
            rebuildWidgets();
        }

        private void save() {
            preserveFields();
            // The slug needs at least 2 characters and both titles must be filled. A published
            // showcase also needs at least one product.
            if (string(showcase, "slug").length() < 2 || string(showcase, "titleRu").isBlank() || string(showcase, "titleEn").isBlank()) {
                setStatus(text("Заполните slug и оба названия.", "Fill in the slug and both titles."), true);
                return;
            }
            boolean active = showcase.has("active") && showcase.get("active").getAsBoolean();
            if (active && productIDs.isEmpty()) {
                setStatus(text("Опубликованная витрина не может быть пустой.", "A published showcase cannot be empty."), true);
                return;
            }
            JsonArray ids = new JsonArray();
            productIDs.forEach(ids::add);
            // The ids are written into the working copy, and a further copy is sent, so later
            // edits do not change the request.
            showcase.add("productIds", ids);
            request("showcase", showcase.deepCopy());
            setStatus(text("Сохраняем витрину и аудит…", "Saving showcase and audit…"), false);
        }

        @Override public void render(GuiGraphics g, int mx, int my, float pt) {
            chrome(g, "SOLROVIA / STORE / OP 4", text("РЕДАКТОР ВИТРИНЫ", "SHOWCASE EDITOR"));
            if (tab == 2) {
                g.drawString(font, text("Порядок товаров одинаков на сайте и в игре. Максимум 24.", "Product order is shared by web and game. Maximum 24."), 24, 208, MUTED, false);
            } else if (tab == 1) {
                g.drawString(font, text("ISO 8601 UTC; пустое поле снимает границу.", "ISO 8601 UTC; blank removes the boundary."), 24, 210, MUTED, false);
            }
            super.render(g, mx, my, pt);
        }
    }

    /**
     * Browses experiments one at a time. New starts from blankExperiment and Edit opens the one
     * shown.
     */
    private static final class ExperimentListScreen extends StoreStatusScreen {
        private final JsonObject catalog;
        private final List<JsonObject> experiments;
        private int index;

        private ExperimentListScreen(JsonObject catalog) {
            super(Component.literal(StoreClient.text("SOLROVIA Store — Эксперименты", "SOLROVIA Store — Experiments")), new AdminScreen(catalog));
            this.catalog = catalog;
            this.experiments = experimentObjects(catalog);
        }

        @Override
        protected void init() {
            // Four buttons 8 px apart; Edit takes the rest of the row.
            int button = Math.max(54, (width - 72) / 4);
            addRenderableWidget(new StoreButton(24, 58, button, 20, Component.literal(StoreClient.text("НОВЫЙ", "NEW")), true,
                    () -> minecraft.setScreen(new ExperimentEditorScreen(catalog, blankExperiment()))));
            addRenderableWidget(new StoreButton(32 + button, 58, button, 20, Component.literal(StoreClient.text("НАЗАД", "BACK")), false,
                    () -> minecraft.setScreen(new AdminScreen(catalog))));
            if (!experiments.isEmpty()) {
                addRenderableWidget(new StoreButton(40 + button * 2, 58, button, 20, Component.literal(StoreClient.text("СЛЕДУЮЩИЙ", "NEXT")), false, () -> {
                    index = (index + 1) % experiments.size();
                    rebuildWidgets();
                }));
                addRenderableWidget(new StoreButton(48 + button * 3, 58, Math.max(54, width - 72 - button * 3), 20, Component.literal(StoreClient.text("ПРАВКА", "EDIT")), true,
                        () -> minecraft.setScreen(new ExperimentEditorScreen(catalog, experiments.get(Math.floorMod(index, experiments.size()))))));
            }
        }

        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            chrome(graphics, "SOLROVIA / STORE / OP 4", StoreClient.text("ТЕСТЫ БЕЗ DARK PATTERNS", "EXPERIMENTS WITHOUT DARK PATTERNS"));
            if (experiments.isEmpty()) {
                graphics.drawString(font, StoreClient.text("Тестов пока нет. Доступны только безопасные шаблоны.", "No tests yet. Only safe templates are available."), 24, 96, GRAY, false);
                super.render(graphics, mouseX, mouseY, partialTick);
                return;
            }

            JsonObject value = experiments.get(Math.floorMod(index, experiments.size()));
            graphics.drawString(font, index + 1 + "/" + experiments.size() + " · " + StoreClient.string(value, "state").toUpperCase(Locale.ROOT), 24, 94, ORANGE, false);
            graphics.drawString(font, trim(font, StoreClient.string(value, StoreClient.english() ? "nameEn" : "nameRu"), width - 48), 24, 114, WHITE, false);
            graphics.drawString(font, StoreClient.string(value, "key") + " · " + StoreClient.string(value, "kind"), 24, 132, MUTED, false);
            graphics.drawString(font, trim(font, StoreClient.string(value, StoreClient.english() ? "hypothesisEn" : "hypothesisRu"), width - 48), 24, 154, GRAY, false);
            graphics.drawString(font, StoreClient.text("ТРАФИК", "TRAFFIC") + " · " + StoreClient.intValue(value, "trafficPercent") + "%   B · " + StoreClient.intValue(value, "treatmentPercent") + "%", 24, 178, ORANGE, false);
            graphics.drawString(font, StoreClient.text("Результаты трактуются только как направляющий сигнал при ≥100 показах на вариант.", "Results are directional only with ≥100 exposures per variant."), 24, 202, MUTED, false);
            super.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    private static final class ExperimentEditorScreen extends StoreStatusScreen {
        private final JsonObject catalog;
        private final JsonObject experiment;
        /**
         * An experiment with an id already exists. Its key field is read-only and its kind button
         * does nothing.
         */
        private final boolean existing;
        private int tab;
        private EditBox first;
        private EditBox second;
        private EditBox third;
        private EditBox fourth;

        private ExperimentEditorScreen(JsonObject catalog, JsonObject value) {
            super(Component.literal(StoreClient.text("SOLROVIA Store — Редактор теста", "SOLROVIA Store — Experiment editor")), new ExperimentListScreen(catalog));
            this.catalog = catalog;
            this.experiment = value.deepCopy();
            this.existing = !StoreClient.string(value, "id").isBlank();
        }

        @Override
        protected void init() {
            int tabWidth = Math.max(70, (width - 64) / 3);
            addRenderableWidget(new StoreButton(24, 56, tabWidth, 20, Component.literal(StoreClient.text("ОСНОВА", "IDENTITY")), tab == 0, () -> switchTab(0)));
            addRenderableWidget(new StoreButton(32 + tabWidth, 56, tabWidth, 20, Component.literal(StoreClient.text("ГИПОТЕЗА", "HYPOTHESIS")), tab == 1, () -> switchTab(1)));
            addRenderableWidget(new StoreButton(40 + tabWidth * 2, 56, Math.max(70, width - 64 - tabWidth * 2), 20, Component.literal(StoreClient.text("ТРАФИК", "TRAFFIC")), tab == 2, () -> switchTab(2)));

            if (tab == 0) {
                initIdentity();
            } else if (tab == 1) {
                initHypothesis();
            } else {
                initTraffic();
            }

            int actionWidth = Math.max(90, (width - 56) / 2);
            addRenderableWidget(new StoreButton(24, height - 28, actionWidth, 22, Component.literal(StoreClient.text("СОХРАНИТЬ", "SAVE")), true, this::save));
            addRenderableWidget(new StoreButton(32 + actionWidth, height - 28, Math.max(80, width - 56 - actionWidth), 22, Component.literal(StoreClient.text("НАЗАД", "BACK")), false,
                    () -> minecraft.setScreen(new ExperimentListScreen(catalog))));
        }

        private void initIdentity() {
            int fieldWidth = Math.max(180, Math.min(500, width - 48));
            // The key can only be typed for a new experiment.
            first = editorField(24, 84, fieldWidth, "key", 64, StoreClient.string(experiment, "key"));
            first.setEditable(!existing);
            second = editorField(24, 108, fieldWidth, "Название RU", 100, StoreClient.string(experiment, "nameRu"));
            third = editorField(24, 132, fieldWidth, "Name EN", 100, StoreClient.string(experiment, "nameEn"));
            addRenderableWidget(new StoreButton(24, 160, Math.min(260, fieldWidth), 20, Component.literal(StoreClient.text("ТИП · ", "KIND · ") + StoreClient.string(experiment, "kind").toUpperCase(Locale.ROOT)), false, () -> {
                if (existing) {
                    return;
                }
                preserveFields();
                // Toggles between the two kinds that experiment() looks for.
                experiment.addProperty("kind", "catalog_density".equals(StoreClient.string(experiment, "kind"))
                        ? "checkout_assurance" : "catalog_density");
                rebuildWidgets();
            }));
        }

        private void initHypothesis() {
            int fieldWidth = Math.max(180, Math.min(500, width - 48));
            first = editorField(24, 84, fieldWidth, "Гипотеза RU", 500, StoreClient.string(experiment, "hypothesisRu"));
            second = editorField(24, 108, fieldWidth, "Hypothesis EN", 500, StoreClient.string(experiment, "hypothesisEn"));
            addRenderableWidget(new StoreButton(24, 136, Math.min(260, fieldWidth), 20, Component.literal(StoreClient.text("СТАТУС · ", "STATUS · ") + StoreClient.string(experiment, "status").toUpperCase(Locale.ROOT)), false, this::nextStatus));
        }

        private void initTraffic() {
            int fieldWidth = Math.max(180, Math.min(500, width - 48));
            // Traffic accepts up to 3 digits and treatment 2, enough for 1..100 and 1..99.
            first = editorField(24, 84, Math.min(220, fieldWidth), "Трафик 1…100%", 3, Integer.toString(StoreClient.intValue(experiment, "trafficPercent")));
            second = editorField(24, 108, Math.min(220, fieldWidth), "Вариант B 1…99%", 2, Integer.toString(StoreClient.intValue(experiment, "treatmentPercent")));
            third = editorField(24, 136, fieldWidth, "Старт ISO UTC", 50, StoreClient.string(experiment, "startsAt"));
            fourth = editorField(24, 160, fieldWidth, "Конец ISO UTC", 50, StoreClient.string(experiment, "endsAt"));
        }

        private EditBox editorField(int x, int y, int fieldWidth, String hint, int max, String value) {
            EditBox box = new EditBox(font, x, y, fieldWidth, 20, Component.literal(hint));
            box.setHint(Component.literal(hint));
            box.setMaxLength(max);
            box.setValue(value);
            addRenderableWidget(box);
            return box;
        }

        private void switchTab(int next) {
            preserveFields();
            tab = next;
            rebuildWidgets();
        }

        // Copies the current tab's field values back into the experiment before widgets are rebuilt.
        private void preserveFields() {
            // Before the first init there are no fields and nothing to save.
            if (first == null) {
                return;
            }
            if (tab == 0) {
                experiment.addProperty("key", first.getValue().trim().toLowerCase(Locale.ROOT));
                experiment.addProperty("nameRu", second.getValue().trim());
                experiment.addProperty("nameEn", third.getValue().trim());
            } else if (tab == 1) {
                experiment.addProperty("hypothesisRu", first.getValue().trim());
                experiment.addProperty("hypothesisEn", second.getValue().trim());
            } else {
                // If either percentage fails to parse, both become 0, which save then rejects.
                try {
                    experiment.addProperty("trafficPercent", Integer.parseInt(first.getValue().trim()));
                    experiment.addProperty("treatmentPercent", Integer.parseInt(second.getValue().trim()));
                } catch (NumberFormatException ignored) {
                    experiment.addProperty("trafficPercent", 0);
                    experiment.addProperty("treatmentPercent", 0);
                }
                if (third.getValue().trim().isBlank()) {
                    experiment.remove("startsAt");
                } else {
                    experiment.addProperty("startsAt", third.getValue().trim());
                }
                if (fourth.getValue().trim().isBlank()) {
                    experiment.remove("endsAt");
                } else {
                    experiment.addProperty("endsAt", fourth.getValue().trim());
                }
            }
        }

        private void nextStatus() {
            preserveFields();
            // Cycles draft, running, paused, ended and back to draft; any unknown status restarts
            // at draft.
            String current = StoreClient.string(experiment, "status");
            experiment.addProperty("status", switch (current) {
                case "draft" -> "running";
                case "running" -> "paused";
                case "paused" -> "ended";
                default -> "draft";
            });
            rebuildWidgets();
        }

        private void save() {
            preserveFields();
            // The key must be lowercase letters and digits in groups joined by single dashes, for
            // example dense-grid-2. Names and hypotheses are needed in both languages. Traffic
            // must be 1..100 and treatment 1..99, the same ranges experiment() clamps to.
            int traffic = StoreClient.intValue(experiment, "trafficPercent");
            int treatment = StoreClient.intValue(experiment, "treatmentPercent");
            if (!StoreClient.string(experiment, "key").matches("^[a-z0-9]+(?:-[a-z0-9]+)*$")
                    || StoreClient.string(experiment, "nameRu").isBlank() || StoreClient.string(experiment, "nameEn").isBlank()
                    || StoreClient.string(experiment, "hypothesisRu").isBlank() || StoreClient.string(experiment, "hypothesisEn").isBlank()
                    || traffic < 1 || traffic > 100 || treatment < 1 || treatment > 99) {
                setStatus(StoreClient.text("Заполните RU/EN поля, ключ и корректные доли трафика.", "Fill RU/EN fields, key, and valid traffic shares."), true);
                return;
            }
            StoreClient.request("experiment", experiment.deepCopy());
            setStatus(StoreClient.text("Сохраняем тест и аудит…", "Saving experiment and audit…"), false);
        }

        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            chrome(graphics, "SOLROVIA / STORE / OP 4", StoreClient.text("БЕЗОПАСНЫЙ ЭКСПЕРИМЕНТ", "SAFE EXPERIMENT"));
            graphics.drawString(font, StoreClient.text("Без SOLROVIA ID, IP, user-agent и текста поиска. Минимум 100 показов на вариант.", "No SOLROVIA ID, IP, user-agent, or search text. Minimum 100 exposures per variant."), 24, height - 42, MUTED, false);
            super.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    /**
     * Read-only delivery dashboard with metrics, the issue queue, recent attempts and the audit
     * log. Issues in the right status can be resolved as delivered or refunded.
     */
    private static final class OperationsScreen extends StoreStatusScreen {
        private final JsonObject operations;
        private final JsonObject summary;
        private final JsonObject serviceLevel;
        private final JsonArray issues;
        private final JsonArray attempts;
        private final JsonArray audit;
        private int issueIndex;

        private OperationsScreen(JsonObject body) {
            super(Component.literal(text("SOLROVIA Store — Операции", "SOLROVIA Store — Operations")));
            // Each section falls back to an empty object or array, so render never meets a null.
            operations = body.has("operations") && body.get("operations").isJsonObject()
                    ? body.getAsJsonObject("operations") : new JsonObject();
            summary = operations.has("summary") && operations.get("summary").isJsonObject()
                    ? operations.getAsJsonObject("summary") : new JsonObject();
            serviceLevel = operations.has("serviceLevel") && operations.get("serviceLevel").isJsonObject()
                    ? operations.getAsJsonObject("serviceLevel") : new JsonObject();
            issues = operations.has("issues") && operations.get("issues").isJsonArray()
                    ? operations.getAsJsonArray("issues") : new JsonArray();
            attempts = operations.has("recentAttempts") && operations.get("recentAttempts").isJsonArray()
                    ? operations.getAsJsonArray("recentAttempts") : new JsonArray();
            audit = operations.has("recentAudit") && operations.get("recentAudit").isJsonArray()
                    ? operations.getAsJsonArray("recentAudit") : new JsonArray();
        }

        @Override
        protected void init() {
            if (serviceLevel.size() > 0) {
                // The SLO button opens the policy editor and uses the accent style while the
                // status is healthy.
                addRenderableWidget(new StoreButton(width - 270, 32, 60, 18, Component.literal("SLO"),
                        "healthy".equals(string(serviceLevel, "status")),
                        () -> minecraft.setScreen(new SLOPolicyScreen(operations))));
            }
            addRenderableWidget(new StoreButton(width - 204, 32, 82, 18,
                    Component.literal(text("ОБНОВИТЬ", "REFRESH")), false,
                    () -> request("operations", new JsonObject())));
            // Back to the catalog goes through an admin request, which opens AdminScreen with
            // fresh data.
            addRenderableWidget(new StoreButton(width - 116, 32, 92, 18,
                    Component.literal(text("К КАТАЛОГУ", "CATALOG")), false,
                    () -> request("admin", new JsonObject())));
            if (!issues.isEmpty()) {
                JsonObject issue = issues.get(Math.floorMod(issueIndex, issues.size())).getAsJsonObject();
                addRenderableWidget(new StoreButton(24, height - 28, 150, 20,
                        Component.literal(text("СЛЕДУЮЩАЯ ПРОБЛЕМА", "NEXT ISSUE")), false, () -> {
                            issueIndex = (issueIndex + 1) % issues.size();
                            rebuildWidgets();
                        }));
                // Resolution buttons appear only for an issue in that status.
                if ("manual_review".equals(string(issue, "status"))) {
                    // The two resolution buttons share the space right of the next-issue button,
                    // each 90..150 px.
                    int width = Math.max(90, Math.min(150, (this.width - 214) / 2));
                    addRenderableWidget(new StoreButton(182, height - 28, width, 20,
                            Component.literal(text("ВЫДАНО", "DELIVERED")), true,
                            () -> resolve(issue, "delivered")));
                    addRenderableWidget(new StoreButton(190 + width, height - 28, width, 20,
                            Component.literal(text("ВОЗВРАТ", "REFUND")), false,
                            () -> resolve(issue, "refund")));
                }
            }
        }

        private void resolve(JsonObject issue, String resolution) {
            // On success handle reloads operations, which builds a new dashboard.
            JsonObject request = new JsonObject();
            request.addProperty("orderId", string(issue, "orderId"));
            request.addProperty("resolution", resolution);
            StoreClient.request("resolve", request);
            setStatus(text("Решение отправлено…", "Submitting resolution…"), false);
        }

        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            chrome(graphics, "SOLROVIA / STORE / OP 4", text("ОПЕРАЦИИ И ДОСТАВКА", "OPERATIONS & DELIVERY"));
            boolean ready = summary.has("checkoutAvailable") && summary.get("checkoutAvailable").getAsBoolean();
            graphics.drawString(font, ready ? "● CHECKOUT ONLINE" : "● CHECKOUT PAUSED", 24, 58,
                    ready ? SUCCESS : ERROR, false);
            if (serviceLevel.size() > 0) {
                String sloStatus = string(serviceLevel, "status").toUpperCase(java.util.Locale.ROOT);
                JsonArray alerts = serviceLevel.has("alerts") && serviceLevel.get("alerts").isJsonArray()
                        ? serviceLevel.getAsJsonArray("alerts") : new JsonArray();
                int color = "CRITICAL".equals(sloStatus) ? ERROR
                        : "DEGRADED".equals(sloStatus) ? ORANGE
                        : "HEALTHY".equals(sloStatus) ? SUCCESS : MUTED;
                graphics.drawString(font, "SLO " + sloStatus + " · " + alerts.size(),
                        Math.max(190, width - 160), 58, color, false);
            }
            String[] metrics = {
                    text("ЗАКАЗЫ 24Ч", "ORDERS 24H") + "  " + longValue(summary, "orders24h"),
                    text("ОБОРОТ", "GROSS") + "  " + formatMcoin(longValue(summary, "grossMcoin24h")) + " M",
                    text("ОЧЕРЕДЬ", "BACKLOG") + "  " + (longValue(summary, "pending") + longValue(summary, "awaitingInventory")
                            + longValue(summary, "processing") + longValue(summary, "manualReview")),
                    text("РУЧНАЯ ПРОВЕРКА", "MANUAL REVIEW") + "  " + longValue(summary, "manualReview"),
                    text("ТОВАРЫ", "PRODUCTS") + "  " + longValue(summary, "activeProducts"),
                    text("ИСТЁКШИЕ LEASE 24Ч", "EXPIRED LEASES 24H") + "  "
                            + longValue(summary, "expiredAttempts24h")
            };
            // Six metric cells, in 3 columns from 520 px and 2 below that, each at least 120 px.
            int columns = width >= 520 ? 3 : 2;
            int cell = Math.max(120, (width - 48 - 8 * (columns - 1)) / columns);
            for (int i = 0; i < metrics.length; i++) {
                int x = 24 + i % columns * (cell + 8);
                int y = 76 + i / columns * 24;
                graphics.fill(x, y, x + cell, y + 20, CARD);
                graphics.drawString(font, trim(font, metrics[i], cell - 10), x + 5, y + 6, WHITE, false);
            }
            // The issue section starts below the metric rows. Six cells in 3 columns make 2 rows,
            // so 76 + 48 + 8 = 132; in 2 columns, 3 rows give 156.
            int issueTop = 76 + ((metrics.length + columns - 1) / columns) * 24 + 8;
            graphics.drawString(font, text("ПРОБЛЕМНЫЕ ЗАКАЗЫ", "DELIVERY ISSUES") + " · "
                    + issues.size(), 24, issueTop, ORANGE, false);
            if (issues.isEmpty()) {
                graphics.drawString(font, text("Очередь чистая.", "The queue is clean."), 24,
                        issueTop + 18, GRAY, false);
            } else {
                JsonObject issue = issues.get(Math.floorMod(issueIndex, issues.size())).getAsJsonObject();
                graphics.fill(24, issueTop + 14, width - 24, issueTop + 68, CARD);
                graphics.drawString(font, string(issue, "status").toUpperCase(java.util.Locale.ROOT)
                        + " · @" + string(issue, "username"), 32, issueTop + 22, WHITE, false);
                graphics.drawString(font, "#" + string(issue, "orderId") + " · "
                        + formatMcoin(longValue(issue, "totalMcoin")) + " M", 32, issueTop + 36, GRAY, false);
                graphics.drawString(font, trim(font, string(issue, "lastError"), width - 72), 32,
                        issueTop + 50, ERROR, false);
            }
            int attemptTop = issueTop + 78;
            graphics.drawString(font, text("ПОСЛЕДНИЕ ПОПЫТКИ", "RECENT ATTEMPTS") + " · " + attempts.size(),
                    24, attemptTop, MUTED, false);
            // At most four attempts are shown; the outcome falls back to the state.
            int shown = Math.min(4, attempts.size());
            for (int i = 0; i < shown; i++) {
                JsonObject attempt = attempts.get(i).getAsJsonObject();
                String value = string(attempt, "outcome");
                if (value.isBlank()) value = string(attempt, "state");
                graphics.drawString(font, trim(font, value.toUpperCase(java.util.Locale.ROOT) + " · "
                        + string(attempt, "worker"), width - 56), 32, attemptTop + 16 + i * 13, WHITE, false);
            }
            int auditTop = attemptTop + 24 + shown * 13;
            // The audit log shows only if it starts above the footer, and then at most three rows.
            if (auditTop < height - 48) {
                graphics.drawString(font, text("АУДИТ", "AUDIT") + " · " + audit.size(), 24, auditTop,
                        MUTED, false);
                int auditRows = Math.min(3, audit.size());
                for (int i = 0; i < auditRows; i++) {
                    JsonObject event = audit.get(i).getAsJsonObject();
                    graphics.drawString(font, trim(font, string(event, "action") + " · "
                            + string(event, "subjectId"), width - 56), 32, auditTop + 16 + i * 13,
                            GRAY, false);
                }
            }
            super.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    /**
     * Edits the seven reliability thresholds. Back returns to an OperationsScreen rebuilt from the
     * stored copy instead of asking the server again.
     */
    private static final class SLOPolicyScreen extends StoreStatusScreen {
        private final JsonObject operations;
        private final JsonObject serviceLevel;
        private final JsonObject policy;
        private EditBox availability;
        private EditBox search;
        private EditBox checkout;
        private EditBox fulfillment;
        private EditBox staleProcessing;
        private EditBox manualReview;
        private EditBox expiredLeases;

        private SLOPolicyScreen(JsonObject operations) {
            super(Component.literal("SOLROVIA Store — SLO"));
            this.operations = operations.deepCopy();
            serviceLevel = operations.has("serviceLevel") && operations.get("serviceLevel").isJsonObject()
                    ? operations.getAsJsonObject("serviceLevel") : new JsonObject();
            policy = serviceLevel.has("policy") && serviceLevel.get("policy").isJsonObject()
                    ? serviceLevel.getAsJsonObject("policy").deepCopy() : new JsonObject();
        }

        @Override
        protected void init() {
            int gap = 12;
            // Two columns split width less 48 around a 12 px gap, each at least 110 px.
            int field = Math.max(110, (width - 48 - gap) / 2);
            int right = 24 + field + gap;
            // Fields are refilled from policy on each init. Max lengths keep entries short: 7 for
            // availability, 6 for times, 4 for counts.
            availability = policyField(24, 76, field, 7,
                    Double.toString(doubleValue(policy, "availabilityTargetPercent")));
            search = policyField(24, 110, field, 6, Integer.toString(intValue(policy, "searchP95Ms")));
            checkout = policyField(24, 144, field, 6, Integer.toString(intValue(policy, "checkoutP95Ms")));
            fulfillment = policyField(24, 178, field, 6, Integer.toString(intValue(policy, "fulfillmentP95Ms")));
            staleProcessing = policyField(right, 76, field, 6,
                    Integer.toString(intValue(policy, "staleProcessingSeconds")));
            manualReview = policyField(right, 110, field, 4,
                    Integer.toString(intValue(policy, "maxManualReview")));
            expiredLeases = policyField(right, 144, field, 4,
                    Integer.toString(intValue(policy, "maxExpiredLeases24h")));
            int buttonWidth = Math.max(100, (width - 56) / 2);
            addRenderableWidget(new StoreButton(24, height - 28, buttonWidth, 22,
                    Component.literal(text("СОХРАНИТЬ SLO", "SAVE SLO")), true, this::save));
            addRenderableWidget(new StoreButton(32 + buttonWidth, height - 28,
                    Math.max(100, width - 56 - buttonWidth), 22,
                    Component.literal(text("НАЗАД", "BACK")), false, this::back));
        }

        private EditBox policyField(int x, int y, int width, int maxLength, String value) {
            EditBox field = new EditBox(font, x, y, width, 20, Component.literal("SLO"));
            field.setMaxLength(maxLength);
            field.setValue(value);
            addRenderableWidget(field);
            return field;
        }

        private void save() {
            try {
                double availabilityValue = Double.parseDouble(availability.getValue().trim());
                int searchValue = Integer.parseInt(search.getValue().trim());
                int checkoutValue = Integer.parseInt(checkout.getValue().trim());
                int fulfillmentValue = Integer.parseInt(fulfillment.getValue().trim());
                int staleValue = Integer.parseInt(staleProcessing.getValue().trim());
                int manualValue = Integer.parseInt(manualReview.getValue().trim());
                int expiredValue = Integer.parseInt(expiredLeases.getValue().trim());
                // Allowed ranges: availability 90..100, search 50..10000 ms, checkout 100..15000
                // ms, fulfillment 100..30000 ms, stale processing 60..3600 s, and both counts
                // 0..1000. An out-of-range value throws the same exception as a bad number, so
                // both share one message.
                if (availabilityValue < 90D || availabilityValue > 100D
                        || searchValue < 50 || searchValue > 10_000
                        || checkoutValue < 100 || checkoutValue > 15_000
                        || fulfillmentValue < 100 || fulfillmentValue > 30_000
                        || staleValue < 60 || staleValue > 3_600
                        || manualValue < 0 || manualValue > 1_000
                        || expiredValue < 0 || expiredValue > 1_000) {
                    throw new NumberFormatException("range");
                }
                JsonObject next = new JsonObject();
                next.addProperty("availabilityTargetPercent", availabilityValue);
                next.addProperty("searchP95Ms", searchValue);
                next.addProperty("checkoutP95Ms", checkoutValue);
                next.addProperty("fulfillmentP95Ms", fulfillmentValue);
                next.addProperty("staleProcessingSeconds", staleValue);
                next.addProperty("maxManualReview", manualValue);
                next.addProperty("maxExpiredLeases24h", expiredValue);
                JsonObject body = new JsonObject();
                body.add("policy", next);
                StoreClient.request("slo_policy", body);
                setStatus(text("Сохраняем пороги и аудит…", "Saving thresholds and audit…"), false);
            } catch (NumberFormatException exception) {
                setStatus(text("Проверьте числовые значения и допустимые пределы.",
                        "Check numeric values and allowed ranges."), true);
            }
        }

        private void back() {
            // Wraps the stored copy in an operations envelope, the shape the OperationsScreen
            // constructor reads.
            JsonObject body = new JsonObject();
            body.add("operations", operations.deepCopy());
            minecraft.setScreen(new OperationsScreen(body));
        }

        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            chrome(graphics, "SOLROVIA / STORE / OP 4", text("ПОРОГИ НАДЁЖНОСТИ", "RELIABILITY OBJECTIVES"));
            int gap = 12;
            int field = Math.max(110, (width - 48 - gap) / 2);
            int right = 24 + field + gap;
            String[] leftLabels = {
                    text("ДОСТУПНОСТЬ, %", "AVAILABILITY, %"),
                    text("ПОИСК P95, МС", "SEARCH P95, MS"),
                    text("ОПЛАТА P95, МС", "CHECKOUT P95, MS"),
                    text("ВЫДАЧА P95, МС", "FULFILLMENT P95, MS")
            };
            String[] rightLabels = {
                    text("PROCESSING ЗАВИС, СЕК", "STALE PROCESSING, SEC"),
                    text("ДОПУСТИМО MANUAL", "ALLOWED MANUAL"),
                    text("LEASE / 24Ч", "LEASES / 24H")
            };
            // Labels sit 10 px above each field, and rows are 34 px apart as in init.
            for (int i = 0; i < leftLabels.length; i++) {
                graphics.drawString(font, leftLabels[i], 24, 66 + i * 34, MUTED, false);
            }
            for (int i = 0; i < rightLabels.length; i++) {
                graphics.drawString(font, rightLabels[i], right, 66 + i * 34, MUTED, false);
            }
            JsonArray alerts = serviceLevel.has("alerts") && serviceLevel.get("alerts").isJsonArray()
                    ? serviceLevel.getAsJsonArray("alerts") : new JsonArray();
            graphics.drawString(font, text("СИГНАЛЫ", "ALERTS") + " · " + alerts.size()
                    + "   " + string(serviceLevel, "status").toUpperCase(java.util.Locale.ROOT),
                    right, 178, ORANGE, false);
            graphics.drawString(font, text("Без игроков, IP, устройств, товаров, корзин и поисковых фраз.",
                    "No players, IPs, devices, products, carts, or search text."), 24, height - 42,
                    MUTED, false);
            super.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    /** Admin card for editing, previewing, publishing, archiving and restoring a store product. */
    private static final class ProductEditorScreen extends StoreStatusScreen {
        /**
         * The admin catalog reply this editor returns to.
         */
        private final JsonObject catalog;
        /**
         * Working copy prepared by editorProduct. The sub-editors receive this same object and
         * change it.
         */
        private final JsonObject product;
        private final List<Category> categories;
        /**
         * Index into the active categories. It stays 0 when the product's category is missing or
         * inactive.
         */
        private int categoryIndex;
        private EditBox price;
        private EditBox titleRu;
        private EditBox titleEn;
        private EditBox descriptionRu;
        private EditBox descriptionEn;
        private EditBox iconItem;

        private ProductEditorScreen(JsonObject catalog, JsonObject product) {
            super(Component.literal(text("SOLROVIA Store — Карточка товара", "SOLROVIA Store — Product card")),
                    new AdminScreen(catalog));
            this.catalog = catalog;
            this.product = editorProduct(product == null ? blank("item") : product.deepCopy());
            this.categories = categories(catalog).stream().filter(Category::active).toList();
            String selectedCategory = string(this.product, "categoryId");
            for (int index = 0; index < categories.size(); index++) {
                if (categories.get(index).id.equals(selectedCategory)) {
                    categoryIndex = index;
                    break;
                }
            }
        }

        @Override
        public void resize(Minecraft minecraft, int width, int height) {
            // Resizing reruns init, which refills the fields from product, so typed values are
            // saved into it first. Before the first init there are no fields.
            if (price != null) preserveFields();
            super.resize(minecraft, width, height);
        }

        protected void init() {
            // Every init refills the fields from product, and the price is read back with
            // longValue.
            boolean archived = StorePresentation.isArchivedProduct(string(product, "status"));
            price = field(24, 58, 140, text("Цена за 1", "Price per unit"));
            titleRu = field(24, 82, Math.min(430, width - 48), text("Название RU", "Russian title"));
            titleEn = field(24, 106, Math.min(430, width - 48), "Name EN");
            descriptionRu = field(24, 130, Math.min(430, width - 48), text("Описание RU", "Russian description"));
            descriptionEn = field(24, 154, Math.min(430, width - 48), "Description EN");
            int lowerWidth = Math.max(100, Math.min(210, (width - 56) / 2));
            iconItem = field(24, 178, lowerWidth, text("Предмет-иконка", "Icon item"));
            price.setMaxLength(10); titleRu.setMaxLength(180); titleEn.setMaxLength(180);
            descriptionRu.setMaxLength(2000); descriptionEn.setMaxLength(2000); iconItem.setMaxLength(240);
            price.setValue(Long.toString(Math.max(1L, longValue(product, "priceMcoin"))));
            titleRu.setValue(string(product, "titleRu"));
            titleEn.setValue(string(product, "titleEn"));
            descriptionRu.setValue(string(product, "descriptionRu"));
            descriptionEn.setValue(string(product, "descriptionEn"));
            iconItem.setValue(string(product, "iconItemId"));
            // A blank icon defaults to the held item.
            if (iconItem.getValue().isBlank()) iconItem.setValue(heldItemId());
            addRenderableWidget(price);
            addRenderableWidget(titleRu);
            addRenderableWidget(titleEn);
            addRenderableWidget(descriptionRu);
            addRenderableWidget(descriptionEn);
            // Items use their own item id as the icon. Other kinds get an icon field and a button
            // that summarizes their configuration and opens that kind's sub-editor.
            if (!"item".equals(string(product, "kind"))) {
                addRenderableWidget(iconItem);
                StoreButton configuration = new StoreButton(32 + lowerWidth, 178,
                        Math.max(100, width - 56 - lowerWidth), 20,
                    Component.literal(trim(font, StoreProductDrafts.summary(product, english()),
                        Math.max(90, width - 66 - lowerWidth))), true, this::openConfiguration);
                configuration.active = !archived;
                addRenderableWidget(configuration);
            }
            // Archived products stay read-only until restored.
            if (archived) {
                price.setEditable(false); titleRu.setEditable(false); titleEn.setEditable(false);
                descriptionRu.setEditable(false); descriptionEn.setEditable(false); iconItem.setEditable(false);
            }
            StoreButton category = new StoreButton(180, 58, Math.min(220, width - 204), 20,
                    Component.literal(categoryLabel()), false, archived ? () -> {} : this::nextCategory);
            addRenderableWidget(category);
            boolean editing = !string(product, "id").isBlank();
            // Archived products get restore and back; an existing product gets publish, back,
            // publishing and archive; a new one gets publish and back.
            int actions = archived ? 2 : editing ? 4 : 2;
            int actionWidth = Math.max(76, (width - 48 - (actions - 1) * 8) / actions);
            addRenderableWidget(new StoreButton(24, height - 28, actionWidth, 22,
                    Component.literal(archived ? text("ВОССТАНОВИТЬ", "RESTORE") : text("ОПУБЛИКОВАТЬ", "PUBLISH")),
                    true, archived ? this::restore : this::publish));
            addRenderableWidget(new StoreButton(32 + actionWidth, height - 28, actionWidth, 22,
                    Component.literal(text("НАЗАД", "BACK")), false, () -> minecraft.setScreen(new AdminScreen(catalog))));
            if (editing && !archived) {
                addRenderableWidget(new StoreButton(40 + actionWidth * 2, height - 28, actionWidth, 22,
                        Component.literal(text("ПУБЛИКАЦИЯ", "PUBLISHING")), false, () -> {
                            // Fields are saved first, so the merchandising screen and the way back
                            // from it keep the typed values.
                            preserveFields();
                            minecraft.setScreen(new ProductMerchandisingScreen(catalog, product));
                        }));
                addRenderableWidget(new StoreButton(48 + actionWidth * 3, height - 28, actionWidth, 22,
                        Component.literal(text("В АРХИВ", "ARCHIVE")), false, this::archive));
            }
        }

        private EditBox field(int x, int y, int width, String hint) {
            EditBox box = new EditBox(font, x, y, width, 20, Component.literal(hint));
            box.setHint(Component.literal(hint));
            box.setMaxLength(1000);
            return box;
        }

        private void nextCategory() {
            // With no categories there is nothing to cycle.
            if (categories.isEmpty()) return;
            preserveFields();
            categoryIndex = (categoryIndex + 1) % categories.size();
            rebuildWidgets();
        }

        /** Copies the current field values back into the product so a rebuild keeps them. */
        private void preserveFields() {
            // Values are stored as typed, untrimmed; publish trims and validates them.
            product.addProperty("priceMcoin", price.getValue());
            product.addProperty("titleRu", titleRu.getValue());
            product.addProperty("titleEn", titleEn.getValue());
            product.addProperty("descriptionRu", descriptionRu.getValue());
            product.addProperty("descriptionEn", descriptionEn.getValue());
            if (iconItem != null) product.addProperty("iconItemId", iconItem.getValue());
            // Stores the selected active category. With none, the product keeps its old
            // categoryId.
            if (!categories.isEmpty()) product.addProperty("categoryId", categories.get(categoryIndex).id);
        }

        private void openConfiguration() {
            // Saves the fields first, because the sub-editor returns by building a new
            // ProductEditorScreen from the same product.
            preserveFields();
            switch (string(product, "kind")) {
                case "bundle" -> minecraft.setScreen(new BundleEditorScreen(catalog, product));
                case "privilege" -> minecraft.setScreen(new PrivilegeEditorScreen(catalog, product));
                case "command" -> minecraft.setScreen(new CommandEditorScreen(catalog, product));
                default -> {}
            }
        }

        private String categoryLabel() {
            // With no active category the label prompts to create one, and publish refuses.
            return categories.isEmpty() ? text("СНАЧАЛА СОЗДАЙТЕ КАТЕГОРИЮ", "CREATE A CATEGORY FIRST")
                    : text("КАТЕГОРИЯ: ", "CATEGORY: ") + categories.get(categoryIndex).name;
        }

        private void publish() {
            // Validates and sends the card. The price must be 1..1000000000, both titles are
            // required, and a category must be selected. Non-item kinds also need a configured
            // draft.
            if (StorePresentation.isArchivedProduct(string(product, "status"))) {
                setStatus(text("Сначала восстановите товар из архива.", "Restore the product before editing it."), true);
                return;
            }
            if (categories.isEmpty()) { setStatus(text("Создайте хотя бы одну категорию.", "Create at least one category."), true); return; }
            long value;
            try { value = Long.parseLong(price.getValue().trim()); }
            catch (NumberFormatException exception) { setStatus(text("Цена должна быть целым числом.", "The price must be a whole number."), true); return; }
            if (value < 1 || value > 1_000_000_000) { setStatus(text("Цена должна быть от 1 до 1 000 000 000 MCoins.", "Price must be from 1 to 1,000,000,000 MCoins."), true); return; }
            if (titleRu.getValue().trim().isBlank() || titleEn.getValue().trim().isBlank()) {
                setStatus(text("Заполните название на русском и английском.", "Fill in both Russian and English titles."), true);
                return;
            }
            JsonObject body = product.deepCopy();
            String productId = string(body, "id");
            // productId marks an update of an existing product.
            if (!productId.isBlank()) body.addProperty("productId", productId);
            body.addProperty("categoryId", categories.get(categoryIndex).id);
            body.addProperty("priceMcoin", value);
            // maxQuantity is set by kind: items keep theirs, at least 1; bundles get 16; other
            // kinds 1.
            int quantity = "item".equals(string(body, "kind"))
                    ? Math.max(1, intValue(body, "maxQuantity"))
                    : "bundle".equals(string(body, "kind")) ? 16 : 1;
            body.addProperty("maxQuantity", quantity);
            body.addProperty("titleRu", titleRu.getValue().trim());
            body.addProperty("titleEn", titleEn.getValue().trim());
            body.addProperty("descriptionRu", descriptionRu.getValue().trim());
            body.addProperty("descriptionEn", descriptionEn.getValue().trim());
            if (!"item".equals(string(body, "kind")) && !StoreProductDrafts.configured(body)) {
                setStatus(text("Сначала заполните состав товара в отдельном редакторе.",
                        "Configure the product contents in its dedicated editor first."), true);
                return;
            }
            JsonObject metadata = body.has("metadata") && body.get("metadata").isJsonObject()
                    ? body.getAsJsonObject("metadata").deepCopy() : new JsonObject();
            if (!"item".equals(string(body, "kind"))) metadata.addProperty("iconItemId", iconItem.getValue().trim());
            body.add("metadata", metadata);
            // Items use their own item for the icon image; other kinds use the icon field.
            String iconSource = "item".equals(string(body, "kind")) ? string(body, "itemId") : iconItem.getValue().trim();
            String png = renderItemIcon(iconSource);
            // The rendered PNG is attached only when rendering produced one.
            if (!png.isBlank()) body.addProperty("iconPngBase64", png);
            request("publish", body);
            setStatus(text("Проверяем карточку и загружаем иконку…", "Validating card and uploading icon…"), false);
        }

        private void archive() {
            // Only the id is sent. The reply reloads the admin data, where the product then shows
            // as archived.
            JsonObject body = new JsonObject();
            body.addProperty("productId", string(product, "id"));
            request("archive", body);
            setStatus(text("Переносим товар в архив…", "Archiving product…"), false);
        }

        private void restore() {
            // The server checks the category and registry id; a conflict returns the lifecycle
            // hint handled in handle.
            JsonObject body = new JsonObject();
            body.addProperty("productId", string(product, "id"));
            request("restore", body);
            setStatus(text("Проверяем категорию и registry ID…", "Checking category and registry ID…"), false);
        }

        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            String kind = string(product, "kind").toUpperCase(Locale.ROOT);
            String lifecycle = StorePresentation.isArchivedProduct(string(product, "status"))
                    ? text("АРХИВ / ТОЛЬКО ЧТЕНИЕ • ", "ARCHIVED / READ ONLY • ") : "";
            chrome(graphics, "SOLROVIA / STORE / PREVIEW", lifecycle
                    + text("КАРТОЧКА ТОВАРА • ", "PRODUCT CARD • ") + kind);
            if (!"item".equals(string(product, "kind"))) {
                graphics.drawString(font, trim(font, text("Состав открывается отдельной кнопкой — технический синтаксис не нужен.",
                        "Use the dedicated contents editor — no technical syntax required."), width - 48), 24, 166, MUTED, false);
                // The icon preview follows the field text live, every frame.
                Item icon = item(iconItem.getValue());
                if (icon != Items.AIR) graphics.renderItem(new ItemStack(icon), width - 46, 106);
                if ("bundle".equals(string(product, "kind"))) renderBundlePreview(graphics);
            } else {
                Item icon = item(string(product, "itemId"));
                if (icon != Items.AIR) graphics.renderItem(new ItemStack(icon), width - 58, 112);
                graphics.drawString(font, string(product, "itemId"), 24, 178, GRAY, false);
            }
            super.render(graphics, mouseX, mouseY, partialTick);
        }

        /** Draws up to eight of the bundle's items in a row. */
        private void renderBundlePreview(GuiGraphics graphics) {
            int x = 24;
            // The bundle preview row sits between y 178 and 202, above the action bar even on
            // short screens.
            int y = Math.max(178, Math.min(202, height - 50));
            int shown = 0;
            for (StoreProductDrafts.BundleLine line : StoreProductDrafts.bundle(product)) {
                Item value = item(line.itemID());
                if (value == Items.AIR) continue;
                ItemStack stack = new ItemStack(value, line.count());
                graphics.renderItem(stack, x + shown * 18, y);
                graphics.renderItemDecorations(font, stack, x + shown * 18, y);
                // Only drawn items count toward the eight; unknown ids are skipped.
                if (++shown >= 8) break;
            }
        }
    }

    /**
     * Edits a bundle's item lines from the held item: change a count within 1..64, remove a line,
     * or pick it as the icon. save writes the lines back, and both save and back reopen the
     * product editor on the same product object.
     */
    private static final class BundleEditorScreen extends StoreStatusScreen {
        private final JsonObject catalog;
        private final JsonObject product;
        /**
         * Working copy of the lines. product only changes on save, except iconItemId, which
         * changes immediately.
         */
        private final List<BundleLine> lines;
        private int page;
        private int pageCount = 1;

        private BundleEditorScreen(JsonObject catalog, JsonObject product) {
            super(Component.literal(text(
                    "SOLROVIA Store — Набор",
                    "SOLROVIA Store — Bundle")), new ProductEditorScreen(catalog, product));
            this.catalog = catalog;
            this.product = product;
            this.lines = new ArrayList<>(StoreProductDrafts.bundle(product));
        }

        @Override
        protected void init() {
            // Rows that fit between the header and the action bar.
            int visible = Math.max(1, (height - 136) / 26);
            // Ceiling division. Example: height 300 fits (300 - 136) / 26 = 6 rows, so 13 lines
            // make 3 pages and the third shows only the 13th line.
            pageCount = Math.max(1, (lines.size() + visible - 1) / visible);
            page = Math.max(0, Math.min(page, pageCount - 1));
            addRenderableWidget(new StoreButton(24, 58, Math.min(190, width - 48), 22,
                    Component.literal(text("+ ПРЕДМЕТ ИЗ РУКИ", "+ HELD ITEM")), true, this::addHeld));

            int start = page * visible;
            int end = Math.min(lines.size(), start + visible);
            int y = 88;
            for (int index = start; index < end; index++) {
                int currentIndex = index;
                BundleLine line = lines.get(index);
                int actionWidth = 78;
                // The label takes the width less 78 px, which holds three 22 px buttons with 4 px
                // gaps.
                int labelWidth = Math.max(80, width - 48 - actionWidth);
                addRenderableWidget(new StoreButton(24, y, labelWidth, 22,
                        Component.literal(trim(font, line.itemID() + " × " + line.count(), labelWidth - 28)),
                        false, () -> useAsIcon(currentIndex)).hint(text(
                        "Использовать предмет как иконку набора", "Use this item as the bundle icon")));
                addRenderableWidget(new StoreButton(28 + labelWidth, y, 22, 22,
                        Component.literal("−"), false, () -> adjust(currentIndex, -1)));
                addRenderableWidget(new StoreButton(54 + labelWidth, y, 22, 22,
                        Component.literal("+"), false, () -> adjust(currentIndex, 1)));
                addRenderableWidget(new StoreButton(80 + labelWidth, y, 22, 22,
                        Component.literal("×"), false, () -> remove(currentIndex)));
                y += 26;
            }

            int buttonCount = 4;
            int gap = 6;
            int buttonWidth = Math.max(58, (width - 48 - gap * (buttonCount - 1)) / buttonCount);
            int x = 24;
            addRenderableWidget(new StoreButton(x, height - 28, buttonWidth, 22,
                    Component.literal(text("ГОТОВО", "DONE")), true, this::save));
            x += buttonWidth + gap;
            addRenderableWidget(new StoreButton(x, height - 28, buttonWidth, 22,
                    Component.literal(text("НАЗАД", "BACK")), false,
                    () -> minecraft.setScreen(new ProductEditorScreen(catalog, product))));
            x += buttonWidth + gap;
            StoreButton previous = new StoreButton(x, height - 28, buttonWidth, 22,
                    Component.literal("←"), false, () -> turn(-1));
            previous.active = page > 0;
            addRenderableWidget(previous);
            x += buttonWidth + gap;
            StoreButton next = new StoreButton(x, height - 28,
                    Math.max(58, width - 24 - x), 22,
                    Component.literal("→"), false, () -> turn(1));
            next.active = page + 1 < pageCount;
            addRenderableWidget(next);
        }

        private void addHeld() {
            // Adds the main-hand item without touching the inventory. An item already listed gets
            // one more, up to 64, and its page is shown. A new item is appended up to the line
            // limit and becomes the icon if none is set.
            String id = heldItemId();
            if (id.isBlank() || "minecraft:air".equals(id)) {
                setStatus(text(
                        "Возьмите предмет в основную руку.",
                        "Hold an item in your main hand."), true);
                return;
            }
            for (int index = 0; index < lines.size(); index++) {
                BundleLine line = lines.get(index);
                if (line.itemID().equals(id)) {
                    lines.set(index, new BundleLine(id, Math.min(64, line.count() + 1)));
                    // Page holding that line, using the same rows per page as init.
                    page = index / Math.max(1, (height - 136) / 26);
                    setStatus(text(
                            "Количество увеличено; инвентарь не изменён.",
                            "Quantity increased; the inventory was not changed."), false);
                    rebuildWidgets();
                    return;
                }
            }
            if (lines.size() >= StoreProductDrafts.MAX_BUNDLE_LINES) {
                setStatus(text(
                        "В наборе может быть не более 64 позиций.",
                        "A bundle can contain at most 64 lines."), true);
                return;
            }
            lines.add(new BundleLine(id, 1));
            page = (lines.size() - 1) / Math.max(1, (height - 136) / 26);
            if (string(product, "iconItemId").isBlank()) {
                product.addProperty("iconItemId", id);
            }
            setStatus(text(
                    "Добавлено в виртуальный набор; предмет не изъят.",
                    "Added to the virtual bundle; the item was not removed."), false);
            rebuildWidgets();
        }

        private void adjust(int index, int delta) {
            if (index < 0 || index >= lines.size()) return;
            BundleLine line = lines.get(index);
            // Counts stay within 1..64; removal is a separate button.
            int count = Math.max(1, Math.min(64, line.count() + delta));
            lines.set(index, new BundleLine(line.itemID(), count));
            rebuildWidgets();
        }

        private void remove(int index) {
            if (index < 0 || index >= lines.size()) return;
            lines.remove(index);
            rebuildWidgets();
        }

        private void useAsIcon(int index) {
            if (index < 0 || index >= lines.size()) return;
            product.addProperty("iconItemId", lines.get(index).itemID());
            setStatus(text(
                    "Иконка набора обновлена.",
                    "The bundle icon was updated."), false);
        }

        private void turn(int delta) {
            int target = page + delta;
            if (target < 0 || target >= pageCount) return;
            page = target;
            rebuildWidgets();
        }

        private void save() {
            // A bundle needs at least one line. A missing icon defaults to the first line's item.
            if (lines.isEmpty()) {
                setStatus(text("Добавьте хотя бы один предмет.", "Add at least one item."), true);
                return;
            }
            if (string(product, "iconItemId").isBlank()) {
                product.addProperty("iconItemId", lines.get(0).itemID());
            }
            StoreProductDrafts.setBundle(product, lines);
            minecraft.setScreen(new ProductEditorScreen(catalog, product));
        }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
            if (scrollY < 0.0 && page + 1 < pageCount) {
                turn(1);
                return true;
            }
            if (scrollY > 0.0 && page > 0) {
                turn(-1);
                return true;
            }
            return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        }

        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            chrome(graphics, "SOLROVIA / STORE / OP 4", text(
                    "ВИРТУАЛЬНЫЙ НАБОР", "VIRTUAL BUNDLE"));
            graphics.drawString(font, text(
                            "Клик по строке: иконка · −/+ количество · × удалить · ",
                            "Click a row: icon · −/+ quantity · × remove · ")
                            + lines.size() + "/64", 224, 65, MUTED, false);
            int visible = Math.max(1, (height - 136) / 26);
            int start = page * visible;
            int end = Math.min(lines.size(), start + visible);
            int y = 91;
            for (int index = start; index < end; index++) {
                BundleLine line = lines.get(index);
                Item item = item(line.itemID());
                if (item != Items.AIR) graphics.renderItem(new ItemStack(item), 30, y);
                y += 26;
            }
            if (lines.isEmpty()) {
                graphics.drawString(font, text(
                        "Возьмите предмет в руку и добавьте его. Инвентарь останется без изменений.",
                        "Hold an item and add it. Your inventory remains unchanged."),
                        24, 96, GRAY, false);
            }
            if (pageCount > 1) {
                graphics.drawString(font, text("СТРАНИЦА ", "PAGE ") + (page + 1) + "/" + pageCount,
                        24, height - 42, MUTED, false);
            }
            super.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    /**
     * Edits a temporary group privilege: group name, duration amount and unit. The draft is read
     * from the product and written back only if setPrivilege accepts it.
     */
    private static final class PrivilegeEditorScreen extends StoreStatusScreen {
        private final JsonObject catalog;
        private final JsonObject product;
        private final StoreProductDrafts.PrivilegeDraft initial;
        private EditBox group;
        private EditBox amount;
        /**
         * Typed values kept by the responders, so the rebuild that nextUnit triggers does not lose
         * them.
         */
        private String groupValue;
        private String amountValue;
        /**
         * Duration unit, one of m, h, d or w.
         */
        private char unit;

        private PrivilegeEditorScreen(JsonObject catalog, JsonObject product) {
            super(Component.literal(text(
                            "SOLROVIA Store — LuckPerms", "SOLROVIA Store — LuckPerms")),
                    new ProductEditorScreen(catalog, product));
            this.catalog = catalog;
            this.product = product;
            this.initial = StoreProductDrafts.privilege(product);
            this.groupValue = initial.group();
            this.amountValue = Integer.toString(initial.amount());
            this.unit = initial.unit();
        }

        @Override
        protected void init() {
            int fieldWidth = Math.max(160, Math.min(420, width - 48));
            group = new EditBox(font, 24, 72, fieldWidth, 22,
                    Component.literal(text("LuckPerms-группа", "LuckPerms group")));
            group.setHint(Component.literal(text("LuckPerms-группа", "LuckPerms group")));
            group.setMaxLength(64);
            group.setValue(groupValue);
            group.setResponder(value -> groupValue = value);
            amount = new EditBox(font, 24, 108, Math.min(150, fieldWidth), 22,
                    Component.literal(text("Срок", "Duration")));
            amount.setHint(Component.literal(text("Срок", "Duration")));
            amount.setMaxLength(4);
            amount.setValue(amountValue);
            amount.setResponder(value -> amountValue = value);
            addRenderableWidget(group);
            addRenderableWidget(amount);
            addRenderableWidget(new StoreButton(182, 108, Math.min(160, width - 206), 22,
                    Component.literal(unitLabel()), false, this::nextUnit));
            int buttonWidth = Math.max(100, (width - 56) / 2);
            addRenderableWidget(new StoreButton(24, height - 28, buttonWidth, 22,
                    Component.literal(text("ГОТОВО", "DONE")), true, this::save));
            addRenderableWidget(new StoreButton(32 + buttonWidth, height - 28,
                    Math.max(100, width - 56 - buttonWidth), 22,
                    Component.literal(text("НАЗАД", "BACK")), false,
                    () -> minecraft.setScreen(new ProductEditorScreen(catalog, product))));
        }

        private String unitLabel() {
            // Any other unit is labelled as days.
            return switch (unit) {
                case 'h' -> text("ЧАСЫ", "HOURS");
                case 'm' -> text("МИНУТЫ", "MINUTES");
                case 'd' -> text("ДНИ", "DAYS");
                case 'w' -> text("НЕДЕЛИ", "WEEKS");
                default -> text("ДНИ", "DAYS");
            };
        }

        // Cycles minutes -> hours -> days -> weeks -> minutes.
        private void nextUnit() {
            // An unrecognised unit switches to minutes on the first press.
            unit = switch (unit) {
                case 'm' -> 'h';
                case 'h' -> 'd';
                case 'd' -> 'w';
                default -> 'm';
            };
            rebuildWidgets();
        }

        private void save() {
            int parsedAmount;
            // The amount must parse as an int. setPrivilege then judges group and duration, and on
            // refusal the screen stays open with a message.
            try {
                parsedAmount = Integer.parseInt(amount.getValue().trim());
            } catch (NumberFormatException exception) {
                setStatus(text(
                        "Срок должен быть целым числом.",
                        "Duration must be a whole number."),
                        true);
                return;
            }
            if (!StoreProductDrafts.setPrivilege(product,
                    new StoreProductDrafts.PrivilegeDraft(group.getValue(), parsedAmount, unit))) {
                setStatus(text(
                        "Проверьте группу и срок от 1 минуты до 365 дней.",
                        "Check the group and a duration from 1 minute to 365 days."),
                        true);
                return;
            }
            minecraft.setScreen(new ProductEditorScreen(catalog, product));
        }

        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            chrome(graphics, "SOLROVIA / STORE / OP 4", text(
                    "ВРЕМЕННАЯ ПРИВИЛЕГИЯ", "TEMPORARY PRIVILEGE"));
            graphics.drawString(font, text("ГРУППА", "GROUP"), 24, 60, MUTED, false);
            graphics.drawString(font, text("СРОК И ЕДИНИЦА", "DURATION AND UNIT"), 24, 98,
                    MUTED, false);
            graphics.drawString(font, trim(font, text(
                    "Повторная покупка продлевает срок. Постоянное членство блокирует оплату.",
                    "Another purchase extends the term. Permanent membership blocks checkout."),
                    width - 48), 24, 146, GRAY, false);
            graphics.drawString(font, text(
                    "Группа и срок остаются только на сервере.",
                    "The group and duration remain server-only."), 24, 164, MUTED, false);
            super.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    /**
     * Edits the ordered list of server commands run for a product. Each command is validated when
     * added, and the list is written to the product only by save.
     */
    private static final class CommandEditorScreen extends StoreStatusScreen {
        private final JsonObject catalog;
        private final JsonObject product;
        /** Edits go to this copy. The commands are written to product only by save. */
        private final List<String> commands;
        /** Survives rebuildWidgets, which creates a new EditBox; the responder keeps it current. */
        private String inputValue = "";
        private EditBox input;
        private int page;
        private int pageCount = 1;

        private CommandEditorScreen(JsonObject catalog, JsonObject product) {
            super(Component.literal(text(
                    "SOLROVIA Store — Команды",
                    "SOLROVIA Store — Commands")), new ProductEditorScreen(catalog, product));
            this.catalog = catalog;
            this.product = product;
            this.commands = new ArrayList<>(StoreProductDrafts.commands(product));
        }

        @Override
        protected void init() {
            // Rows that fit between the input line and the action bar.
            int visible = Math.max(1, (height - 150) / 26);
            pageCount = Math.max(1, (commands.size() + visible - 1) / visible);
            page = Math.max(0, Math.min(page, pageCount - 1));
            int addWidth = 96;
            // The input takes the width less the 96 px add button, the two 24 px margins and an 8
            // px gap.
            input = new EditBox(font, 24, 72, Math.max(120, width - 56 - addWidth), 22,
                    Component.literal(text("Команда", "Command")));
            input.setHint(Component.literal(text("Команда без /, например give {player} minecraft:diamond 1",
                    "Command without /, e.g. give {player} minecraft:diamond 1")));
            input.setMaxLength(500);
            input.setValue(inputValue);
            input.setResponder(value -> inputValue = value);
            addRenderableWidget(input);
            addRenderableWidget(new StoreButton(width - 24 - addWidth, 72, addWidth, 22,
                    Component.literal(text("+ ДОБАВИТЬ", "+ ADD")), true, this::add));

            int start = page * visible;
            int end = Math.min(commands.size(), start + visible);
            int y = 104;
            for (int index = start; index < end; index++) {
                int currentIndex = index;
                // render draws the command text in the row left of this button.
                addRenderableWidget(new StoreButton(width - 46, y, 22, 22, Component.literal("×"), false,
                        () -> remove(currentIndex)).hint(text("Удалить команду ", "Remove command ") + (index + 1)));
                y += 26;
            }

            int gap = 6;
            int buttonWidth = Math.max(58, (width - 48 - gap * 3) / 4);
            int x = 24;
            addRenderableWidget(new StoreButton(x, height - 28, buttonWidth, 22,
                    Component.literal(text("ГОТОВО", "DONE")), true, this::save));
            x += buttonWidth + gap;
            addRenderableWidget(new StoreButton(x, height - 28, buttonWidth, 22,
                    Component.literal(text("НАЗАД", "BACK")), false,
                    () -> minecraft.setScreen(new ProductEditorScreen(catalog, product))));
            x += buttonWidth + gap;
            StoreButton previous = new StoreButton(x, height - 28, buttonWidth, 22,
                    Component.literal("←"), false, () -> turn(-1));
            previous.active = page > 0;
            addRenderableWidget(previous);
            x += buttonWidth + gap;
            StoreButton next = new StoreButton(x, height - 28, Math.max(58, width - 24 - x), 22,
                    Component.literal("→"), false, () -> turn(1));
            next.active = page + 1 < pageCount;
            addRenderableWidget(next);
        }

        private void add() {
            // The server parses each command as typed, without a leading slash.
            String command = inputValue.trim().replaceFirst("^/+", "").trim();
            // Example: "//say hi " becomes "say hi".
            if (!StoreProductDrafts.validCommand(command)) {
                setStatus(text("Команда — одна непустая строка до 500 символов.",
                        "A command is one non-empty line of up to 500 characters."), true);
                return;
            }
            if (commands.size() >= StoreProductDrafts.MAX_COMMANDS) {
                setStatus(text("Не более 20 команд.", "At most 20 commands."), true);
                return;
            }
            commands.add(command);
            inputValue = "";
            // Jumps to the page that holds the new command.
            page = (commands.size() - 1) / Math.max(1, (height - 150) / 26);
            setStatus(text("Команда добавлена.", "Command added."), false);
            rebuildWidgets();
        }

        private void remove(int index) {
            if (index < 0 || index >= commands.size()) return;
            commands.remove(index);
            rebuildWidgets();
        }

        private void turn(int delta) {
            int target = page + delta;
            if (target < 0 || target >= pageCount) return;
            page = target;
            rebuildWidgets();
        }

        private void save() {
            // setCommands refuses an empty list and leaves the product unchanged.
            if (!StoreProductDrafts.setCommands(product, commands)) {
                setStatus(text("Добавьте от 1 до 20 команд.", "Add from 1 to 20 commands."), true);
                return;
            }
            minecraft.setScreen(new ProductEditorScreen(catalog, product));
        }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
            if (scrollY < 0.0 && page + 1 < pageCount) {
                turn(1);
                return true;
            }
            if (scrollY > 0.0 && page > 0) {
                turn(-1);
                return true;
            }
            return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        }

        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            chrome(graphics, "SOLROVIA / STORE / OP 4", text("КОМАНДЫ СЕРВЕРА", "SERVER COMMANDS"));
            graphics.drawString(font, trim(font, text("Подстановки: ", "Placeholders: ")
                    + "{player} {uuid} {quantity} {order_id} · " + commands.size() + "/20", width - 48),
                    24, 60, MUTED, false);
            // Must match init's rows-per-page and start offset so each text lines up with its × button.
            int visible = Math.max(1, (height - 150) / 26);
            int y = 104;
            for (int index = page * visible; index < Math.min(commands.size(), page * visible + visible); index++) {
                graphics.fill(24, y, width - 50, y + 22, CARD);
                graphics.drawString(font, trim(font, "/" + commands.get(index), width - 82), 30, y + 7, WHITE, false);
                y += 26;
            }
            if (commands.isEmpty()) {
                graphics.drawString(font, text("Команды выполняются от имени сервера по порядку.",
                        "Commands run as the server, in order."), 24, 110, GRAY, false);
            }
            if (pageCount > 1) {
                graphics.drawString(font, text("СТРАНИЦА ", "PAGE ") + (page + 1) + "/" + pageCount,
                        24, height - 42, MUTED, false);
            }
            super.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    /**
     * Registry id of the item in the main hand, such as minecraft:diamond. Returns empty without a
     * player or with an empty hand.
     */
    private static String heldItemId() {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null) return "";
        ItemStack stack = client.player.getMainHandItem();
        if (stack.isEmpty()) return "";
        ResourceLocation key = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return key == null ? "" : key.toString();
    }

    /**
     * Renders an item into an offscreen 256×256 target and returns it as a base64 PNG. Returns
     * empty for an unknown item, a render error, or a PNG over 512 KiB. The projection, model-view
     * and bound framebuffer are changed and then restored in finally, whether rendering succeeds
     * or throws.
     */
    private static String renderItemIcon(String itemID) {
        Minecraft client = Minecraft.getInstance();
        Item item = item(itemID);
        if (item == Items.AIR || client.getMainRenderTarget() == null) return "";
        TextureTarget target = null;
        Matrix4fStack modelView = RenderSystem.getModelViewStack();
        boolean pushed = false;
        boolean projectionBackedUp = false;
        try {
            target = new TextureTarget(256, 256, true, Minecraft.ON_OSX);
            // Cleared to transparent, so the PNG has no background.
            target.setClearColor(0, 0, 0, 0);
            target.clear(Minecraft.ON_OSX);
            target.bindWrite(true);

            RenderSystem.backupProjectionMatrix();
            // Flags record which steps ran, so finally only undoes what was actually changed.
            projectionBackedUp = true;
            // Orthographic projection over 256×256 in pixel coordinates with y pointing down, like
            // GUI drawing.
            RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0, 256, 256, 0, 1000, ClientHooks.getGuiFarPlane()), VertexSorting.ORTHOGRAPHIC_Z);
            modelView.pushMatrix();
            pushed = true;
            modelView.translation(0, 0, 10000.0F - ClientHooks.getGuiFarPlane());
            RenderSystem.applyModelViewMatrix();
            Lighting.setupFor3DItems();

            GuiGraphics graphics = new GuiGraphics(client, client.renderBuffers().bufferSource());
            graphics.pose().pushPose();
            // A 16 px item scaled 14 times spans 224 px. Placed at 16, it covers 16..240 and
            // leaves a 16 px border on each side.
            graphics.pose().translate(16.0F, 16.0F, 0.0F);
            graphics.pose().scale(14.0F, 14.0F, 14.0F);
            graphics.renderItem(new ItemStack(item), 0, 0);
            graphics.pose().popPose();
            // flush draws the buffered item before the pixels are read.
            graphics.flush();

            try (NativeImage image = new NativeImage(256, 256, false)) {
                RenderSystem.bindTexture(target.getColorTextureId());
                image.downloadTexture(0, false);
                // OpenGL textures are read bottom row first, so the image is flipped upright.
                image.flipY();
                byte[] png = image.asByteArray();
                // 512 × 1024 bytes is the upper bound; a larger PNG is not sent.
                return png.length <= 512 * 1024 ? Base64.getEncoder().encodeToString(png) : "";
            }
        } catch (RuntimeException | IOException ignored) {
            return "";
        } finally {
            if (pushed) {
                modelView.popMatrix();
                RenderSystem.applyModelViewMatrix();
            }
            if (projectionBackedUp) RenderSystem.restoreProjectionMatrix();
            if (target != null) target.destroyBuffers();
            // Rebinding the main target sends later drawing back to the screen.
            client.getMainRenderTarget().bindWrite(true);
        }
    }

    private static String formatDuration(long seconds) {
        // Picks the largest unit that divides exactly: 1209600 s gives 2w, 172800 gives 2d, 90000
        // gives 25h. Otherwise it uses whole minutes, at least 1, so 90 s gives 1m.
        if (seconds % 604800 == 0) return seconds / 604800 + "w";
        if (seconds % 86400 == 0) return seconds / 86400 + "d";
        if (seconds % 3600 == 0) return seconds / 3600 + "h";
        return Math.max(1, seconds / 60) + "m";
    }

    private static JsonObject blank(String kind) {
        // Template for a new product of the given kind. Bundles allow 16 per order and the others
        // 1, matching the quantities publish enforces.
        JsonObject value = new JsonObject();
        value.addProperty("kind", kind);
        value.addProperty("itemId", "");
        value.addProperty("priceMcoin", 1);
        value.addProperty("maxQuantity", "bundle".equals(kind) ? 16 : 1);
        value.addProperty("titleRu", "");
        value.addProperty("titleEn", "");
        value.addProperty("descriptionRu", "");
        value.addProperty("descriptionEn", "");
        value.addProperty("sourceModId", "solrovia");
        value.addProperty("sourceModName", "SOLROVIA");
        value.addProperty("payload", "");
        return value;
    }

    private static JsonObject blankShowcase() {
        // New showcases start hidden, as a rail with no products.
        JsonObject value = new JsonObject();
        value.addProperty("slug", "");
        value.addProperty("titleRu", "");
        value.addProperty("titleEn", "");
        value.addProperty("descriptionRu", "");
        value.addProperty("descriptionEn", "");
        value.addProperty("layout", "rail");
        value.addProperty("position", 0);
        value.addProperty("active", false);
        value.add("productIds", new JsonArray());
        return value;
    }

    private static JsonObject blankExperiment() {
        // New experiments start as drafts with full traffic and an even split.
        JsonObject value = new JsonObject();
        value.addProperty("key", "");
        value.addProperty("kind", "catalog_density");
        value.addProperty("nameRu", "");
        value.addProperty("nameEn", "");
        value.addProperty("hypothesisRu", "");
        value.addProperty("hypothesisEn", "");
        value.addProperty("status", "draft");
        value.addProperty("trafficPercent", 100);
        value.addProperty("treatmentPercent", 50);
        return value;
    }

    /** The object elements of data.name[], the same objects (not copies); empty when absent. */
    private static List<JsonObject> objects(JsonObject data, String name) {
        List<JsonObject> result = new ArrayList<>();
        // Null data, a missing name or a non-array value all give an empty list.
        if (data == null || !data.has(name) || !data.get(name).isJsonArray()) return result;
        for (JsonElement element : data.getAsJsonArray(name)) {
            if (element.isJsonObject()) result.add(element.getAsJsonObject());
        }
        return result;
    }

    private static List<JsonObject> productObjects(JsonObject data) {
        return objects(data, "products");
    }

    private static List<JsonObject> showcaseObjects(JsonObject data) {
        return objects(data, "showcases");
    }

    private static List<JsonObject> experimentObjects(JsonObject data) {
        return objects(data, "experiments");
    }

    /**
     * Catalog cards from data.products[]. Entries without an id are skipped. The list is mutable,
     * since discovery pages are added to it. Badge and weight come from merchandising, stack size,
     * rarity and registry id from metadata (the registry id falls back to itemId).
     */
    private static List<Product> products(JsonObject data) {
        List<Product> result = new ArrayList<>();
        for (JsonObject value : productObjects(data)) {
            String id = string(value, "id");
            if (id.isBlank()) continue;
            JsonObject metadata = value.has("metadata") && value.get("metadata").isJsonObject()
                    ? value.getAsJsonObject("metadata") : new JsonObject();
            JsonObject merchandising = value.has("merchandising") && value.get("merchandising").isJsonObject()
                    ? value.getAsJsonObject("merchandising") : new JsonObject();
            String itemID = string(value, "itemId");
            // The registry id prefers metadata and falls back to the item id.
            String registryID = string(metadata, "registryId").isBlank() ? itemID : string(metadata, "registryId");
            Item item = item(itemID);
            String itemName = item == Items.AIR ? "" : new ItemStack(item).getHoverName().getString();
            // The mod label prefers the display name over the id.
            String mod = string(value, "sourceModName").isBlank() ? string(value, "sourceModId") : string(value, "sourceModName");
            // StorePresentation.fallbackTitle chooses among the localized title, the item's
            // display name and the registry id.
            result.add(new Product(id, string(value, "revisionId"), string(value, "kind"), itemID,
                    StorePresentation.fallbackTitle(string(value, english() ? "titleEn" : "titleRu"), itemName, registryID),
                    string(value, english() ? "descriptionEn" : "descriptionRu"), mod, string(value, "sourceModId"),
                    string(value, "categorySlug"), longValue(value, "priceMcoin"), Math.max(1, intValue(value, "maxQuantity")),
                    longValue(value, "popularityScore"), longValue(merchandising, "weight"),
                    string(merchandising, english() ? "badgeEn" : "badgeRu"), intValue(metadata, "standardStackSize"),
                    string(metadata, "rarity"), registryID));
        }
        return result;
    }

    private static List<Category> categories(JsonObject data) {
        // Every category, active or not, in reply order; a missing active flag means inactive.
        List<Category> result = new ArrayList<>();
        for (JsonObject value : objects(data, "categories")) {
            result.add(new Category(string(value, "id"), string(value, "slug"), string(value, "nameRu"),
                    string(value, "nameEn"), string(value, english() ? "nameEn" : "nameRu"),
                    value.has("active") && value.get("active").getAsBoolean(), intValue(value, "position"),
                    intValue(value, "productCount"), intValue(value, "activeProductCount"),
                    intValue(value, "draftProductCount"), intValue(value, "archivedProductCount")));
        }
        return result;
    }

    private static List<Showcase> showcases(JsonObject data) {
        List<Showcase> result = new ArrayList<>();
        for (JsonObject value : showcaseObjects(data)) {
            List<String> productIDs = new ArrayList<>();
            // Ids that are not primitives are skipped.
            if (value.has("productIds") && value.get("productIds").isJsonArray()) {
                for (JsonElement element : value.getAsJsonArray("productIds")) {
                    if (element.isJsonPrimitive()) productIDs.add(element.getAsString());
                }
            }
            result.add(new Showcase(string(value, "id"), string(value, english() ? "titleEn" : "titleRu"),
                    string(value, english() ? "descriptionEn" : "descriptionRu"), string(value, "layout"), productIDs));
        }
        return result;
    }

    /** data.orders with object elements only; never null. */
    private static JsonArray orderArray(JsonObject data) {
        JsonArray result = new JsonArray();
        objects(data, "orders").forEach(result::add);
        return result;
    }

    /** Only orders whose delivery has not started. */
    private static boolean orderCancelable(JsonObject order) {
        String status = string(order, "status");
        return "pending".equals(status) || "awaiting_inventory".equals(status);
    }

    private static JsonArray orderLines(JsonObject order) {
        // A missing or non-array lines field gives an empty array.
        return order.has("lines") && order.get("lines").isJsonArray() ? order.getAsJsonArray("lines") : new JsonArray();
    }

    /**
     * Readies a managed or preview product for the editor and returns the same object. The editor
     * reads the icon at the top level while publish writes it into metadata, so it is copied up;
     * a privilege's legacy payload is rebuilt from its fulfillment.
     */
    private static JsonObject editorProduct(JsonObject product) {
        // Defaults fill every field the editor reads, so init never meets a missing value.
        JsonObject metadata = product.has("metadata") && product.get("metadata").isJsonObject()
                ? product.getAsJsonObject("metadata") : new JsonObject();
        if (string(product, "iconItemId").isBlank() && !string(metadata, "iconItemId").isBlank()) {
            product.addProperty("iconItemId", string(metadata, "iconItemId"));
        }
        if (string(product, "kind").isBlank()) product.addProperty("kind", "item");
        if (!product.has("priceMcoin")) product.addProperty("priceMcoin", 1);
        if (!product.has("maxQuantity")) product.addProperty("maxQuantity", 1);
        for (String name : new String[]{"titleRu", "titleEn", "descriptionRu", "descriptionEn"}) {
            if (!product.has(name)) product.addProperty(name, "");
        }
        JsonObject fulfillment = product.has("fulfillment") && product.get("fulfillment").isJsonObject()
                ? product.getAsJsonObject("fulfillment") : new JsonObject();
        // Only privileges with at least 60 seconds of duration get a payload of group;duration.
        // Example: group vip with 2592000 seconds gives vip;30d.
        if ("privilege".equals(string(product, "kind")) && longValue(fulfillment, "durationSeconds") >= 60) {
            product.addProperty("payload", string(fulfillment, "group") + ";"
                    + formatDuration(longValue(fulfillment, "durationSeconds")));
        }
        return product;
    }

    private static Item item(String itemID) {
        // An unparsable id gives AIR, which callers treat as no item.
        ResourceLocation key = ResourceLocation.tryParse(itemID);
        return key == null ? Items.AIR : BuiltInRegistries.ITEM.get(key);
    }

    private static String trim(Font font, String text, int width) {
        // Example: with width 100 and a wider text, the result is the prefix that fits in 92 px
        // plus an ellipsis.
        if (font.width(text) <= width) return text;
        return font.plainSubstrByWidth(text, Math.max(1, width - 8)) + "…";
    }

    private static String formatMcoin(long value) {
        // Groups thousands with spaces and clamps negatives to 0. Example: 1234567 becomes 1 234
        // 567.
        return String.format(Locale.ROOT, "%,d", Math.max(0, value)).replace(',', ' ');
    }

    private static String statusLabel(String status) {
        // Any unknown status is shown upper-cased as sent.
        return switch (status) {
            case "pending" -> text("ОЖИДАЕТ ВЫДАЧИ", "WAITING FOR DELIVERY");
            case "processing" -> text("ВЫДАЁТСЯ", "DELIVERING");
            case "awaiting_inventory" -> text("ОСВОБОДИТЕ МЕСТО", "FREE INVENTORY SPACE");
            case "delivered" -> text("ДОСТАВЛЕН", "DELIVERED");
            case "canceled" -> text("ОТМЕНЁН / ВОЗВРАТ", "CANCELLED / REFUNDED");
            case "refunded" -> text("ВОЗВРАТ", "REFUNDED");
            case "manual_review" -> text("ПРОВЕРКА АДМИНИСТРАТОРОМ", "ADMINISTRATOR REVIEW");
            default -> status.toUpperCase(Locale.ROOT);
        };
    }

    private static boolean english() {
        // Every selected language other than ru_ru gets English text.
        return !"ru_ru".equalsIgnoreCase(Minecraft.getInstance().getLanguageManager().getSelected());
    }

    private static String text(String russian, String english) {
        // Picks the string for the current language at call time, so texts follow a language
        // change on the next rebuild or render.
        return english() ? english : russian;
    }

    private static String string(JsonObject value, String name) {
        // Returns the primitive as text, with numbers as their text. Returns empty for null data,
        // a missing or JSON-null field, an object or array, or any conversion error.
        try { return value != null && value.has(name) && !value.get(name).isJsonNull() && value.get(name).isJsonPrimitive() ? value.get(name).getAsString() : ""; } catch (RuntimeException ignored) { return ""; }
    }

    private static int intValue(JsonObject value, String name) {
        // Returns 0 for a missing, non-primitive or unparsable value; a numeric string is parsed.
        try { return value != null && value.has(name) && value.get(name).isJsonPrimitive() ? value.get(name).getAsInt() : 0; } catch (RuntimeException ignored) { return 0; }
    }

    private static long longValue(JsonObject value, String name) {
        // Same rules as intValue, for long values such as prices and totals.
        try { return value != null && value.has(name) && value.get(name).isJsonPrimitive() ? value.get(name).getAsLong() : 0; } catch (RuntimeException ignored) { return 0; }
    }

    private static double doubleValue(JsonObject value, String name) {
        // Same rules as intValue, for fractional values such as the availability target.
        try { return value != null && value.has(name) && value.get(name).isJsonPrimitive() ? value.get(name).getAsDouble() : 0; } catch (RuntimeException ignored) { return 0; }
    }

}
