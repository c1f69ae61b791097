package ru.solrovia.connector.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "solrovia_connector", value = Dist.CLIENT)
public final class StoreClient {
    /**
     * Pending checkouts, keyed by server ID. While this server has an entry, the cart's checkout
     * button stays disabled. The map is static, so it outlives the screens that are rebuilt or
     * replaced.
     */
    private static final Map<String, Long> CHECKOUT_STARTED_AT = new LinkedHashMap<>();

    private record Product(String id, String revisionId, String kind, String itemId, String title, String description, String mod, String sourceModId, String categorySlug, long price, int maxQuantity, long popularityScore, long weight, String badge, int standardStackSize, String rarity, String registryId) {

    }

    private static final class ProductButton extends AbstractButton {
        private final Product product;
        private final boolean ownedPermanent;
        private final Runnable action;

        private ProductButton(int x, int y, int width, int height, Product product, boolean ownedPermanent, Runnable action) {
            super(x, y, width, height, Component.literal(product.title));
            this.product = product;
            this.ownedPermanent = ownedPermanent;
            this.action = action;
            // The ownership note comes first, and the description is appended after a single
            // space.
            String tooltip = ownedPermanent ? text("Уже принадлежит постоянно.", "Already owned permanently.") : "";
            if (!product.description.isBlank()) {
                // Counts and cuts by code points so a surrogate pair is never split. For example,
                // a 300-code-point description shows its first 240 code points plus "…".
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
            int color = isHoveredOrFocused() ? 0xFF24262A : 0xFF18191C;
            graphics.fill(getX(), getY(), getX() + width, getY() + height, color);
            // This is a 2-px accent strip on the left edge, which turns orange while the button is
            // hovered or focused.
            graphics.fill(getX(), getY(), getX() + 2, getY() + height, isHoveredOrFocused() ? 0xFFFF5A00 : 0xFF343539);
            Item item = item(product.itemId);
            if (item != Items.AIR) {
                graphics.renderItem(new ItemStack(item), getX() + 8, getY() + 9);
            } else {
                // If the item ID resolves to air, the icon is replaced by the first letter of the
                // kind, or "•" when the kind is blank.
                graphics.drawString(Minecraft.getInstance().font, product.kind.isBlank() ? "•" : product.kind.substring(0, 1).toUpperCase(Locale.ROOT), getX() + 13, getY() + 14, 0xFFFF5A00, false);
            }
            Font font = Minecraft.getInstance().font;
            // 42 is the 34-px text offset plus an 8-px right margin.
            String title = trim(font, product.title, width - 42);
            graphics.drawString(font, title, getX() + 34, getY() + 8, 0xFFF4F2EF, false);
            graphics.drawString(font, trim(font, product.mod, width - 42), getX() + 34, getY() + 21, 0xFF686866, false);
            if (!product.badge.isBlank()) {
                graphics.drawString(font, trim(font, product.badge.toUpperCase(Locale.ROOT), width - 42), getX() + 34, getY() + 34, 0xFFFF5A00, false);
            }
            graphics.drawString(font, ownedPermanent ? text("ПОСТОЯННО", "PERMANENT") : formatMcoin(product.price) + " M", getX() + 8, getY() + 48, ownedPermanent ? 0xFF9EF234 : 0xFFFF5A00, false);
            graphics.drawString(font, "→", getX() + width - 18, getY() + 48, 0xFFF4F2EF, false);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            defaultButtonNarrationText(output);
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

    private static final class CartScreen extends StoreStatusScreen {
        private final CatalogScreen catalog;
        private final List<Product> lines;
        private int page;
        private int pageCount = 1;

        private CartScreen(CatalogScreen catalog) {
            super(Component.literal(text("SOLROVIA Store — Корзина", "SOLROVIA Store — Cart")), catalog);
            this.catalog = catalog;
            // The cart rows keep the iteration order of knownProducts. They are copied into an
            // ArrayList because Stream.toList() is unmodifiable, and change() calls removeIf on
            // it.
            this.lines = new ArrayList<>(catalog.knownProducts.values().stream().filter(product -> catalog.cart.containsKey(product.id)).toList());
            long total = 0;
            int quantity = 0;
            for (Product product : lines) {
                int count = catalog.cart.getOrDefault(product.id, 0);
                quantity += count;
                total += product.price * count;
            }
            track("cart_open", null, withExperiment(analyticsMetrics("cartLines", lines.size(), "quantity", quantity, "amountMcoin", total), catalog.checkoutExperiment, "cart"));
        }

        @Override
        protected void init() {
            int gap = 8;
            // The two action buttons share the width left after 24-px side margins and the gap,
            // each at least 80 px. For width 400: (400 - 48 - 8) / 2 = 172 for each.
            int actionWidth = Math.max(80, (width - 48 - gap) / 2);
            addRenderableWidget(new StoreButton(24, 54, actionWidth, 20, Component.literal(text("К КАТАЛОГУ", "CATALOG")), false, () -> minecraft.setScreen(catalog)));
            StoreButton checkoutButton = new StoreButton(24 + actionWidth + gap, 54, Math.max(80, width - 48 - gap - actionWidth), 20, Component.literal(text("ОПЛАТИТЬ", "CHECKOUT")), true, () -> {
                // This check still runs, because rebuildWidgets can leave the button in place
                // after the cart changes.
                if (catalog.cart.isEmpty()) {
                    setStatus(text("Корзина пуста.", "The cart is empty."), true);
                } else {
                    catalog.checkout(this);
                }
            });
            // Checkout is blocked for an empty cart, while a checkout for this server is pending,
            // or when the cart holds an already-owned permanent privilege.
            checkoutButton.active = !catalog.cart.isEmpty() && !CHECKOUT_STARTED_AT.containsKey(catalog.serverID) && !catalog.cartHasOwnedPrivilege();
            addRenderableWidget(checkoutButton);
            // Rows are 42 px apart, and 120 px is kept for the header and footer. For height 300:
            // (300 - 120) / 42 = 4 rows per page.
            int visible = Math.max(1, (height - 120) / 42);
            // This is ceiling division, and there is always at least one page, even with no lines.
            pageCount = Math.max(1, (lines.size() + visible - 1) / visible);
            // Clamps the page after a resize or after lines are removed.
            page = Math.max(0, Math.min(page, pageCount - 1));
            int from = Math.min(lines.size(), page * visible);
            int to = Math.min(lines.size(), from + visible);
            int y = 84;
            for (Product product : lines.subList(from, to)) {
                if (y + 36 > height - 32) {
                    break;
                }
                int quantity = catalog.cart.getOrDefault(product.id, 0);
                // The hint captures the quantity at build time. It stays current only because
                // every change rebuilds the widgets.
                addRenderableWidget(new StoreButton(width - 116, y + 7, 24, 20, Component.literal("−"), false, () -> change(product, -1)).hint(text("Уменьшить количество: ", "Decrease quantity: ") + product.title + ". " + quantity));
                StoreButton increase = new StoreButton(width - 58, y + 7, 24, 20, Component.literal("+"), false, () -> change(product, 1)).hint(text("Увеличить количество: ", "Increase quantity: ") + product.title + ". " + quantity);
                // Only increase is disabled for permanently owned products, so such a line can
                // still be reduced or removed.
                increase.active = !catalog.ownsPermanent(product);
                if (catalog.ownsPermanent(product)) {
                    increase.setTooltip(Tooltip.create(Component.literal(catalog.ownedPrivilegeMessage())));
                }
                addRenderableWidget(increase);
                y += 42;
            }
        }

        private void change(Product product, int delta) {
            // This repeats the button's guard, since the state may change between init and the
            // press.
            if (delta > 0 && catalog.ownsPermanent(product)) {
                setStatus(catalog.ownedPrivilegeMessage(), true);
                return;
            }
            // A false result means the cart is locked, and the quantity is left as it was.
            if (!catalog.setQuantity(product, catalog.cart.getOrDefault(product.id, 0) + delta)) {
                setStatus(catalog.cartLockedMessage(), true);
                return;
            }
            // Drops rows whose product is no longer in the cart, then re-runs init so paging is
            // clamped and hints are refreshed.
            lines.removeIf(candidate -> !catalog.cart.containsKey(candidate.id));
            rebuildWidgets();
        }

        @Override
        public void tick() {
            catalog.releaseTimedOutCheckout(this);
        }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
            // Scrolling down (negative scrollY) moves to the next page.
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
            // This must use the same formula as init, or the drawn rows and their +/− buttons
            // drift apart.
            int visible = Math.max(1, (height - 120) / 42);
            int from = Math.min(lines.size(), page * visible);
            int to = Math.min(lines.size(), from + visible);
            int y = 84;
            long total = 0;
            if (lines.isEmpty()) {
                graphics.drawString(font, text("Корзина пуста.", "The cart is empty."), 24, y, 0xFF9C9B99, false);
            }
            // The total covers every line in the cart, not only the visible page.
            for (Product product : lines) {
                total += product.price * catalog.cart.getOrDefault(product.id, 0);
            }
            for (Product product : lines.subList(from, to)) {
                if (y + 36 > height - 32) {
                    break;
                }
                int quantity = catalog.cart.getOrDefault(product.id, 0);
                graphics.fill(24, y, width - 24, y + 34, 0xFF18191C);
                Item icon = item(product.itemId);
                if (icon != Items.AIR) {
                    graphics.renderItem(new ItemStack(icon), 32, y + 9);
                }
                graphics.drawString(font, trim(font, product.title, Math.max(80, width - 230)), 56, y + 7, 0xFFF4F2EF, false);
                graphics.drawString(font, catalog.ownsPermanent(product) ? text("УЖЕ ПРИНАДЛЕЖИТ ПОСТОЯННО", "ALREADY OWNED PERMANENTLY") : formatMcoin(product.price) + " M × " + quantity, 56, y + 20, catalog.ownsPermanent(product) ? 0xFF9EF234 : 0xFFFF5A00, false);
                graphics.drawCenteredString(font, Integer.toString(quantity), width - 75, y + 13, 0xFFF4F2EF);
                y += 42;
            }
            String totalText = text("ИТОГО · ", "TOTAL · ") + formatMcoin(total) + " MCOIN";
            graphics.drawString(font, totalText, width - 24 - font.width(totalText), 36, 0xFFFF5A00, false);
            // The footer shows only one message. The owned-privilege warning wins, then the page
            // indicator, then the note for the "treatment" experiment variant.
            if (catalog.cartHasOwnedPrivilege()) {
                graphics.drawString(font, trim(font, catalog.ownedPrivilegeMessage(), Math.max(80, width - 48)), 24, height - 34, 0xFFFF6B57, false);
            } else if (pageCount > 1) {
                graphics.drawString(font, text("СТРАНИЦА ", "PAGE ") + (page + 1) + "/" + pageCount + " · SCROLL", 24, height - 34, 0xFF686866, false);
            } else if (catalog.checkoutExperiment != null && "treatment".equals(catalog.checkoutExperiment.variant)) {
                graphics.drawString(font, trim(font, text("ОДНО ПОДТВЕРЖДЕНИЕ · ОДНО СПИСАНИЕ · ВОЗВРАТ ДО НАЧАЛА ВЫДАЧИ", "ONE CONFIRMATION · ONE CHARGE · REFUND BEFORE DELIVERY STARTS"), Math.max(80, width - 48)), 24, height - 34, 0xFF686866, false);
            }
            super.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    private static final class OrdersScreen extends StoreStatusScreen {
        private final JsonObject catalog;
        private JsonArray orders;
        private int page;
        private int pageCount = 1;
        private int refreshTicks;

        private OrdersScreen(JsonObject catalog, JsonObject data) {
            // Going back leads to a new CatalogScreen built from the same catalog JSON.
            super(Component.literal(text("SOLROVIA Store — Заказы", "SOLROVIA Store — Orders")), new CatalogScreen(catalog));
            this.catalog = catalog;
            this.orders = orderArray(data);
        }

        private void apply(JsonObject data) {
            JsonArray next = orderArray(data);
            refreshTicks = 0;
            // Gson compares arrays element by element. When the data is unchanged, skipping the
            // rebuild keeps the page and focus, and the refresh countdown restarts either way.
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
                // Cancelable rows are narrowed by 96 px so the 84-px cancel button fits at width -
                // 112.
                int rowWidth = cancelable ? Math.max(80, width - 144) : Math.max(80, width - 48);
                addRenderableWidget(new OrderButton(24, y, rowWidth, 34, order, () -> minecraft.setScreen(new OrderDetailsScreen(this, order))));
                // The cancel button is added only if it clears the footer area.
                if (cancelable && y + 38 < height - 30) {
                    String orderID = string(order, "id");
                    addRenderableWidget(new StoreButton(width - 112, y + 8, 84, 18, Component.literal(text("ОТМЕНИТЬ", "CANCEL")), false, () -> {
                        JsonObject body = new JsonObject();
                        body.addProperty("orderId", orderID);
                        request("cancel", body);
                    }).hint(text("Отменить заказ и вернуть MCoins: ", "Cancel order and refund MCoins: ") + "#" + orderID.substring(0, Math.min(8, orderID.length()))));
                }
                y += 42;
                // Stops before a row would start in the bottom 40 px. render() applies the same
                // rule, so the rows match.
                if (y > height - 40) {
                    break;
                }
            }
        }

        @Override
        public void tick() {
            // At 20 client ticks per second, this requests the orders about every 10 seconds while
            // the screen is open.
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
                graphics.drawString(font, text("Заказов пока нет.", "No orders yet."), 24, y, 0xFF9C9B99, false);
            }
            for (int index = from; index < to; index++) {
                JsonObject order = orders.get(index).getAsJsonObject();
                graphics.fill(24, y, width - 24, y + 34, 0xFF18191C);
                String id = string(order, "id");
                // IDs longer than 8 characters are shortened to 8 and upper-cased; shorter IDs are
                // shown whole.
                graphics.drawString(font, "#" + id.substring(0, Math.min(8, id.length())).toUpperCase(Locale.ROOT), 34, y + 7, 0xFFF4F2EF, false);
                graphics.drawString(font, statusLabel(string(order, "status")), 34, y + 19, 0xFFFF5A00, false);
                String total = formatMcoin(longValue(order, "totalMcoin")) + " MCOIN";
                // The total is right-aligned 126 px from the edge, which leaves room for the
                // cancel button.
                graphics.drawString(font, total, width - 126 - font.width(total), y + 12, 0xFF9C9B99, false);
                y += 42;
                if (y > height - 40) {
                    break;
                }
            }
            if (pageCount > 1) {
                graphics.drawString(font, text("СТРАНИЦА ", "PAGE ") + (page + 1) + "/" + pageCount + " · SCROLL", 24, height - 34, 0xFF686866, false);
            } else if (!orders.isEmpty()) {
                graphics.drawString(font, text("СТАТУС ОБНОВЛЯЕТСЯ АВТОМАТИЧЕСКИ", "STATUS UPDATES AUTOMATICALLY"), 24, height - 34, 0xFF686866, false);
            }
            super.render(graphics, mouseX, mouseY, partialTick);
        }
    }

}
