// Stand-in for Minecraft's Tooltip: the text shown beside a widget while the pointer is over it.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public final class Tooltip {
    final Component message;

    private Tooltip(Component message) {
        this.message = message;
    }

    public static Tooltip create(Component message) {
        return new Tooltip(message);
    }

    /** Draws the lines (split at line breaks) in a dark box with its corner at x, y. */
    void render(GuiGraphics graphics, int x, int y) {
        Font font = Minecraft.getInstance().font;
        String[] lines = message.getString().split("\n");
        int width = 0;
        for (String line : lines) {
            width = Math.max(width, font.width(line));
        }
        graphics.fill(x - 3, y - 3, x + width + 3, y + lines.length * 10 + 1, 0xF0100010);
        for (int i = 0; i < lines.length; i++) {
            graphics.drawString(font, lines[i], x, y + i * 10, 0xFFFFFFFF);
        }
    }
}
