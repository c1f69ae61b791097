package ru.solrovia.connector.client;
import com.google.gson.JsonObject;
import java.util.List;
import java.util.Locale;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "solrovia_connector", value = Dist.CLIENT)
public final class StoreClient {

    private record Category(String id, String slug, String nameRu, String nameEn,
                            String name, boolean active, int position, int productCount,
                            int activeProductCount, int draftProductCount, int archivedProductCount) {}

    /** Admin card for editing, previewing, publishing, archiving and restoring a store product. */
    private static final class ProductEditorScreen extends StoreStatusScreen {
        private final JsonObject catalog;
        private final JsonObject product;
        private final List<Category> categories;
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
            // Edits go into a deep copy, so backing out never changes the product object held by
            // the catalog. A missing product starts as a blank "item" draft.
            this.product = editorProduct(product == null ? blank("item") : product.deepCopy());
            // Only active categories can be chosen. If the saved categoryId is not among them,
            // categoryIndex stays 0 and the first active category is preselected.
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
            // Saves the typed values before the base resize rebuilds the widgets, because init
            // refills every field from the product. The null check covers a resize that arrives
            // before the first init has created the fields.
            if (price != null) preserveFields();
            super.resize(minecraft, width, height);
        }

        protected void init() {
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
            // The displayed price is never below 1, even when the stored value is missing or zero.
            price.setValue(Long.toString(Math.max(1L, longValue(product, "priceMcoin"))));
            titleRu.setValue(string(product, "titleRu"));
            titleEn.setValue(string(product, "titleEn"));
            descriptionRu.setValue(string(product, "descriptionRu"));
            descriptionEn.setValue(string(product, "descriptionEn"));
            iconItem.setValue(string(product, "iconItemId"));
            // If no icon is stored, the item in the player's hand is offered as the default.
            if (iconItem.getValue().isBlank()) iconItem.setValue(heldItemId());
            addRenderableWidget(price);
            addRenderableWidget(titleRu);
            addRenderableWidget(titleEn);
            addRenderableWidget(descriptionRu);
            addRenderableWidget(descriptionEn);
            // Item products have no separate icon field or contents editor. The icon and
            // configuration button appear only for the other kinds.
            if (!"item".equals(string(product, "kind"))) {
                addRenderableWidget(iconItem);
                StoreButton configuration = new StoreButton(32 + lowerWidth, 178,
                        Math.max(100, width - 56 - lowerWidth), 20,
                    Component.literal(trim(font, StoreProductDrafts.summary(product, english()),
                        Math.max(90, width - 66 - lowerWidth))), true, this::openConfiguration);
                // Archived products keep the configuration button visible but disabled.
                configuration.active = !archived;
                addRenderableWidget(configuration);
            }
            if (archived) {
                price.setEditable(false); titleRu.setEditable(false); titleEn.setEditable(false);
                descriptionRu.setEditable(false); descriptionEn.setEditable(false); iconItem.setEditable(false);
            }
            StoreButton category = new StoreButton(180, 58, Math.min(220, width - 204), 20,
                    Component.literal(categoryLabel()), false, archived ? () -> {} : this::nextCategory);
            addRenderableWidget(category);
            boolean editing = !string(product, "id").isBlank();
            // The four-button row (publish, back, publishing, archive) appears only for a saved
            // product that is not archived. New drafts get two buttons, and archived products get
            // restore and back.
            int actions = archived ? 2 : editing ? 4 : 2;
            // The buttons are spaced by 8 pixels and are at least 76 pixels wide. For example,
            // with a width of 400 and four actions, each button is (400 - 48 - 24) / 4 = 82 pixels
            // wide.
            int actionWidth = Math.max(76, (width - 48 - (actions - 1) * 8) / actions);
            addRenderableWidget(new StoreButton(24, height - 28, actionWidth, 22,
                    Component.literal(archived ? text("ВОССТАНОВИТЬ", "RESTORE") : text("ОПУБЛИКОВАТЬ", "PUBLISH")),
                    true, archived ? this::restore : this::publish));
            addRenderableWidget(new StoreButton(32 + actionWidth, height - 28, actionWidth, 22,
                    Component.literal(text("НАЗАД", "BACK")), false, () -> minecraft.setScreen(new AdminScreen(catalog))));
            if (editing && !archived) {
                addRenderableWidget(new StoreButton(40 + actionWidth * 2, height - 28, actionWidth, 22,
                        Component.literal(text("ПУБЛИКАЦИЯ", "PUBLISHING")), false, () -> {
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
            // This limit is a default. init sets a specific maximum length for each field right
            // after creating it.
            box.setMaxLength(1000);
            return box;
        }

        private void nextCategory() {
            if (categories.isEmpty()) return;
            preserveFields();
            // Cycles through the categories and wraps from the last one back to the first.
            categoryIndex = (categoryIndex + 1) % categories.size();
            rebuildWidgets();
        }

        /** Copies the current field values back into the product so a rebuild keeps them. */
        private void preserveFields() {
            product.addProperty("priceMcoin", price.getValue());
            product.addProperty("titleRu", titleRu.getValue());
            product.addProperty("titleEn", titleEn.getValue());
            product.addProperty("descriptionRu", descriptionRu.getValue());
            product.addProperty("descriptionEn", descriptionEn.getValue());
            if (iconItem != null) product.addProperty("iconItemId", iconItem.getValue());
            // categoryId is written only when at least one category exists, so an empty list never
            // triggers an index lookup.
            if (!categories.isEmpty()) product.addProperty("categoryId", categories.get(categoryIndex).id);
        }

        private void openConfiguration() {
            preserveFields();
            switch (string(product, "kind")) {
                case "bundle" -> minecraft.setScreen(new BundleEditorScreen(catalog, product));
                case "privilege" -> minecraft.setScreen(new PrivilegeEditorScreen(catalog, product));
                case "command" -> minecraft.setScreen(new CommandEditorScreen(catalog, product));
                default -> {}
            }
        }

        private String categoryLabel() {
            return categories.isEmpty() ? text("СНАЧАЛА СОЗДАЙТЕ КАТЕГОРИЮ", "CREATE A CATEGORY FIRST")
                    : text("КАТЕГОРИЯ: ", "CATEGORY: ") + categories.get(categoryIndex).name;
        }

        private void publish() {
            if (StorePresentation.isArchivedProduct(string(product, "status"))) {
                setStatus(text("Сначала восстановите товар из архива.", "Restore the product before editing it."), true);
                return;
            }
            if (categories.isEmpty()) { setStatus(text("Создайте хотя бы одну категорию.", "Create at least one category."), true); return; }
            long value;
            try { value = Long.parseLong(price.getValue().trim()); }
            catch (NumberFormatException exception) { setStatus(text("Цена должна быть целым числом.", "The price must be a whole number."), true); return; }
            // The price must be between 1 and 1,000,000,000 inclusive. The value is parsed from
            // the field text, not taken from the product.
            if (value < 1 || value > 1_000_000_000) { setStatus(text("Цена должна быть от 1 до 1 000 000 000 MCoins.", "Price must be from 1 to 1,000,000,000 MCoins."), true); return; }
            if (titleRu.getValue().trim().isBlank() || titleEn.getValue().trim().isBlank()) {
                setStatus(text("Заполните название на русском и английском.", "Fill in both Russian and English titles."), true);
                return;
            }
            // Publishing builds a separate copy, so a rejected or failed publish leaves the
            // product holding only the values the user typed.
            JsonObject body = product.deepCopy();
            String productId = string(body, "id");
            // A productId is sent only for a product that already exists. Leaving it out marks the
            // request as a new product.
            if (!productId.isBlank()) body.addProperty("productId", productId);
            body.addProperty("categoryId", categories.get(categoryIndex).id);
            body.addProperty("priceMcoin", value);
            // Item products keep their own maxQuantity with a floor of 1. Bundles are always sent
            // with 16, and every other kind is sent with 1.
            int quantity = "item".equals(string(body, "kind"))
                    ? Math.max(1, intValue(body, "maxQuantity"))
                    : "bundle".equals(string(body, "kind")) ? 16 : 1;
            body.addProperty("maxQuantity", quantity);
            body.addProperty("titleRu", titleRu.getValue().trim());
            body.addProperty("titleEn", titleEn.getValue().trim());
            body.addProperty("descriptionRu", descriptionRu.getValue().trim());
            body.addProperty("descriptionEn", descriptionEn.getValue().trim());
            // This check runs on the assembled body, so a bundle, privilege or command without
            // configured contents is never sent.
            if (!"item".equals(string(body, "kind")) && !StoreProductDrafts.configured(body)) {
                setStatus(text("Сначала заполните состав товара в отдельном редакторе.",
                        "Configure the product contents in its dedicated editor first."), true);
                return;
            }
            // The metadata is copied as well, so writing the icon id here does not reach the
            // product's own metadata.
            JsonObject metadata = body.has("metadata") && body.get("metadata").isJsonObject()
                    ? body.getAsJsonObject("metadata").deepCopy() : new JsonObject();
            if (!"item".equals(string(body, "kind"))) metadata.addProperty("iconItemId", iconItem.getValue().trim());
            body.add("metadata", metadata);
            // Item products take their icon from itemId. Every other kind takes it from the icon
            // field.
            String iconSource = "item".equals(string(body, "kind")) ? string(body, "itemId") : iconItem.getValue().trim();
            String png = renderItemIcon(iconSource);
            // If the icon renders to an empty string, iconPngBase64 is left out of the request.
            if (!png.isBlank()) body.addProperty("iconPngBase64", png);
            request("publish", body);
            setStatus(text("Проверяем карточку и загружаем иконку…", "Validating card and uploading icon…"), false);
        }

        private void archive() {
            JsonObject body = new JsonObject();
            body.addProperty("productId", string(product, "id"));
            request("archive", body);
            setStatus(text("Переносим товар в архив…", "Archiving product…"), false);
        }

        private void restore() {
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
                        "Use the dedicated contents editor — no technical syntax required."), width - 48), 24, 166, 0xFF686866, false);
                // The icon is read from the live field, so the preview follows the text as it is
                // typed.
                Item icon = item(iconItem.getValue());
                if (icon != Items.AIR) graphics.renderItem(new ItemStack(icon), width - 46, 106);
                if ("bundle".equals(string(product, "kind"))) renderBundlePreview(graphics);
            } else {
                Item icon = item(string(product, "itemId"));
                if (icon != Items.AIR) graphics.renderItem(new ItemStack(icon), width - 58, 112);
                graphics.drawString(font, string(product, "itemId"), 24, 178, 0xFF9C9B99, false);
            }
            super.render(graphics, mouseX, mouseY, partialTick);
        }

        /** Draws up to eight of the bundle's items in a row. */
        private void renderBundlePreview(GuiGraphics graphics) {
            int x = 24;
            // The preview row is clamped between y 178 and 202. For example, a height of 240
            // places it at 190.
            int y = Math.max(178, Math.min(202, height - 50));
            int shown = 0;
            for (StoreProductDrafts.BundleLine line : StoreProductDrafts.bundle(product)) {
                Item value = item(line.itemID());
                if (value == Items.AIR) continue;
                ItemStack stack = new ItemStack(value, line.count());
                graphics.renderItem(stack, x + shown * 18, y);
                graphics.renderItemDecorations(font, stack, x + shown * 18, y);
                // Unknown ids that resolve to AIR are skipped without using a slot. At most eight
                // stacks are drawn, 18 pixels apart.
                if (++shown >= 8) break;
            }
        }
    }
}
