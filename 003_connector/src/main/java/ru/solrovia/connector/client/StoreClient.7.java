package ru.solrovia.connector.client;

import com.google.gson.JsonObject;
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
     * Catalog admin screen. Below 520 px wide it shows either the category editor or the product
     * actions, switched by a tab button; at 520 px and wider it shows both. Unsaved category input
     * is kept as "draft…" keys in the shared data object, so it survives widget rebuilds.
     */
    private static final class AdminScreen extends StoreStatusScreen {
        private final JsonObject data;
        private final List<Category> categories;
        private final List<JsonObject> products;
        private int categoryIndex = -1;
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
            // Start on the first category if there is one; -1 means a new, unsaved category.
            categoryIndex = categories.isEmpty() ? -1 : 0;
        }

        @Override protected void init() {
            boolean narrow = width < 520;
            // A stored draft flag wins over the selected category's flag, so a toggle made before
            // a rebuild is not reset here.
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

            // In narrow product-tab mode the category fields are never created and stay null.
            // preserveCategoryFields checks for this.
            if (!narrow || !productTab) {
            int categoryWidth = narrow ? Math.max(180, width - 48) : 220;
            slug = field(24, 62, categoryWidth, "slug");
            nameRu = field(24, 86, categoryWidth, text("Название RU", "Russian name"));
            nameEn = field(24, 110, categoryWidth, "Name EN");
            categoryPosition = field(24, 134, categoryWidth, text("Позиция \u221210000\u202610000", "Position \u221210000\u202610000"));
            // The limits match the checks in saveCategory. Six characters fit the shortest bound,
            // "-10000".
            slug.setMaxLength(64); nameRu.setMaxLength(80); nameEn.setMaxLength(80); categoryPosition.setMaxLength(6);
            addRenderableWidget(slug); addRenderableWidget(nameRu); addRenderableWidget(nameEn);
            addRenderableWidget(categoryPosition);
            // Two buttons with an 8 px gap fill the row, e.g. width 220 gives half 106, with the
            // second button at x 138 ending at 244.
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
            // The cycle button exists only when there are categories, so nextExistingCategory
            // never takes a modulo by zero.
            if (!categories.isEmpty()) {
                addRenderableWidget(new StoreButton(24, 206, categoryWidth, 20,
                        Component.literal(text("КАТЕГОРИЯ ", "CATEGORY ") + (categoryIndex + 1) + "/"
                                + categories.size() + (selected == null ? "" : " · " + selected.activeProductCount()
                                        + "/" + selected.productCount())), false, this::nextExistingCategory));
            }
            }

            if (!narrow || productTab) {
            int productX = narrow ? 24 : 270;
            int productWidth = narrow ? Math.max(180, width - 48) : 180;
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
            // The selector and edit buttons appear only with products, so nextProduct's modulo
            // never sees zero.
            if (hasProducts) {
                JsonObject current = products.get(Math.floorMod(productIndex, products.size()));
                String label = string(current, "titleRu");
                // Items without a Russian title are labelled by item id.
                if (label.isBlank()) label = string(current, "itemId");
                boolean archived = StorePresentation.isArchivedProduct(string(current, "status"));
                addRenderableWidget(new StoreButton(productX, 166, productWidth, 20,
                        Component.literal(text("ТОВАР ", "PRODUCT ") + (productIndex + 1) + "/" + products.size()
                                + (archived ? text(" • АРХИВ • ", " • ARCHIVED • ") : " • ")
                                + trim(font, label, Math.max(40, productWidth - 94))), false, this::nextProduct));
                addRenderableWidget(new StoreButton(productX, 190, productWidth, 20,
                        Component.literal(archived ? text("ОТКРЫТЬ / ВОССТАНОВИТЬ", "OPEN / RESTORE")
                                : text("РЕДАКТИРОВАТЬ / АРХИВ", "EDIT / ARCHIVE")), true,
                        () -> minecraft.setScreen(new ProductEditorScreen(data, products.get(productIndex)))));
            }
            // Without products these buttons move up 50 px into the space the two product rows
            // would use.
            addRenderableWidget(new StoreButton(productX, products.isEmpty() ? 166 : 216, productWidth, 20,
                    Component.literal(text("ВИТРИНЫ И ПОРЯДОК", "SHOWCASES & ORDER")), false,
                    () -> minecraft.setScreen(new ShowcaseListScreen(data))));
            addRenderableWidget(new StoreButton(productX, products.isEmpty() ? 190 : 240, productWidth, 20,
                    Component.literal(text("ТЕСТЫ И КОНВЕРСИЯ", "EXPERIMENTS")), false,
                    () -> minecraft.setScreen(new ExperimentListScreen(data))));
            }
            // Loading the stored category only when there is no draft keeps unsaved input from
            // being overwritten after a rebuild.
            if ((!narrow || !productTab) && !data.has("draftCategorySlug") && categoryIndex >= 0 && categoryIndex < categories.size()) loadCategory(categories.get(categoryIndex));
            // Restore unsaved category input kept across widget rebuilds
            if (!narrow || !productTab) {
            // This runs after the fields are created, because setValue needs the fresh EditBoxes
            // from this init pass.
            if (data.has("draftCategorySlug")) {
                slug.setValue(string(data, "draftCategorySlug"));
                nameRu.setValue(string(data, "draftCategoryNameRu"));
                nameEn.setValue(string(data, "draftCategoryNameEn"));
                categoryPosition.setValue(string(data, "draftCategoryPosition"));
            } else if (categoryIndex < 0) {
                // A new category with no draft starts at position 0, which passes validation.
                categoryPosition.setValue("0");
            }
            }
        }

        private void toggleAdminTab() {
            // Save input only when leaving the category tab. In the other direction the fields may
            // not exist.
            if (!productTab) preserveCategoryFields();
            productTab = !productTab;
            rebuildWidgets();
        }

        private void saveCategory() {
            // The slug is lower-cased before the check, so typed upper case is accepted.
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
            // The slug must start with a letter or digit, then use letters, digits or hyphens, 1
            // to 64 characters in all. Names must be 1 to 80 characters after trimming.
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
            // Without an id the request creates a category. With one it updates that category.
            if (!editingCategoryId.isBlank()) body.addProperty("id", editingCategoryId);
            request("category", body);
            setStatus(text("Сохраняем категорию\u2026", "Saving category\u2026"), false);
        }

        private void toggleCategory() {
            // The fields must be saved before the rebuild discards them. The draft slug key then
            // also stops init from reloading the stored values.
            preserveCategoryFields();
            categoryActive = !categoryActive;
            // init reads this key, so the toggled state outlives rebuildWidgets.
            data.addProperty("draftCategoryActive", categoryActive);
            Category selected = currentCategory();
            setStatus(StorePresentation.categoryLifecycleMessage(categoryActive,
                    selected == null ? 0 : selected.activeProductCount(), english()), false);
            rebuildWidgets();
        }

        private void newCategory() {
            categoryIndex = -1;
            editingCategoryId = "";
            categoryActive = true;
            // Dropping the draft lets init fall back to empty fields with position 0.
            clearCategoryDraft();
            rebuildWidgets();
        }

        private void nextExistingCategory() {
            categoryIndex = (categoryIndex + 1) % categories.size();
            editingCategoryId = categories.get(categoryIndex).id();
            categoryActive = categories.get(categoryIndex).active();
            // The draft is cleared so init loads the newly selected category instead of stale
            // input.
            clearCategoryDraft();
            rebuildWidgets();
        }

        private void nextProduct() {
            productIndex = (productIndex + 1) % products.size();
            rebuildWidgets();
        }

        /**
         * slug is null when the screen was built in narrow product-tab mode. The other fields are
         * created together with it.
         */
        private void preserveCategoryFields() {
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

        /**
         * Returns null for a new category (index -1) or an index outside the list.
         */
        private Category currentCategory() {
            return categoryIndex >= 0 && categoryIndex < categories.size() ? categories.get(categoryIndex) : null;
        }

        private EditBox field(int x, int y, int width, String hint) {
            EditBox box = new EditBox(font, x, y, width, 20, Component.literal(hint));
            box.setHint(Component.literal(hint));
            return box;
        }

        @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            chrome(graphics, "SOLROVIA / STORE / OP 4", text("УПРАВЛЕНИЕ КАТАЛОГОМ", "CATALOG MANAGEMENT"));
            // This uses the same 520 px threshold as init, so the headers match the widgets that
            // were built.
            if (width >= 520 || !productTab) graphics.drawString(font,
                    editingCategoryId.isBlank() ? text("НОВАЯ КАТЕГОРИЯ", "NEW CATEGORY")
                            : text("РЕДАКТОР КАТЕГОРИИ", "CATEGORY EDITOR"),
                    24, 48, 0xFF686866, false);
            if (width >= 520 || productTab) graphics.drawString(font, text("ТОВАРЫ", "PRODUCTS"),
                    width >= 520 ? 270 : 24, 48, 0xFF686866, false);
            super.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    private record Category(String id, String slug, String nameRu, String nameEn,
                            String name, boolean active, int position, int productCount,
                            int activeProductCount, int draftProductCount,
                            int archivedProductCount) {
    }

}
