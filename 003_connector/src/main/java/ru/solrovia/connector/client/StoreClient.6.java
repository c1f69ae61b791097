package ru.solrovia.connector.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.Locale;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "solrovia_connector", value = Dist.CLIENT)
public final class StoreClient
{
    private static final class OrderDetailsScreen extends StoreStatusScreen
    {
        private final OrdersScreen ordersScreen;
        private final String orderID;
        private JsonObject order;
        private int page;
        private int pageCount = 1;
        private int refreshTicks;

        private OrderDetailsScreen(OrdersScreen ordersScreen, JsonObject order)
        {
            super(Component.literal(text("SOLROVIA Store — Заказ", "SOLROVIA Store — Order")), ordersScreen);
            this.ordersScreen = ordersScreen;
            // The copy keeps later changes to the list screen's array from changing this order.
            this.order = order.deepCopy();
            this.orderID = string(order, "id");
        }

        // Takes a fresh order list, shares it with the orders screen and picks this order out of it;
        // goes back to the list when the order is gone.
        private void apply(JsonObject data)
        {
            JsonArray snapshot = orderArray(data);
            // Gives the list screen its own copy, so the two screens never share the mutable JSON
            // elements.
            this.ordersScreen.orders = snapshot.deepCopy();
            // Both timers restart, so neither screen refetches right after this answer.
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
            this.refreshTicks = 0;
            if (updated == null)
            {
                minecraft.setScreen(ordersScreen);
                return;
            }
            // An unchanged order skips the rebuild, so the current page and widgets stay as they
            // are.
            if (this.order.equals(updated))
                return;
            this.order = updated;
            rebuildWidgets();
        }

        @Override
        protected void init()
        {
            // With a cancel button, both buttons share width - 56, which covers the two 24 px
            // margins and an 8 px gap. The cancel button starts at 32 + backWidth and ends at
            // width - 24.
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
            // Rows are 36 px tall below a 146 px header and footer. For example, height 300 gives
            // 4 rows, and 9 lines give 3 pages. This must match the calculation in render.
            int visible = Math.max(1, (height - 146) / 36);
            JsonArray lines = orderLines(order);
            this.pageCount = Math.max(1, (lines.size() + visible - 1) / visible);
            // The page is clamped after pageCount is recomputed, because a refreshed order may
            // have fewer lines.
            this.page = Math.max(0, Math.min(this.page, this.pageCount - 1));
        }

        private void cancel()
        {
            JsonObject body = new JsonObject();
            body.addProperty("orderId", orderID);
            setStatus(text("Отменяем заказ и возвращаем MCoins…", "Cancelling the order and refunding MCoins…"), false);
            request("cancel", body);
        }

        @Override
        public void tick()
        {
            refreshTicks++;
            // 200 ticks is about 10 seconds at the standard 20 ticks per second. The order list is
            // polled while this screen is open.
            if (refreshTicks >= 200)
            {
                refreshTicks = 0;
                request("orders", new JsonObject());
            }
        }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY)
        {
            // Negative scrollY means scrolling down, which moves to the next page.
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
            // Locale.ROOT keeps the uppercase ID independent of the player's locale.
            String shortID = orderID.substring(0, Math.min(8, orderID.length())).toUpperCase(Locale.ROOT);
            chrome(graphics, "SOLROVIA / STORE / ORDER", "#" + shortID);
            graphics.drawString(font, statusLabel(string(order, "status")), 24, 86, 0xFFFF5A00, false);
            String total = formatMcoin(longValue(order, "totalMcoin")) + " MCOIN";
            graphics.drawString(font, total, width - 24 - font.width(total), 86, 0xFFF4F2EF, false);
            String channel = "game".equals(string(order, "channel")) ? text("ИГРА", "GAME") : text("САЙТ", "WEB");
            String createdAt = string(order, "createdAt");
            graphics.drawString(font, channel + (createdAt.isBlank() ? "" : " · " + createdAt), 24, 99, 0xFF686866, false);

            JsonArray lines = orderLines(order);
            int visible = Math.max(1, (height - 146) / 36);
            int from = Math.min(lines.size(), page * visible);
            int to = Math.min(lines.size(), from + visible);
            int y = 116;
            if (lines.isEmpty())
                graphics.drawString(font, text("Состав заказа недоступен.", "Order contents are unavailable."), 24, y, 0xFF9C9B99, false);
            for (int index = from; index < to; index++)
            {
                // Elements that are not objects still take a slot on the page, so a page can show
                // fewer rows.
                if (!lines.get(index).isJsonObject())
                    continue;
                JsonObject line = lines.get(index).getAsJsonObject();
                // Quantity is at least 1 and the unit price is at least 0, so a line total is
                // never negative.
                int quantity = Math.max(1, intValue(line, "quantity"));
                long lineTotal = Math.max(0L, longValue(line, "unitPriceMcoin")) * quantity;
                String lineTitle = string(line, english() ? "titleEn" : "titleRu");
                if (lineTitle.isBlank())
                    lineTitle = string(line, "itemId");
                graphics.fill(24, y, width - 24, y + 30, 0xFF18191C);
                graphics.drawString(font, trim(font, lineTitle, Math.max(80, width - 210)), 34, y + 6, 0xFFF4F2EF, false);
                graphics.drawString(font, text("КОЛИЧЕСТВО · ", "QUANTITY · ") + quantity, 34, y + 18, 0xFF686866, false);
                String price = formatMcoin(lineTotal) + " M";
                graphics.drawString(font, price, width - 34 - font.width(price), y + 11, 0xFFFF5A00, false);
                y += 36;
            }
            graphics.drawString(font, pageCount > 1 ? text("СТРАНИЦА ", "PAGE ") + (page + 1) + "/" + pageCount + " · SCROLL" : text("СТАТУС ОБНОВЛЯЕТСЯ АВТОМАТИЧЕСКИ", "STATUS UPDATES AUTOMATICALLY"), 24, height -
                34, 0xFF686866, false);
            super.render(graphics, mouseX, mouseY, partialTick);
        }
    }

}
