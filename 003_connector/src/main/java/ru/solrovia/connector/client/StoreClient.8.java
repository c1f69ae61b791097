package ru.solrovia.connector.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "solrovia_connector", value = Dist.CLIENT)
public final class StoreClient {

  /**
   * Edits publishing rules for one product. The product and its merchandising object are
   * deep-copied, so unsaved edits never touch the shared catalog JSON.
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
      this.product = product.deepCopy();
      merchandising =
          product.has("merchandising") && product.get("merchandising").isJsonObject()
              ? product.getAsJsonObject("merchandising").deepCopy()
              : new JsonObject();
    }

    @Override
    protected void init() {
      // The field width is clamped to 180..440. A width of 300 gives 252, and a width of 200 still
      // gives 180.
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
      // The fields are refilled from the merchandising copy on every init.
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

      addRenderableWidget(
          new StoreButton(
              Math.max(24, this.width - 144),
              34,
              120,
              18,
              Component.literal(text("ПОИСК И СВЯЗИ", "SEARCH & LINKS")),
              false,
              () -> minecraft.setScreen(new ProductDiscoveryScreen(catalog, product))));

      // Two buttons with an 8px gap between them fill the width minus 24px margins. At width 400
      // each is 172 wide, and the second starts at 204.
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
      box.setMaxLength(80);
      return box;
    }

    private void save() {
      long parsedWeight;
      try {
        // The value is trimmed before parsing, so " 50 " is accepted. The range check below is
        // inclusive of ±10000.
        parsedWeight = Long.parseLong(weight.getValue().trim());
      } catch (NumberFormatException exception) {
        setStatus(text("Вес должен быть целым числом.", "Weight must be an integer."), true);
        return;
      }
      if (parsedWeight < -10000 || parsedWeight > 10000) {
        setStatus(text("Вес вне диапазона.", "Weight is outside the allowed range."), true);
        return;
      }
      // A badge must be given in both languages or in neither. Blank badges are still sent as
      // empty strings.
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
      // Blank time bounds are left out of the body entirely; an absent key means no boundary. The
      // ISO format is not checked here.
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
      // The status is set right after request(), without waiting for its result.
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
          0xFFFF5A00,
          false);
      graphics.drawString(
          this.font,
          text(
              "Время вводится в ISO 8601 UTC. Пустое поле снимает границу.",
              "Use ISO 8601 UTC. A blank field removes the boundary."),
          24,
          this.height - 42,
          0xFF686866,
          false);
      // Widgets are drawn after the title and hint text.
      super.render(graphics, mouseX, mouseY, partialTick);
    }
  }

  /** Search synonyms and an ordered list of related products for one product. */
  private static final class ProductDiscoveryScreen extends StoreStatusScreen {
    private final JsonObject catalog;
    private final JsonObject product;
    private final List<JsonObject> candidates = new ArrayList<>();
    private final List<String> relatedIDs = new ArrayList<>();
    private EditBox aliasesRu;
    private EditBox aliasesEn;
    private int selectedRelated = -1;
    private int page;
    private int pageCount = 1;

    /**
     * Candidates are every catalog object except this product and archived ones. Non-object
     * entries and a missing "products" array yield no candidates.
     */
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
        if (!string(candidate, "id").equals(string(product, "id"))
            && !"archived".equals(string(candidate, "status"))) {
          candidates.add(candidate.deepCopy());
        }
      }
      // Related IDs keep their stored order. IDs that no longer appear among the candidates stay
      // in the list and are saved, but get no button.
      readStrings(product, "relatedProductIds", relatedIDs);
      // Only the first 12 stored IDs are kept, matching the limit enforced in select().
      while (relatedIDs.size() > 12) {
        relatedIDs.removeLast();
      }
    }

    @Override
    protected void init() {
      int fieldWidth = Math.max(180, this.width - 48);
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
      aliasesRu.setValue(String.join("; ", ru));
      aliasesEn.setValue(String.join("; ", en));
      addRenderableWidget(aliasesRu);
      addRenderableWidget(aliasesEn);

      // Each row takes 24px, with at least one row. At height 300 there are 5 rows, so 12
      // candidates need 3 pages.
      int visible = Math.max(1, (this.height - 176) / 24);
      pageCount = Math.max(1, (candidates.size() + visible - 1) / visible);
      // Clamping the page after a resize keeps it within the new page count.
      page = Math.max(0, Math.min(page, pageCount - 1));
      int from = Math.min(candidates.size(), page * visible);
      int to = Math.min(candidates.size(), from + visible);
      int y = 130;
      for (JsonObject candidate : candidates.subList(from, to)) {
        String id = string(candidate, "id");
        int order = relatedIDs.indexOf(id);
        String title = string(candidate, english() ? "titleEn" : "titleRu");
        // Related candidates show their 1-based position, as in "[2] Title", and are highlighted.
        // The others are prefixed with "+".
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
      // Five buttons share the width with 5px gaps. At width 400 each is 66 wide, and the last
      // stretches to width − 24.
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
      // This limit covers a whole ';'-separated list, not a single synonym.
      box.setMaxLength(2000);
      return box;
    }

    /**
     * Clicking an already related product selects it for ↑/↓/REMOVE. Clicking any other product
     * appends and selects it while fewer than 12 are related.
     */
    private void select(JsonObject candidate) {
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
      // Widgets are rebuilt so button labels show the new order and highlight.
      rebuildWidgets();
    }

    private void move(int delta) {
      int target = selectedRelated + delta;
      if (selectedRelated < 0 || target < 0 || target >= relatedIDs.size()) {
        return;
      }
      // Removing and then re-inserting at the target index moves one entry by one place; the
      // bounds check above keeps both indices valid.
      String value = relatedIDs.remove(selectedRelated);
      relatedIDs.add(target, value);
      selectedRelated = target;
      rebuildWidgets();
    }

    private void remove() {
      if (selectedRelated < 0 || selectedRelated >= relatedIDs.size()) {
        return;
      }
      relatedIDs.remove(selectedRelated);
      // The selection moves to the new last entry when the last one was removed, and becomes -1
      // once the list is empty.
      selectedRelated = Math.min(selectedRelated, relatedIDs.size() - 1);
      rebuildWidgets();
    }

    private void save() {
      List<String> ru = aliases(aliasesRu.getValue());
      List<String> en = aliases(aliasesEn.getValue());
      // Validation reads the raw text because aliases() silently drops over-long entries. The 32
      // limit applies to the list after duplicates are removed.
      if (!validAliases(aliasesRu.getValue(), ru) || !validAliases(aliasesEn.getValue(), en)) {
        setStatus(
            text(
                "Синоним — до 80 символов; максимум 32 на язык.",
                "Each synonym is limited to 80 characters; maximum 32 per language."),
            true);
        return;
      }
      // Synonyms are required in both languages or in neither.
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
      // Related IDs are saved in list order; the on-screen hint calls this order shared between
      // web and game.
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
      // A negative scrollY (wheel down) moves to the next page. The event is consumed only when
      // the page actually changes.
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
          0xFFFF5A00,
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
          0xFF686866,
          false);
      if (pageCount > 1) {
        graphics.drawString(
            this.font,
            text("СТРАНИЦА ", "PAGE ") + (page + 1) + "/" + pageCount,
            24,
            this.height - 42,
            0xFF686866,
            false);
      }
      super.render(graphics, mouseX, mouseY, partialTick);
    }

    /** Splits on ';', ',' or newlines; drops blanks, over-long entries and case-insensitive duplicates. */
    private static List<String> aliases(String value) {
      List<String> result = new ArrayList<>();
      Set<String> seen = new HashSet<>();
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
      if (parsed.size() > 32) {
        return false;
      }
      // Splitting matches aliases() so both methods see the same entries.
      for (String part : value.split("[;,\\n]+")) {
        String normalized = part.trim();
        if (!normalized.isBlank() && normalized.codePointCount(0, normalized.length()) > 80) {
          return false;
        }
      }
      return true;
    }

    /**
     * Appends to the target without clearing it; only primitive elements are taken, in their
     * string form.
     */
    private static void readStrings(JsonObject source, String name, List<String> target) {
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

}
