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
            // Four buttons with 8px gaps from x=24 leave a 24px right margin. For example, width
            // 400 gives buttons 82 wide at x 24, 114, 204 and 294. The last one takes the
            // remaining width, so rounding never leaves a gap.
            int button = Math.max(54, (width - 72) / 4);
            addRenderableWidget(new StoreButton(24, 58, button, 20, Component.literal(StoreClient.text("НОВЫЙ", "NEW")), true,
                    () -> minecraft.setScreen(new ExperimentEditorScreen(catalog, blankExperiment()))));
            addRenderableWidget(new StoreButton(32 + button, 58, button, 20, Component.literal(StoreClient.text("НАЗАД", "BACK")), false,
                    () -> minecraft.setScreen(new AdminScreen(catalog))));
            if (!experiments.isEmpty()) {
                addRenderableWidget(new StoreButton(40 + button * 2, 58, button, 20, Component.literal(StoreClient.text("СЛЕДУЮЩИЙ", "NEXT")), false, () -> {
                    // Wraps to the first experiment after the last. The list is fixed when the
                    // screen is built, so its size cannot change meanwhile.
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
                graphics.drawString(font, StoreClient.text("Тестов пока нет. Доступны только безопасные шаблоны.", "No tests yet. Only safe templates are available."), 24, 96, -6513767, false);
                // Widgets still draw when the list is empty, so NEW and BACK remain usable.
                super.render(graphics, mouseX, mouseY, partialTick);
                return;
            }

            // floorMod keeps the lookup within the list. The label below shows the position
            // 1-based.
            JsonObject value = experiments.get(Math.floorMod(index, experiments.size()));
            graphics.drawString(font, index + 1 + "/" + experiments.size() + " · " + StoreClient.string(value, "state").toUpperCase(Locale.ROOT), 24, 94, -42496, false);
            graphics.drawString(font, trim(font, StoreClient.string(value, StoreClient.english() ? "nameEn" : "nameRu"), width - 48), 24, 114, -724241, false);
            graphics.drawString(font, StoreClient.string(value, "key") + " · " + StoreClient.string(value, "kind"), 24, 132, -9934746, false);
            graphics.drawString(font, trim(font, StoreClient.string(value, StoreClient.english() ? "hypothesisEn" : "hypothesisRu"), width - 48), 24, 154, -6513767, false);
            graphics.drawString(font, StoreClient.text("ТРАФИК", "TRAFFIC") + " · " + StoreClient.intValue(value, "trafficPercent") + "%   B · " + StoreClient.intValue(value, "treatmentPercent") + "%", 24, 178, -42496, false);
            graphics.drawString(font, StoreClient.text("Результаты трактуются только как направляющий сигнал при ≥100 показах на вариант.", "Results are directional only with ≥100 exposures per variant."), 24, 202, -9934746, false);
            super.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    private static final class ExperimentEditorScreen extends StoreStatusScreen {
        private final JsonObject catalog;
        private final JsonObject experiment;
        private final boolean existing;
        private int tab;
        private EditBox first;
        private EditBox second;
        private EditBox third;
        private EditBox fourth;

        private ExperimentEditorScreen(JsonObject catalog, JsonObject value) {
            super(Component.literal(StoreClient.text("SOLROVIA Store — Редактор теста", "SOLROVIA Store — Experiment editor")), new ExperimentListScreen(catalog));
            this.catalog = catalog;
            // Edits go to a copy, so the catalog's own object stays unchanged until the server
            // answers, and BACK discards all changes.
            this.experiment = value.deepCopy();
            this.existing = !StoreClient.string(value, "id").isBlank();
        }

        @Override
        protected void init() {
            // Same layout as the list screen, with three tabs: the third tab absorbs the rounding
            // remainder.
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
            first = editorField(24, 84, fieldWidth, "key", 64, StoreClient.string(experiment, "key"));
            // An experiment with a non-blank id has a fixed key, so the field is read-only. The
            // kind toggle below is locked for the same reason.
            first.setEditable(!existing);
            second = editorField(24, 108, fieldWidth, "Название RU", 100, StoreClient.string(experiment, "nameRu"));
            third = editorField(24, 132, fieldWidth, "Name EN", 100, StoreClient.string(experiment, "nameEn"));
            addRenderableWidget(new StoreButton(24, 160, Math.min(260, fieldWidth), 20, Component.literal(StoreClient.text("ТИП · ", "KIND · ") + StoreClient.string(experiment, "kind").toUpperCase(Locale.ROOT)), false, () -> {
                if (existing) {
                    return;
                }
                // Typed text is saved first, because rebuildWidgets recreates the fields from the
                // experiment object.
                preserveFields();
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
            // The max lengths match the allowed ranges: 3 digits fit 100 and 2 digits fit 99.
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
            // Must run before the tab changes, because it picks which fields to read by the
            // current tab.
            preserveFields();
            tab = next;
            rebuildWidgets();
        }

        // Copies the current tab's field values back into the experiment before widgets are rebuilt.
        private void preserveFields() {
            // Before the first init no field exists yet. Fields from an earlier tab may still be
            // set, which is why only the ones the current tab owns are read below.
            if (first == null) {
                return;
            }
            if (tab == 0) {
                // The key is stored trimmed and lowercased before validation, so "Foo-Bar" becomes
                // "foo-bar".
                experiment.addProperty("key", first.getValue().trim().toLowerCase(Locale.ROOT));
                experiment.addProperty("nameRu", second.getValue().trim());
                experiment.addProperty("nameEn", third.getValue().trim());
            } else if (tab == 1) {
                experiment.addProperty("hypothesisRu", first.getValue().trim());
                experiment.addProperty("hypothesisEn", second.getValue().trim());
            } else {
                // A bad number in either field resets both shares to 0, even if the first one
                // parsed. Save then rejects 0 as below the 1% minimum, so a typo can never be sent
                // as a real share.
                try {
                    experiment.addProperty("trafficPercent", Integer.parseInt(first.getValue().trim()));
                    experiment.addProperty("treatmentPercent", Integer.parseInt(second.getValue().trim()));
                } catch (NumberFormatException ignored) {
                    experiment.addProperty("trafficPercent", 0);
                    experiment.addProperty("treatmentPercent", 0);
                }
                if (third.getValue().trim().isBlank()) {
                    // A blank time removes the property rather than storing an empty string.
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
            String current = StoreClient.string(experiment, "status");
            // Status cycles draft → running → paused → ended → draft. Any missing or unknown value
            // restarts at draft.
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
            int traffic = StoreClient.intValue(experiment, "trafficPercent");
            int treatment = StoreClient.intValue(experiment, "treatmentPercent");
            // The key must be lowercase words joined by single hyphens. "catalog-density-v2"
            // passes, but "-a", "a--b" and "a_b" fail. Start and end times are not checked here.
            if (!StoreClient.string(experiment, "key").matches("^[a-z0-9]+(?:-[a-z0-9]+)*$")
                    || StoreClient.string(experiment, "nameRu").isBlank() || StoreClient.string(experiment, "nameEn").isBlank()
                    || StoreClient.string(experiment, "hypothesisRu").isBlank() || StoreClient.string(experiment, "hypothesisEn").isBlank()
                    || traffic < 1 || traffic > 100 || treatment < 1 || treatment > 99) {
                setStatus(StoreClient.text("Заполните RU/EN поля, ключ и корректные доли трафика.", "Fill RU/EN fields, key, and valid traffic shares."), true);
                return;
            }
            // A copy is sent so that later edits on this screen cannot change the payload already
            // queued.
            StoreClient.request("experiment", experiment.deepCopy());
            setStatus(StoreClient.text("Сохраняем тест и аудит…", "Saving experiment and audit…"), false);
        }

        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            chrome(graphics, "SOLROVIA / STORE / OP 4", StoreClient.text("БЕЗОПАСНЫЙ ЭКСПЕРИМЕНТ", "SAFE EXPERIMENT"));
            graphics.drawString(font, StoreClient.text("Без SOLROVIA ID, IP, user-agent и текста поиска. Минимум 100 показов на вариант.", "No SOLROVIA ID, IP, user-agent, or search text. Minimum 100 exposures per variant."), 24, height - 42, -9934746, false);
            super.render(graphics, mouseX, mouseY, partialTick);
        }
    }
}
