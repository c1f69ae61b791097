package ru.solrovia.maralyschat.client;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Shared panel, card and divider drawing in the SolroviaTheme colours. Coordinates are corners,
 * the second pair exclusive, as in GuiGraphics.fill.
 */
final class UiDrawing {
    private UiDrawing() {
    }

    /** The main panel: rounded dark surface with a thin light border. */
    static void drawPanel(GuiGraphics graphics, int x1, int y1, int x2, int y2) {
        roundedRect(graphics, x1 - 1, y1 - 1, x2 + 1, y2 + 1, 7, SolroviaTheme.ELEMENT_BORDER);
        roundedRect(graphics, x1, y1, x2, y2, 6, SolroviaTheme.MAIN_PANEL);
    }

    /** A 1 px horizontal line from x1 to x2. */
    static void drawDivider(GuiGraphics graphics, int x1, int y, int x2) {
        graphics.fill(x1, y, x2, y + 1, SolroviaTheme.ELEMENT_BORDER);
    }

    /** A card inside a panel: the status-row surface with a border and a smaller radius. */
    static void drawCard(GuiGraphics graphics, int x1, int y1, int x2, int y2) {
        roundedRect(graphics, x1, y1, x2, y2, 4, SolroviaTheme.ELEMENT_BORDER);
        roundedRect(graphics, x1 + 1, y1 + 1, x2 - 1, y2 - 1, 3, SolroviaTheme.STATUS_ROW);
    }

    /** A square 1 px border around a fill. */
    static void drawBorderedRect(GuiGraphics graphics, int x1, int y1, int x2, int y2, int borderArgb, int fillArgb) {
        graphics.fill(x1, y1, x2, y1 + 1, borderArgb);
        graphics.fill(x1, y2 - 1, x2, y2, borderArgb);
        graphics.fill(x1, y1 + 1, x1 + 1, y2 - 1, borderArgb);
        graphics.fill(x2 - 1, y1 + 1, x2, y2 - 1, borderArgb);
        graphics.fill(x1 + 1, y1 + 1, x2 - 1, y2 - 1, fillArgb);
    }

    /**
     * Fills the rectangle row by row, each corner row inset along a circle of the radius. The
     * radius is capped at half the smaller side, so a 10 px high chip gets at most 5.
     */
    static void roundedRect(GuiGraphics graphics, int x1, int y1, int x2, int y2, int radius, int argb) {
        int r = Math.max(0, Math.min(radius, Math.min(x2 - x1, y2 - y1) / 2));
        if (r == 0) {
            graphics.fill(x1, y1, x2, y2, argb);
            return;
        }
        for (int row = 0; row < r; row++) {
            double dy = r - row - 0.5;
            int inset = r - (int) Math.round(Math.sqrt(r * r - dy * dy));
            graphics.fill(x1 + inset, y1 + row, x2 - inset, y1 + row + 1, argb);
            graphics.fill(x1 + inset, y2 - row - 1, x2 - inset, y2 - row, argb);
        }
        graphics.fill(x1, y1 + r, x2, y2 - r, argb);
    }
}
