package ru.solrovia.connector.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.InputConstants;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.lwjgl.glfw.GLFW;

import ru.solrovia.connector.StorePayloads;

@EventBusSubscriber(modid = "solrovia_connector", value = Dist.CLIENT)
public final class StoreClient {
    private record Product(String id, String revisionId, String kind, String itemId, String title,
                           String description, String mod, String sourceModId, String categorySlug, long price,
                           int maxQuantity, long popularityScore, long weight, String badge,
                           int standardStackSize, String rarity, String registryId) {}
    private record ExperimentAssignment(String key, String kind, String variant) {}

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
    private static final long CHECKOUT_RETRY_TIMEOUT_MS = 30000L;
    private static final KeyMapping OPEN_STORE = new KeyMapping(
            "key.solrovia_connector.store", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_K,
            "key.categories.solrovia_connector");

    private static JsonObject lastCatalog = new JsonObject();
    private static final Map<String, Map<String, Integer>> CARTS = new LinkedHashMap<>();
    private static final Map<String, Map<String, Product>> KNOWN_PRODUCTS = new LinkedHashMap<>();
    private static final Map<String, String> CHECKOUT_KEYS = new LinkedHashMap<>();
    private static final Map<String, Long> CHECKOUT_STARTED_AT = new LinkedHashMap<>();
    private static final Set<String> CHECKOUT_UNCERTAIN = new HashSet<>();
    private static final Set<String> TRACKED_EXPOSURES = new HashSet<>();
    private static final Set<String> CANCELLED_CATALOG_REQUESTS = new HashSet<>();
    private static long cancelLegacyCatalogUntil;
    private static String analyticsSessionID = UUID.randomUUID().toString();

    private StoreClient() {}

    @SubscribeEvent
    static void registerKeys(RegisterKeyMappingsEvent event) {
        event.register(OPEN_STORE);
    }

    @SubscribeEvent
    static void clientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Every queued key press is drained. Only the first one, made with no screen open, can
        // open the store, since the loading screen is set immediately.
        while (OPEN_STORE.consumeClick()) {
            if (minecraft.player != null && minecraft.screen == null) {
                JsonObject body = new JsonObject();
                String requestID = UUID.randomUUID().toString();
                body.addProperty("requestId", requestID);
                body.addProperty("discoveryVersion", 1);
                if (available()) {
                    // The loading screen is shown before sending, so a reply with this requestId
                    // finds it open.
                    minecraft.setScreen(new StoreLoadingScreen(requestID));
                    request("catalog", body);
                }
            }
        }
    }

    @SubscribeEvent
    static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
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

    public static void handle(String action, boolean success, String message, String json) {
        Minecraft minecraft = Minecraft.getInstance();
        JsonObject body;
        try {
            // A null or blank payload counts as an empty object. Any parse failure, including a
            // non-object root, is turned into a failure with a fixed message, so the code below
            // never sees a half-read body.
            body = json == null || json.isBlank() ? new JsonObject() : JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException exception) {
            body = new JsonObject();
            success = false;
            message = "Магазин вернул некорректный ответ.";
        }
        // A cancelled catalog request is dropped here. Removing its ID means each cancellation
        // swallows exactly one response, and it also ends any pending legacy-response window.
        if ("catalog".equals(action)) {
            String requestID = string(body, "requestId");
            if (!requestID.isBlank() && CANCELLED_CATALOG_REQUESTS.remove(requestID)) {
                cancelLegacyCatalogUntil = 0;
                return;
            }
            // Responses with no requestId cannot be matched to a request. While the cancellation
            // deadline is still in the future, one such response is discarded and all cancellation
            // state is reset.
            if (requestID.isBlank() && cancelLegacyCatalogUntil >= System.currentTimeMillis()) {
                cancelLegacyCatalogUntil = 0;
                CANCELLED_CATALOG_REQUESTS.clear();
                return;
            }
        }
        if (!success) {
            if ("checkout".equals(action)) {
                // Checkout state is keyed by the serverId of the last catalog, so a catalog from
                // another server changes which cart and timers are used.
                String serverID = string(lastCatalog, "serverId");
                CHECKOUT_UNCERTAIN.remove(serverID);
                trackCheckout("checkout_failed", string(body, "errorCode"), checkoutDuration(serverID));
                if ("store_privilege_already_permanent".equals(string(body, "errorCode"))) {
                    message = text("Эта привилегия уже выдана навсегда; повторная покупка заблокирована.",
                            "This privilege is already permanent; another purchase is blocked.");
                }
            }
            if (("restore".equals(action) || "archive".equals(action))
                    && "store_product_lifecycle_conflict".equals(string(body, "errorCode"))) {
                message = text("Сначала включите категорию или архивируйте другой активный товар с тем же registry ID.",
                        "Enable the category first or archive the other active product with the same registry ID.");
            }
            // A catalog failure only reaches a loading screen that accepts its requestId. Any
            // other failure goes to the open status screen, or to chat if no such screen is open.
            if ("catalog".equals(action) && minecraft.screen instanceof StoreLoadingScreen loadingScreen
                    && loadingScreen.accepts(string(body, "requestId"))) {
                loadingScreen.failed(message);
            } else if ("discover".equals(action) && minecraft.screen instanceof CatalogScreen catalogScreen) {
                catalogScreen.discoveryFailed(body, message);
            } else if (minecraft.screen instanceof StoreStatusScreen statusScreen) {
                statusScreen.setStatus(message, true);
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
                lastCatalog = body;
                CatalogScreen screen = new CatalogScreen(body);
                track("catalog_view", null, withExperiment(analyticsMetrics(
                        "resultCount", body.has("products") && body.get("products").isJsonArray()
                                ? body.getAsJsonArray("products").size() : 0),
                        screen.densityExperiment, "catalog"));
                minecraft.setScreen(screen);
            }
            case "admin" -> {
                lastCatalog = body;
                minecraft.setScreen(new AdminScreen(body));
            }
            case "preview" -> {
                lastCatalog = body;
                minecraft.setScreen(new ProductEditorScreen(body, body.getAsJsonObject("preview")));
            }
            case "orders" -> {
                if (minecraft.screen instanceof OrdersScreen ordersScreen) ordersScreen.apply(body);
                else if (minecraft.screen instanceof OrderDetailsScreen detailsScreen) detailsScreen.apply(body);
                else minecraft.setScreen(new OrdersScreen(lastCatalog, body));
            }
            case "discover" -> {
                if (minecraft.screen instanceof CatalogScreen catalogScreen) catalogScreen.applyDiscovery(body);
            }
            case "recommendations" -> {
                if (minecraft.screen instanceof ProductDetailsScreen detailsScreen) detailsScreen.applyRecommendations(body);
            }
            case "operations" -> minecraft.setScreen(new OperationsScreen(body));
            case "checkout" -> {
                String serverID = string(lastCatalog, "serverId");
                trackCheckout("checkout_succeeded", "", checkoutDuration(serverID));
                // computeIfAbsent leaves an empty cart for this server even if none existed
                // before.
                CARTS.computeIfAbsent(serverID, ignored -> new LinkedHashMap<>()).clear();
                CHECKOUT_KEYS.remove(serverID);
                CHECKOUT_UNCERTAIN.remove(serverID);
                if (body.has("order") && body.get("order").isJsonObject()) {
                    long paid = longValue(body.getAsJsonObject("order"), "totalMcoin");
                    // The balance is lowered locally by the order total and never shown below
                    // zero. The orders request that follows refreshes the rest.
                    lastCatalog.addProperty("balanceMcoin",
                            Math.max(0L, longValue(lastCatalog, "balanceMcoin") - paid));
                }
                if (minecraft.screen instanceof StoreStatusScreen statusScreen)
                    statusScreen.setStatus(message, false);
                request("orders", new JsonObject());
            }
            case "publish", "category", "showcase", "experiment", "merchandising", "discovery", "archive", "restore" -> {
                if (minecraft.player != null && !message.isBlank()) {
                    minecraft.player.displayClientMessage(Component.literal("SOLROVIA Store • " + message), false);
                }
                request("admin", new JsonObject());
            }
            case "slo_policy", "resolve" -> {
                if (minecraft.player != null && !message.isBlank()) {
                    minecraft.player.displayClientMessage(Component.literal("SOLROVIA Store • " + message), false);
                }
                request("operations", new JsonObject());
            }
            case "cancel" -> {
                if (minecraft.player != null && !message.isBlank()) {
                    minecraft.player.displayClientMessage(Component.literal("SOLROVIA Store • " + message), false);
                }
                request("orders", new JsonObject());
            }
            default -> {}
        }
    }

    private static boolean available() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.getConnection() == null) return false;
        boolean supported = NetworkRegistry.hasChannel(
                minecraft.getConnection(), StorePayloads.Request.TYPE.id());
        // The notice is shown on every call that finds the channel missing, including each
        // request().
        if (!supported && minecraft.player != null) {
            minecraft.player.displayClientMessage(Component.literal(
                    "SOLROVIA Store • Сервер ещё не обновлён. Клиент совместим; дождитесь техработ."), false);
        }
        return supported;
    }

    /**
     * Returns false without sending when the channel is missing. A null body is sent as "{}".
     */
    private static boolean request(String action, JsonObject body) {
        if (!available()) return false;
        PacketDistributor.sendToServer(new StorePayloads.Request(action, body == null
                ? "{}" : body.toString()));
        return true;
    }

    /**
     * Values are read as key/value pairs. A trailing unpaired value is ignored, and values that
     * are neither Number nor String (including null) are dropped.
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

    private static JsonObject withExperiment(JsonObject metrics, ExperimentAssignment assignment, String surface) {
        JsonObject result = metrics == null ? new JsonObject() : metrics;
        result.addProperty("surface", surface);
        if (assignment != null) {
            result.addProperty("experimentKey", assignment.key);
            result.addProperty("experimentVariant", assignment.variant);
        }
        return result;
    }

    private static ExperimentAssignment experiment(JsonObject data, String kind) {
        // Returns null when consent is off, so no variant is assigned or reported.
        if (!StoreAnalyticsConsent.enabled() || data == null || !data.has("experiments")
                || !data.get("experiments").isJsonArray()) return null;
        String serverID = string(data, "serverId");
        for (JsonElement element : data.getAsJsonArray("experiments")) {
            if (!element.isJsonObject()) continue;
            JsonObject value = element.getAsJsonObject();
            if (!kind.equals(string(value, "kind"))) continue;
            String key = string(value, "key");
            // Traffic is clamped to 1..100 and treatment to 1..99, so an enrolled session can land
            // in either arm and no experiment is fully off. Only the first experiment matching the
            // kind is ever used.
            int traffic = Math.max(1, Math.min(100, intValue(value, "trafficPercent")));
            int treatment = Math.max(1, Math.min(99, intValue(value, "treatmentPercent")));
            // Enrolment uses a bucket below trafficPercent. For example, traffic 20 enrols buckets
            // 0..19, which is 20% of sessions. The "|traffic" and "|variant" suffixes give two
            // independent buckets from the same session, server and key.
            if (stableBucket(analyticsSessionID + "|" + serverID + "|" + key + "|traffic") >= traffic) continue;
            String variant = stableBucket(analyticsSessionID + "|" + serverID + "|" + key + "|variant") < treatment
                    ? "treatment" : "control";
            return new ExperimentAssignment(key, kind, variant);
        }
        return null;
    }

    // 32-bit FNV-1a hash of the value, reduced to a bucket in 0..99.
    private static int stableBucket(String value) {
        long hash = 0x811c9dc5L;
        for (byte current : value.getBytes(StandardCharsets.UTF_8)) {
            // The mask stops negative bytes (UTF-8 bytes at or above 0x80) from sign-extending
            // into the hash.
            hash ^= current & 0xffL;
            // Masking back to 32 bits keeps the next product below 2^57, so the long
            // multiplication never overflows.
            hash = (hash * 0x01000193L) & 0xffffffffL;
        }
        return (int) (hash % 100);
    }

    private static void trackExposure(ExperimentAssignment assignment, String surface) {
        if (assignment == null) return;
        String exposure = analyticsSessionID + "|" + string(lastCatalog, "serverId")
                + "|" + assignment.key + "|" + assignment.variant;
        // Exposure is reported once per session, server, key and variant. logout() clears this set
        // and replaces the session ID.
        if (!TRACKED_EXPOSURES.add(exposure)) return;
        track("experiment_exposure", null, withExperiment(new JsonObject(), assignment, surface));
    }

    private static void track(String name, Product product, JsonObject metrics) {
        // Nothing is built or sent without consent. Only the listed metric keys are copied into
        // the event.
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
        String serverID = string(lastCatalog, "serverId");
        Map<String, Integer> cart = CARTS.getOrDefault(serverID, Map.of());
        List<Product> products = products(lastCatalog);
        long total = 0;
        int quantity = 0;
        // Totals count only cart entries whose product is in the current catalog. cartLines still
        // counts every entry in the cart.
        for (Product product : products) {
            int count = cart.getOrDefault(product.id, 0);
            quantity += count;
            total += product.price * count;
        }
        // The failure code goes to analytics only as lowercase [a-z0-9_.-], with other characters
        // replaced by "_", and is cut to 80 characters.
        String safeFailure = failureCode == null ? ""
                : failureCode.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_");
        if (safeFailure.length() > 80) safeFailure = safeFailure.substring(0, 80);
        JsonObject metrics = analyticsMetrics("cartLines", cart.size(), "quantity", quantity, "amountMcoin", total,
                "failureCode", safeFailure);
        // A duration of 0 means no recorded start, so the field is omitted. Values are capped at
        // 600000 ms.
        if (durationMS > 0) metrics.addProperty("durationMs", Math.min(600_000L, durationMS));
        track(name, null, withExperiment(metrics, experiment(lastCatalog, "checkout_assurance"), "checkout"));
    }

    private static long checkoutDuration(String serverID) {
        // The start time is removed so a checkout's duration is reported once. The minimum of 1
        // keeps a real start distinct from the 0 meaning "none".
        Long startedAt = CHECKOUT_STARTED_AT.remove(serverID);
        return startedAt == null ? 0 : Math.max(1, System.currentTimeMillis() - startedAt);
    }

    private abstract static class StoreStatusScreen extends Screen {
        protected Component status = Component.empty();
        protected int statusColor = 0xFF9C9B99;
        private final Screen parent;

        protected StoreStatusScreen(Component title) {
            this(title, null);
        }

        protected StoreStatusScreen(Component title, Screen parent) {
            super(title);
            this.parent = parent;
        }

        void setStatus(String value, boolean error) {
            status = Component.literal(value == null ? "" : value);
            statusColor = error ? 0xFFFF6B57 : 0xFF9EF234;
        }

        void refreshWidgets() {
            rebuildWidgets();
        }

        @Override
        public boolean isPauseScreen() {
            return false;
        }

        @Override
        public void onClose() {
            minecraft.setScreen(parent);
        }

        @Override
        public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            graphics.fill(0, 0, width, height, 0xB6000000);
        }

        protected void chrome(GuiGraphics graphics, String eyebrow, String title) {
            graphics.fill(0, 0, width, height, 0xB6000000);
            graphics.fill(8, 8, width - 8, height - 8, 0xF70D0E10);
            graphics.fill(8, 8, 11, height - 8, ORANGE);
            // Text width has a floor of 40 so very narrow windows still get a positive trim width.
            graphics.drawString(font, StoreClient.trim(font, eyebrow, Math.max(40, width - 48)), 24, 20, ORANGE, false);
            graphics.drawString(font, StoreClient.trim(font, title, Math.max(40, width - 48)), 24, 36, 0xFFF4F2EF, false);
            if (!status.getString().isBlank()) {
                graphics.drawString(font, StoreClient.trim(font, status.getString(), Math.max(40, width - 48)), 24,
                        height - 22, statusColor, false);
            }
        }
    }

}
