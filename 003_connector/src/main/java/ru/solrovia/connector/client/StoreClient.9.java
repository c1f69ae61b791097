package ru.solrovia.connector.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "solrovia_connector", value = Dist.CLIENT)
public final class StoreClient {
    /**
     * Pages through the catalog's showcases one at a time and shows each one's ordered products.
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
            // Four buttons share one row. A 400-wide screen gives (400 - 48 - 24) / 4 = 82, and
            // buttons are never narrower than 54.
            int width = Math.max(54, (this.width - side * 2 - gap * 3) / 4);
            addRenderableWidget(new StoreButton(side, 58, width, 20, Component.literal(text("НОВАЯ", "NEW")), true,
                    () -> minecraft.setScreen(new ShowcaseEditorScreen(catalog, blankShowcase()))));
            addRenderableWidget(new StoreButton(side + width + gap, 58, width, 20, Component.literal(text("НАЗАД", "BACK")), false,
                    () -> minecraft.setScreen(new AdminScreen(catalog))));
            if (!showcases.isEmpty()) {
                addRenderableWidget(new StoreButton(side + (width + gap) * 2, 58, width, 20, Component.literal(text("СЛЕДУЮЩАЯ", "NEXT")), false,
                        () -> { index = (index + 1) % showcases.size(); rebuildWidgets(); }));
                // The edit button takes what the first three leave. A 400-wide screen gives 400 -
                // 48 - 3 * 90 = 82.
                int editWidth = Math.max(54, this.width - side * 2 - (width + gap) * 3);
                addRenderableWidget(new StoreButton(side + (width + gap) * 3, 58, editWidth, 20, Component.literal(text("ПРАВКА", "EDIT")), true,
                        () -> minecraft.setScreen(new ShowcaseEditorScreen(catalog, showcases.get(index)))));
            }
        }

        @Override public void render(GuiGraphics g, int mx, int my, float pt) {
            chrome(g, "SOLROVIA / STORE / OP 4", text("ВИТРИНЫ И РУЧНОЙ ПОРЯДОК", "SHOWCASES & MANUAL ORDER"));
            if (showcases.isEmpty()) {
                g.drawString(font, text("Витрин пока нет. Создайте первую подборку.", "No showcases yet. Create the first collection."), 24, 96, 0xff9c9b99, false);
                super.render(g, mx, my, pt);
                return;
            }
            // floorMod keeps the lookup in range even if index was left past the end.
            JsonObject showcase = showcases.get(Math.floorMod(index, showcases.size()));
            g.drawString(font, (index + 1) + "/" + showcases.size() + " · " + string(showcase, "state").toUpperCase(Locale.ROOT), 24, 94, 0xffff5a00, false);
            String title = string(showcase, english() ? "titleEn" : "titleRu");
            g.drawString(font, trim(font, title, width - 48), 24, 112, 0xfff4f2ef, false);
            String description = string(showcase, english() ? "descriptionEn" : "descriptionRu");
            g.drawString(font, trim(font, description, width - 48), 24, 130, 0xff9c9b99, false);
            g.drawString(font, text("ФОРМАТ", "LAYOUT") + " · " + string(showcase, "layout").toUpperCase(Locale.ROOT)
                    + "   " + text("ПОЗИЦИЯ", "POSITION") + " · " + intValue(showcase, "position"), 24, 150, 0xff686866, false);
            JsonArray ids = showcase.has("productIds") && showcase.get("productIds").isJsonArray() ? showcase.getAsJsonArray("productIds") : new JsonArray();
            g.drawString(font, text("ТОВАРЫ", "PRODUCTS") + " · " + ids.size() + "/24", 24, 174, 0xffff5a00, false);
            int y = 190;
            // Only as many rows as fit above the bottom are drawn, but at least one. A height of
            // 300 gives (300 - 218) / 13 = 6 rows.
            for (int i = 0; i < Math.min(ids.size(), Math.max(1, (height - 218) / 13)); i++) {
                String id = ids.get(i).getAsString();
                // This list includes archived products. Ids with no matching product show as the
                // raw id.
                JsonObject product = products.stream().filter(p -> id.equals(string(p, "id"))).findFirst().orElse(null);
                String name = product == null ? id : string(product, english() ? "titleEn" : "titleRu");
                g.drawString(font, String.format(Locale.ROOT, "%02d  %s", i + 1, trim(font, name, width - 82)), 32, y, i == 0 ? 0xfff4f2ef : 0xff9c9b99, false);
                y += 13;
            }
            super.render(g, mx, my, pt);
        }
    }

    /**
     * Editor with card, schedule and product tabs. Field values are copied into the showcase,
     * while the product order is kept in productIDs.
     */
    private static final class ShowcaseEditorScreen extends StoreStatusScreen {
        private final JsonObject catalog;
        private final JsonObject showcase;
        private final List<JsonObject> products;
        private final List<String> productIDs = new ArrayList<>();
        private int tab;
        private int poolIndex;
        private int selectedIndex;
        private EditBox first;
        private EditBox second;
        private EditBox third;
        private EditBox fourth;
        private EditBox fifth;

        private ShowcaseEditorScreen(JsonObject catalog, JsonObject value) {
            super(Component.literal(text("SOLROVIA Store — Редактор витрины", "SOLROVIA Store — Showcase editor")), new ShowcaseListScreen(catalog));
            this.catalog = catalog;
            // Edits go to a deep copy. BACK drops them, and the catalog object is untouched until
            // a save request is sent.
            showcase = value.deepCopy();
            // Archived products cannot be picked as candidates. Ids already in the showcase stay,
            // and their raw id is shown instead of a title.
            products = productObjects(catalog).stream()
                    .filter(product -> !"archived".equals(string(product, "status")))
                    .toList();
            if (showcase.has("productIds") && showcase.get("productIds").isJsonArray()) {
                for (JsonElement element : showcase.getAsJsonArray("productIds")) {
                    // Non-primitive entries are skipped, and anything past the first 24 ids is
                    // dropped.
                    if (element.isJsonPrimitive() && productIDs.size() < 24) productIDs.add(element.getAsString());
                }
            }
        }

        @Override protected void init() {
            int gap = 8;
            int side = 24;
            int width = Math.max(70, (this.width - side * 2 - gap * 2) / 3);
            addRenderableWidget(new StoreButton(side, 56, width, 20, Component.literal(text("КАРТОЧКА", "CARD")), tab == 0, () -> switchTab(0)));
            addRenderableWidget(new StoreButton(side + width + gap, 56, width, 20, Component.literal(text("РАСПИСАНИЕ", "SCHEDULE")), tab == 1, () -> switchTab(1)));
            // The tab label shows the current product count and refreshes on every rebuild.
            addRenderableWidget(new StoreButton(side + (width + gap) * 2, 56, Math.max(70, this.width - side * 2 - (width + gap) * 2), 20, Component.literal(text("ТОВАРЫ", "PRODUCTS") + " · " + productIDs.size()), tab == 2, () -> switchTab(2)));

            if (tab == 0) initCardFields();
            else if (tab == 1) initScheduleFields();
            else initProductFields();

            int actionWidth = Math.max(90, (this.width - side * 2 - gap) / 2);
            addRenderableWidget(new StoreButton(side, this.height - 28, actionWidth, 22, Component.literal(text("СОХРАНИТЬ", "SAVE")), true, this::save));
            // Leaves without saving, so unsaved changes are discarded.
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
            third = editorField(side, top + gap * 2, Math.min(180, width), "Позиция", 8, Integer.toString(intValue(showcase, "position")));
            addRenderableWidget(new StoreButton(side, 160, Math.min(220, width), 20, Component.literal(text("ФОРМАТ · ", "LAYOUT · ") + string(showcase, "layout").toUpperCase(Locale.ROOT)), false, this::nextLayout));
            // A showcase without an active flag is shown as hidden.
            boolean active = showcase.has("active") && showcase.get("active").getAsBoolean();
            addRenderableWidget(new StoreButton(side, 184, Math.min(220, width), 20, Component.literal(active ? text("ОПУБЛИКОВАНА", "PUBLISHED") : text("СКРЫТА", "HIDDEN")), active, this::toggleActive));
        }

        private void initProductFields() {
            int side = 24;
            int top = 86;
            int width = Math.max(180, this.width - side * 2);
            if (!products.isEmpty()) {
                // Normalises the stored index before use, so it always points into the pool.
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
                // The same normalisation applies to the selected position in the chosen list.
                selectedIndex = Math.floorMod(selectedIndex, productIDs.size());
                String id = productIDs.get(selectedIndex);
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
            // Text boxes are rebuilt on every tab switch, so their values must be copied into the
            // showcase first or whatever was typed is lost.
            preserveFields();
            tab = next;
            rebuildWidgets();
        }

        private void preserveFields() {
            if (tab == 0 && first != null) {
                // Slugs are stored trimmed and lower-cased.
                showcase.addProperty("slug", first.getValue().trim().toLowerCase(Locale.ROOT));
                showcase.addProperty("titleRu", second.getValue().trim());
                showcase.addProperty("titleEn", third.getValue().trim());
                showcase.addProperty("descriptionRu", fourth.getValue().trim());
                showcase.addProperty("descriptionEn", fifth.getValue().trim());
            } else if (tab == 1 && first != null) {
                // A blank field removes the key, so the boundary becomes unset rather than an
                // empty string.
                if (first.getValue().trim().isBlank()) showcase.remove("startsAt");
                else showcase.addProperty("startsAt", first.getValue().trim());
                if (second.getValue().trim().isBlank()) showcase.remove("endsAt");
                else showcase.addProperty("endsAt", second.getValue().trim());
                // Input that will not parse becomes position 0, so "abc" saves as 0. The
                // 8-character field limit keeps digit input within int range, for example
                // 99999999.
                try { showcase.addProperty("position", Integer.parseInt(third.getValue().trim())); } catch (NumberFormatException ignored) { showcase.addProperty("position", 0); }
            }
        }

        // Cycles hero -> rail -> grid -> hero.
        private void nextLayout() {
            // The layout button sits on the schedule tab and rebuilds the widgets, so the dates
            // and position typed there are saved into the showcase first.
            preserveFields();
            String value = string(showcase, "layout");
            // A missing or unrecognised layout moves to hero.
            showcase.addProperty("layout", "hero".equals(value) ? "rail" : "rail".equals(value) ? "grid" : "hero");
            rebuildWidgets();
        }

        private void toggleActive() {
            preserveFields();
            // A missing flag counts as false, so the first toggle publishes.
            showcase.addProperty("active", !showcase.has("active") || !showcase.get("active").getAsBoolean());
            rebuildWidgets();
        }

        private void toggleProduct(String productID) {
            if (productIDs.contains(productID)) productIDs.remove(productID);
            else if (productIDs.size() < 24) productIDs.add(productID);
            // Keeps the selection in range after a removal. With 3 ids and index 2, removing one
            // gives min(2, 1) = 1. An empty list gives 0.
            selectedIndex = Math.min(selectedIndex, Math.max(0, productIDs.size() - 1));
            rebuildWidgets();
        }

        private void moveSelected(int delta) {
            int target = selectedIndex + delta;
            // Moves past either end are ignored rather than wrapping around.
            if (target < 0 || target >= productIDs.size()) return;
            String moved = productIDs.remove(selectedIndex);
            productIDs.add(target, moved);
            selectedIndex = target;
            rebuildWidgets();
        }

        private void save() {
            preserveFields();
            // The slug needs at least 2 characters after trimming. Both titles are required;
            // descriptions may be blank.
            if (string(showcase, "slug").length() < 2 || string(showcase, "titleRu").isBlank() || string(showcase, "titleEn").isBlank()) {
                setStatus(text("Заполните slug и оба названия.", "Fill in the slug and both titles."), true);
                return;
            }
            boolean active = showcase.has("active") && showcase.get("active").getAsBoolean();
            // A published showcase needs at least one product. A hidden one may be empty.
            if (active && productIDs.isEmpty()) {
                setStatus(text("Опубликованная витрина не может быть пустой.", "A published showcase cannot be empty."), true);
                return;
            }
            // The product order lives only in productIDs while editing. It is written back into
            // the showcase here, just before the request.
            JsonArray ids = new JsonArray();
            productIDs.forEach(ids::add);
            showcase.add("productIds", ids);
            // The request gets its own copy, so later edits on this screen do not change what was
            // sent.
            request("showcase", showcase.deepCopy());
            setStatus(text("Сохраняем витрину и аудит…", "Saving showcase and audit…"), false);
        }

        @Override public void render(GuiGraphics g, int mx, int my, float pt) {
            chrome(g, "SOLROVIA / STORE / OP 4", text("РЕДАКТОР ВИТРИНЫ", "SHOWCASE EDITOR"));
            if (tab == 2) {
                g.drawString(font, text("Порядок товаров одинаков на сайте и в игре. Максимум 24.", "Product order is shared by web and game. Maximum 24."), 24, 208, 0xff686866, false);
            } else if (tab == 1) {
                g.drawString(font, text("ISO 8601 UTC; пустое поле снимает границу.", "ISO 8601 UTC; blank removes the boundary."), 24, 210, 0xff686866, false);
            }
            super.render(g, mx, my, pt);
        }
    }
}
