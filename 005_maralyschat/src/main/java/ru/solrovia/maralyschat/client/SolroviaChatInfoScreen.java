/*
 * Shows an information panel about the chat mod over the screen that opened it, and returns to
 * that screen when closed. `panelWidth`, `panelHeight` and `panelTop` derive the layout from the
 * current window size. Both `init` and `render` call them, so after a resize the close button and
 * the drawn text land on the same panel. `render` dims the background, draws the panel with its
 * headings and wrapped paragraphs, and then draws the widgets last so they sit on top.
 */
package ru.solrovia.maralyschat.client;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

public final class SolroviaChatInfoScreen extends Screen {
    private static final int ACCENT = 0xFF5A0A;
    private final Screen parent;

    public SolroviaChatInfoScreen(Screen parent) {
        super(Component.literal("SOLROVIA CHAT"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // The button is the panel width minus 80, capped at 760. The floor of 1 keeps a very
        // narrow panel from giving a zero or negative width. The button sits 54 pixels above the
        // panel's bottom edge.
        int buttonWidth = Math.max(1, Math.min(panelWidth() - 80, 760));
        addRenderableWidget(SolroviaButton.create(
                (width - buttonWidth) / 2, panelTop() + panelHeight() - 54, buttonWidth, 22,
                Component.literal("Закрыть"), ignored -> onClose(), () -> ACCENT));
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(graphics, mouseX, mouseY, partialTick);
        // Drawn after the default background, this translucent black fill darkens the world or
        // parent screen further.
        graphics.fill(0, 0, width, height, 0x50000000);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Widgets are drawn by hand at the end of this method instead of through `super.render`,
        // so the panel and text are painted first and the close button stays visible above them.
        renderBackground(graphics, mouseX, mouseY, partialTick);

        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        int left = (width - panelWidth) / 2;
        int top = panelTop();
        int center = width / 2;
        // The wrap width leaves 48 pixels of margin on each side of the panel but never drops
        // below 120.
        int textWidth = Math.max(120, panelWidth - 96);

        UiDrawing.drawPanel(graphics, left, top, left + panelWidth, top + panelHeight);

        graphics.drawCenteredString(font, "SOLROVIA CHAT", center, top + 42, SolroviaTheme.PRIMARY_TEXT);
        graphics.drawCenteredString(font, "SOLROVIA  •  CHAT SYSTEM", center, top + 72, ACCENT);

        centeredParagraph(graphics,
                "Мод добавляет удобную систему общения с каналами "
                        + "GLOBAL, LOCAL, CLAN и ADMIN.",
                center, top + 118, textWidth, SolroviaTheme.SECONDARY_TEXT, 16);

        centeredParagraph(graphics,
                "Единый чат, клановые каналы, уведомления и настройки для администрации.",
                center, top + 147, textWidth, SolroviaTheme.SECONDARY_TEXT, 16);

        centeredParagraph(graphics,
                "Запрещено переименовывать мод, выдавать его за свой "
                        + "или видоизменять без разрешения автора.",
                center, top + 214, textWidth, SolroviaTheme.PRIMARY_TEXT, 16);

        graphics.drawCenteredString(font,
                "Секретное меню • Правый Shift + Левый Ctrl", center, top + panelHeight - 88,
                SolroviaTheme.SECONDARY_TEXT);

        for (Renderable renderable : renderables) renderable.render(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Splits the text into lines no wider than `maxWidth` and centres each one, moving down by
     * `lineHeight` per line. The callers place paragraphs at fixed offsets, so these offsets do
     * not move when a paragraph wraps.
     */
    private void centeredParagraph(GuiGraphics graphics, String text, int center, int top,
            int maxWidth, int color, int lineHeight) {
        List<FormattedCharSequence> lines = font.split(Component.literal(text), maxWidth);
        for (int index = 0; index < lines.size(); index++) {
            graphics.drawCenteredString(font, lines.get(index), center, top + index * lineHeight, color);
        }
    }

    private int panelWidth() {
        // The clamp on 62% of the width is then capped so 20 pixels remain on each side. For width
        // 1000, 620 is kept. For width 500, 310 is raised to 560 and then capped to 460.
        return Math.min(width - 40, Mth.clamp((int) (width * 0.62F), 560, 1120));
    }

    private int panelHeight() {
        // Same rule for height. For height 400, 256 is raised to 360, and `min(360, 360)` keeps
        // 360.
        return Math.min(height - 40, Mth.clamp((int) (height * 0.64F), 360, 650));
    }

    private int panelTop() {
        return (height - panelHeight()) / 2;
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
