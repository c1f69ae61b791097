package ru.solrovia.connector.client;

import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;
import ru.solrovia.connector.client.StoreProductDrafts.BundleLine;

@EventBusSubscriber(modid = "solrovia_connector", value = Dist.CLIENT)
public final class StoreClient {

    private static final class BundleEditorScreen extends StoreStatusScreen {
        private final JsonObject catalog;
        private final JsonObject product;
        private final List<BundleLine> lines;
        private int page;
        private int pageCount = 1;

        private BundleEditorScreen(JsonObject catalog, JsonObject product) {
            super(Component.literal(text(
                    "SOLROVIA Store — Набор",
                    "SOLROVIA Store — Bundle")), new ProductEditorScreen(catalog, product));
            this.catalog = catalog;
            this.product = product;
            // Edits go to this copy. The bundle itself is written to product only by save.
            this.lines = new ArrayList<>(StoreProductDrafts.bundle(product));
        }

        @Override
        protected void init() {
            // Rows that fit between the header and the action bar.
            int visible = Math.max(1, (height - 136) / 26);
            // Ceiling division, so a partial last page still counts. Example: 5 lines with 3
            // visible rows gives 2 pages. An empty list still gives 1 page.
            pageCount = Math.max(1, (lines.size() + visible - 1) / visible);
            // Clamps the page after a removal shrinks the list or a resize changes the row count,
            // so the page never points past the end.
            page = Math.max(0, Math.min(page, pageCount - 1));
            addRenderableWidget(new StoreButton(24, 58, Math.min(190, width - 48), 22,
                    Component.literal(text("+ ПРЕДМЕТ ИЗ РУКИ", "+ HELD ITEM")), true, this::addHeld));

            int start = page * visible;
            int end = Math.min(lines.size(), start + visible);
            int y = 88;
            for (int index = start; index < end; index++) {
                // Copy of the loop index for the button lambdas. The loop variable itself is not
                // effectively final.
                int currentIndex = index;
                BundleLine line = lines.get(index);
                int actionWidth = 78;
                // Leaves room for the three 22px action buttons, placed at labelWidth+28, +54 and
                // +80. Example: width 400 gives labelWidth 274.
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
            // Splits the bottom bar into four buttons with 6px gaps. Example: width 400 gives (400
            // − 48 − 18) / 4 = 83.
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
                    // Raises the count of an existing line instead of adding a duplicate line,
                    // capped at 64.
                    lines.set(index, new BundleLine(id, Math.min(64, line.count() + 1)));
                    // Uses the same rows-per-page formula as init so the page that holds the
                    // bumped line is shown. Keep the two in step.
                    page = index / Math.max(1, (height - 136) / 26);
                    setStatus(text(
                            "Количество увеличено; инвентарь не изменён.",
                            "Quantity increased; the inventory was not changed."), false);
                    rebuildWidgets();
                    return;
                }
            }
            // Caps the bundle at 64 distinct lines. Repeats of an existing item only raise its
            // count.
            if (lines.size() >= 64) {
                setStatus(text(
                        "В наборе может быть не более 64 позиций.",
                        "A bundle can contain at most 64 lines."), true);
                return;
            }
            lines.add(new BundleLine(id, 1));
            // Jumps to the last page, where the newly added line sits.
            page = (lines.size() - 1) / Math.max(1, (height - 136) / 26);
            // The first item added becomes the bundle icon when none is set yet. This writes into
            // product at once, before DONE.
            if (string(product, "iconItemId").isBlank()) {
                product.addProperty("iconItemId", id);
            }
            setStatus(text(
                    "Добавлено в виртуальный набор; предмет не изъят.",
                    "Added to the virtual bundle; the item was not removed."), false);
            rebuildWidgets();
        }

        private void adjust(int index, int delta) {
            // The index was captured when the widgets were built, so it is checked against the
            // current list before use.
            if (index < 0 || index >= lines.size()) return;
            BundleLine line = lines.get(index);
            // Keeps the count within 1..64, so "−" never drops a line. Only "×" removes one.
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
            // Writes the icon into product immediately, so it stays even if BACK is used.
            product.addProperty("iconItemId", lines.get(index).itemID());
            setStatus(text(
                    "Иконка набора обновлена.",
                    "The bundle icon was updated."), false);
        }

        private void turn(int delta) {
            int target = page + delta;
            // Targets outside 0..pageCount−1 are ignored, so the arrows and the scroll wheel
            // cannot overrun.
            if (target < 0 || target >= pageCount) return;
            page = target;
            rebuildWidgets();
        }

        private void save() {
            if (lines.isEmpty()) {
                setStatus(text("Добавьте хотя бы один предмет.", "Add at least one item."), true);
                return;
            }
            // Falls back to the first line's item when no icon was chosen.
            if (string(product, "iconItemId").isBlank()) {
                product.addProperty("iconItemId", lines.get(0).itemID());
            }
            StoreProductDrafts.setBundle(product, lines);
            minecraft.setScreen(new ProductEditorScreen(catalog, product));
        }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
            // Scrolling down (negative scrollY) moves to the next page. The event is consumed only
            // when the page actually changes, otherwise it goes to the superclass.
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
                            + lines.size() + "/64", 224, 65, -9934746, false);
            // Must match init's rows-per-page and start offset so each icon lines up with its row
            // button. y 91 sits 3px below the row at 88.
            int visible = Math.max(1, (height - 136) / 26);
            int start = page * visible;
            int end = Math.min(lines.size(), start + visible);
            int y = 91;
            for (int index = start; index < end; index++) {
                BundleLine line = lines.get(index);
                Item item = item(line.itemID());
                // Air is not drawn, so the row shows only its text.
                if (item != Items.AIR) graphics.renderItem(new ItemStack(item), 30, y);
                y += 26;
            }
            if (lines.isEmpty()) {
                graphics.drawString(font, text(
                        "Возьмите предмет в руку и добавьте его. Инвентарь останется без изменений.",
                        "Hold an item and add it. Your inventory remains unchanged."),
                        24, 96, -6513767, false);
            }
            if (pageCount > 1) {
                graphics.drawString(font, text("СТРАНИЦА ", "PAGE ") + (page + 1) + "/" + pageCount,
                        24, height - 42, -9934746, false);
            }
            super.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    private static final class PrivilegeEditorScreen extends StoreStatusScreen {
        private final JsonObject catalog;
        private final JsonObject product;
        private final StoreProductDrafts.PrivilegeDraft initial;
        private EditBox group;
        private EditBox amount;
        /**
         * These copies survive rebuildWidgets, which creates new EditBoxes. The responders keep
         * them current, so typed text is not lost when the unit changes.
         */
        private String groupValue;
        private String amountValue;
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
            // The field width stays within 160..420 whatever the screen width.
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
            // At most four characters, so the largest typed value is 9999. Range checks are left
            // to setPrivilege.
            amount.setMaxLength(4);
            amount.setValue(amountValue);
            amount.setResponder(value -> amountValue = value);
            addRenderableWidget(group);
            addRenderableWidget(amount);
            // Sits right of the 150px duration field, at 24 + 150 + 8.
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
            unit = switch (unit) {
                case 'm' -> 'h';
                case 'h' -> 'd';
                case 'd' -> 'w';
                default -> 'm';
            };
            // Rebuilds so the unit button shows the new label.
            rebuildWidgets();
        }

        private void save() {
            int parsedAmount;
            try {
                // Surrounding spaces are tolerated. Any other non-integer text keeps the screen
                // open with an error.
                parsedAmount = Integer.parseInt(amount.getValue().trim());
            } catch (NumberFormatException exception) {
                setStatus(text(
                        "Срок должен быть целым числом.",
                        "Duration must be a whole number."),
                        true);
                return;
            }
            // A false result leaves the screen open with the status message, and product is not
            // navigated away from.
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
            graphics.drawString(font, text("ГРУППА", "GROUP"), 24, 60, -9934746, false);
            graphics.drawString(font, text("СРОК И ЕДИНИЦА", "DURATION AND UNIT"), 24, 98,
                    -9934746, false);
            graphics.drawString(font, trim(font, text(
                    "Повторная покупка продлевает срок. Постоянное членство блокирует оплату.",
                    "Another purchase extends the term. Permanent membership blocks checkout."),
                    width - 48), 24, 146, -6513767, false);
            graphics.drawString(font, text(
                    "Группа и срок остаются только на сервере.",
                    "The group and duration remain server-only."), 24, 164, -9934746, false);
            super.render(graphics, mouseX, mouseY, partialTick);
        }
    }
}
