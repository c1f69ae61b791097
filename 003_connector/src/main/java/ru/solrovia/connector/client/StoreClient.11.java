package ru.solrovia.connector.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * Subscribes on the client dist only, so nothing in this class is loaded on a dedicated server.
 */
@EventBusSubscriber(modid = "solrovia_connector", value = Dist.CLIENT)
public final class StoreClient {

    /**
     * Read-only dashboard built from one response body. Every section falls back to an empty
     * object or array, so later code never null-checks.
     */
    private static final class OperationsScreen extends StoreStatusScreen {
        private final JsonObject operations;
        private final JsonObject summary;
        private final JsonObject serviceLevel;
        private final JsonArray issues;
        private final JsonArray attempts;
        private final JsonArray audit;
        private int issueIndex;

        /**
         * The body must wrap everything under "operations". A missing key or a key of the wrong
         * JSON type yields an empty section, not an exception.
         */
        private OperationsScreen(JsonObject body) {
            super(Component.literal(text("SOLROVIA Store — Операции", "SOLROVIA Store — Operations")));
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
                addRenderableWidget(new StoreButton(width - 270, 32, 60, 18, Component.literal("SLO"),
                        "healthy".equals(string(serviceLevel, "status")),
                        () -> minecraft.setScreen(new SLOPolicyScreen(operations))));
            }
            addRenderableWidget(new StoreButton(width - 204, 32, 82, 18,
                    Component.literal(text("ОБНОВИТЬ", "REFRESH")), false,
                    () -> request("operations", new JsonObject())));
            addRenderableWidget(new StoreButton(width - 116, 32, 92, 18,
                    Component.literal(text("К КАТАЛОГУ", "CATALOG")), false,
                    () -> request("admin", new JsonObject())));
            if (!issues.isEmpty()) {
                // The issue is captured when widgets are built. The cycle button calls
                // rebuildWidgets, which runs init again, so the resolve buttons always target the
                // issue on screen. floorMod keeps the index inside the list.
                JsonObject issue = issues.get(Math.floorMod(issueIndex, issues.size())).getAsJsonObject();
                addRenderableWidget(new StoreButton(24, height - 28, 150, 20,
                        Component.literal(text("СЛЕДУЮЩАЯ ПРОБЛЕМА", "NEXT ISSUE")), false, () -> {
                            // Wraps back to the first issue after the last one.
                            issueIndex = (issueIndex + 1) % issues.size();
                            rebuildWidgets();
                        }));
                // Delivered and refund actions are offered only for issues waiting on manual
                // review.
                if ("manual_review".equals(string(issue, "status"))) {
                    // The local width shadows the screen field, so the screen is read through
                    // this.width. The result is clamped to 90..150: a 400 px screen gives
                    // (400-214)/2 = 93, and a 600 px screen gives 193, clamped to 150.
                    int width = Math.max(90, Math.min(150, (this.width - 214) / 2));
                    addRenderableWidget(new StoreButton(182, height - 28, width, 20,
                            Component.literal(text("ВЫДАНО", "DELIVERED")), true,
                            () -> resolve(issue, "delivered")));
                    // Starts 8 px after the first button, which spans 182..182+width.
                    addRenderableWidget(new StoreButton(190 + width, height - 28, width, 20,
                            Component.literal(text("ВОЗВРАТ", "REFUND")), false,
                            () -> resolve(issue, "refund")));
                }
            }
        }

        /**
         * Sends only the order id and the chosen resolution. The status line changes right away,
         * before any reply.
         */
        private void resolve(JsonObject issue, String resolution) {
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
                    ready ? -6360524 : -38057, false);
            if (serviceLevel.size() > 0) {
                String sloStatus = string(serviceLevel, "status").toUpperCase(java.util.Locale.ROOT);
                JsonArray alerts = serviceLevel.has("alerts") && serviceLevel.get("alerts").isJsonArray()
                        ? serviceLevel.getAsJsonArray("alerts") : new JsonArray();
                // Status is compared in upper case. Any value other than the three known ones gets
                // the fourth color.
                int color = "CRITICAL".equals(sloStatus) ? -38057
                        : "DEGRADED".equals(sloStatus) ? -42496
                        : "HEALTHY".equals(sloStatus) ? -6360524 : -9934746;
                graphics.drawString(font, "SLO " + sloStatus + " · " + alerts.size(),
                        Math.max(190, width - 160), 58, color, false);
            }
            // BACKLOG adds manualReview to the other three counters, so manual-review orders
            // appear both here and in their own cell.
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
            // Three columns from 520 px up. Example: 520 px gives (520-48-16)/3 = 152 px cells,
            // and 400 px gives (400-48-8)/2 = 172 px cells.
            int columns = width >= 520 ? 3 : 2;
            int cell = Math.max(120, (width - 48 - 8 * (columns - 1)) / columns);
            for (int i = 0; i < metrics.length; i++) {
                int x = 24 + i % columns * (cell + 8);
                int y = 76 + i / columns * 24;
                graphics.fill(x, y, x + cell, y + 20, -15197924);
                graphics.drawString(font, trim(font, metrics[i], cell - 10), x + 5, y + 6, -724241, false);
            }
            // Ceiling division of metric rows. With 6 metrics, 3 columns give 2 rows (issueTop
            // 132) and 2 columns give 3 rows (issueTop 164).
            int issueTop = 76 + ((metrics.length + columns - 1) / columns) * 24 + 8;
            graphics.drawString(font, text("ПРОБЛЕМНЫЕ ЗАКАЗЫ", "DELIVERY ISSUES") + " · "
                    + issues.size(), 24, issueTop, -42496, false);
            if (issues.isEmpty()) {
                graphics.drawString(font, text("Очередь чистая.", "The queue is clean."), 24,
                        issueTop + 18, -6513767, false);
            } else {
                JsonObject issue = issues.get(Math.floorMod(issueIndex, issues.size())).getAsJsonObject();
                graphics.fill(24, issueTop + 14, width - 24, issueTop + 68, -15197924);
                graphics.drawString(font, string(issue, "status").toUpperCase(java.util.Locale.ROOT)
                        + " · @" + string(issue, "username"), 32, issueTop + 22, -724241, false);
                graphics.drawString(font, "#" + string(issue, "orderId") + " · "
                        + formatMcoin(longValue(issue, "totalMcoin")) + " M", 32, issueTop + 36, -6513767, false);
                graphics.drawString(font, trim(font, string(issue, "lastError"), width - 72), 32,
                        issueTop + 50, -38057, false);
            }
            int attemptTop = issueTop + 78;
            graphics.drawString(font, text("ПОСЛЕДНИЕ ПОПЫТКИ", "RECENT ATTEMPTS") + " · " + attempts.size(),
                    24, attemptTop, -9934746, false);
            // At most four attempts are drawn, but the header shows the full count.
            int shown = Math.min(4, attempts.size());
            for (int i = 0; i < shown; i++) {
                JsonObject attempt = attempts.get(i).getAsJsonObject();
                String value = string(attempt, "outcome");
                // An attempt with no outcome yet shows its state instead.
                if (value.isBlank()) value = string(attempt, "state");
                graphics.drawString(font, trim(font, value.toUpperCase(java.util.Locale.ROOT) + " · "
                        + string(attempt, "worker"), width - 56), 32, attemptTop + 16 + i * 13, -724241, false);
            }
            // Audit moves down with the number of attempt rows actually drawn.
            int auditTop = attemptTop + 24 + shown * 13;
            // The audit block is skipped when it would start within 48 px of the bottom, where the
            // issue buttons sit.
            if (auditTop < height - 48) {
                graphics.drawString(font, text("АУДИТ", "AUDIT") + " · " + audit.size(), 24, auditTop,
                        -9934746, false);
                int auditRows = Math.min(3, audit.size());
                for (int i = 0; i < auditRows; i++) {
                    JsonObject event = audit.get(i).getAsJsonObject();
                    graphics.drawString(font, trim(font, string(event, "action") + " · "
                            + string(event, "subjectId"), width - 56), 32, auditTop + 16 + i * 13,
                            -6513767, false);
                }
            }
            super.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    /**
     * Editor for SLO thresholds. Values are checked locally before a slo_policy request is sent.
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
            // A deep copy is kept, so back() rebuilds the dashboard from the snapshot taken when
            // this screen opened.
            this.operations = operations.deepCopy();
            serviceLevel = operations.has("serviceLevel") && operations.get("serviceLevel").isJsonObject()
                    ? operations.getAsJsonObject("serviceLevel") : new JsonObject();
            policy = serviceLevel.has("policy") && serviceLevel.get("policy").isJsonObject()
                    ? serviceLevel.getAsJsonObject("policy").deepCopy() : new JsonObject();
        }

        @Override
        protected void init() {
            int gap = 12;
            // Two columns of fields, each at least 110 px wide. render repeats this math so labels
            // line up with the fields.
            int field = Math.max(110, (width - 48 - gap) / 2);
            int right = 24 + field + gap;
            // Max lengths limit typing only. Range checks happen in save().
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

        /**
         * Any field that fails to parse, or falls out of range, aborts before any request is
         * built. Partial policies are never sent.
         */
        private void save() {
            try {
                double availabilityValue = Double.parseDouble(availability.getValue().trim());
                int searchValue = Integer.parseInt(search.getValue().trim());
                int checkoutValue = Integer.parseInt(checkout.getValue().trim());
                int fulfillmentValue = Integer.parseInt(fulfillment.getValue().trim());
                int staleValue = Integer.parseInt(staleProcessing.getValue().trim());
                int manualValue = Integer.parseInt(manualReview.getValue().trim());
                int expiredValue = Integer.parseInt(expiredLeases.getValue().trim());
                // Allowed ranges: availability 90..100 %, search 50..10000 ms, checkout 100..15000
                // ms, fulfillment 100..30000 ms, stale processing 60..3600 s, manual review and
                // expired leases 0..1000.
                if (availabilityValue < 90D || availabilityValue > 100D
                        || searchValue < 50 || searchValue > 10_000
                        || checkoutValue < 100 || checkoutValue > 15_000
                        || fulfillmentValue < 100 || fulfillmentValue > 30_000
                        || staleValue < 60 || staleValue > 3_600
                        || manualValue < 0 || manualValue > 1_000
                        || expiredValue < 0 || expiredValue > 1_000) {
                    // Range failures reuse NumberFormatException, so parse errors and range errors
                    // share one message.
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
            JsonObject body = new JsonObject();
            // Wrapped under "operations" because the OperationsScreen constructor reads that key.
            // No request is made, so the data shown is the snapshot, not fresh data.
            body.add("operations", operations.deepCopy());
            minecraft.setScreen(new OperationsScreen(body));
        }

        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            chrome(graphics, "SOLROVIA / STORE / OP 4", text("ПОРОГИ НАДЁЖНОСТИ", "RELIABILITY OBJECTIVES"));
            int gap = 12;
            // Must match the layout in init, or labels drift away from their fields.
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
            for (int i = 0; i < leftLabels.length; i++) {
                // Each label sits 10 px above its field: fields start at 76 and labels at 66, with
                // the same 34 px step.
                graphics.drawString(font, leftLabels[i], 24, 66 + i * 34, -9934746, false);
            }
            for (int i = 0; i < rightLabels.length; i++) {
                graphics.drawString(font, rightLabels[i], right, 66 + i * 34, -9934746, false);
            }
            JsonArray alerts = serviceLevel.has("alerts") && serviceLevel.get("alerts").isJsonArray()
                    ? serviceLevel.getAsJsonArray("alerts") : new JsonArray();
            graphics.drawString(font, text("СИГНАЛЫ", "ALERTS") + " · " + alerts.size()
                    + "   " + string(serviceLevel, "status").toUpperCase(java.util.Locale.ROOT),
                    right, 178, -42496, false);
            graphics.drawString(font, text("Без игроков, IP, устройств, товаров, корзин и поисковых фраз.",
                    "No players, IPs, devices, products, carts, or search text."), 24, height - 42,
                    -9934746, false);
            super.render(graphics, mouseX, mouseY, partialTick);
        }
    }
}
