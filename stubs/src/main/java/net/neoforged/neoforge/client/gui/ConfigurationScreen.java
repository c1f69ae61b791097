// Stand-in for NeoForge's ConfigurationScreen: a button per config file of the mod; each opens the file's values as text boxes, and closing keeps the edited values that fit and saves the file.
package net.neoforged.neoforge.client.gui;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.ModConfigSpec;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

public class ConfigurationScreen extends Screen {
    private final ModContainer container;
    private final Screen parent;

    public ConfigurationScreen(ModContainer container, Screen parent) {
        super(Component.literal(container.getModId()));
        this.container = container;
        this.parent = parent;
    }

    /** The config files by type (client before server), one button each. */
    @Override
    protected void init() {
        int y = 26;
        for (ModConfig.Type type : ModConfig.Type.values()) {
            for (ModConfig config : container.getConfigs()) {
                if (config.getType() == type) {
                    addRenderableWidget(Button.builder(Component.literal(config.getFileName()),
                            button -> minecraft.setScreen(new ConfigurationSectionScreen(this, config))).bounds(10, y, 200, 20).build());
                    y += 24;
                }
            }
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawString(font, title, 10, 10, 0xFFFFFFFF);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    /** One config file's values, a text box each (TOML values); closing keeps those that fit their type and range. */
    public static class ConfigurationSectionScreen extends Screen {
        private final Screen parent;
        private final ModConfig config;
        private final Map<ModConfigSpec.ConfigValue<?>, EditBox> boxes = new LinkedHashMap<>();

        public ConfigurationSectionScreen(Screen parent, ModConfig config) {
            super(Component.literal(config.getFileName()));
            this.parent = parent;
            this.config = config;
        }

        @Override
        protected void init() {
            boxes.clear();
            int y = 8;
            for (ModConfigSpec.ConfigValue<?> value : config.getSpec().getValues()) {
                EditBox box = addRenderableWidget(new EditBox(font, width / 2, y, width / 2 - 10, 12, Component.literal(String.join(".", value.getPath()))));
                box.setMaxLength(32767);
                box.setValue(value.get() instanceof String text ? "\"" + text + "\"" : String.valueOf(value.get()));
                boxes.put(value, box);
                y += 14;
            }
        }

        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            super.render(graphics, mouseX, mouseY, partialTick);
            boxes.values().forEach(box -> graphics.drawString(font, box.getMessage(), 10, box.getY() + 2, 0xFFFFFFFF));
        }

        /** The edited file is read back as the game reads a changed config file, then saved. */
        @Override
        public void onClose() {
            CommentedConfig edited = TomlFormat.newConfig();
            boxes.forEach((value, box) -> {
                try {
                    edited.set(value.getPath(), new TomlParser().parse("v = " + box.getValue()).<Object>get("v"));
                } catch (RuntimeException notToml) {
                    // Left out, so the value stays as it was.
                }
            });
            Path file = FMLPaths.CONFIGDIR.get().resolve(config.getFileName());
            new TomlWriter().write(edited, file, WritingMode.REPLACE);
            config.getSpec().load(file);
            config.getSpec().save();
            minecraft.setScreen(parent);
        }
    }
}
