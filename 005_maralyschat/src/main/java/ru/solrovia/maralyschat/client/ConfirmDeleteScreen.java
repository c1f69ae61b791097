/*
 * Asks for confirmation before deleting one message, showing its id trimmed to the box width. Yes
 * returns to the parent and then runs the callback; No and closing only return to the parent. The
 * layout matches the bulk-delete screen but uses a smaller box, 220..360 pixels wide and 110..120
 * high.
 */
package ru.solrovia.maralyschat.client;

import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Компактное подтверждение удаления одного сообщения. */
public final class ConfirmDeleteScreen extends Screen {
    private final Screen parent;
    private final UUID messageId;
    private final Runnable confirmed;

    public ConfirmDeleteScreen(Screen parent, UUID messageId, Runnable confirmed) {
        super(Component.translatable("screen.maralyschat.confirm_delete"));
        this.parent = parent;
        this.messageId = messageId;
        this.confirmed = confirmed;
    }

    @Override
    protected void init() {
        int boxWidth = boxWidth();
        int left = (width - boxWidth) / 2;
        // The width is split as on the bulk screen: a box width of 221 gives 91 pixels for Yes and
        // 92 for No, with the second button taking the odd pixel.
        int buttonWidth = Math.max(1, (boxWidth - 38) / 2);
        int top = (height + boxHeight()) / 2 - 32;
        addRenderableWidget(SolroviaButton.createPrimary(left + 14, top, buttonWidth, 20, Component.translatable("gui.yes"), button -> {
            // The parent is restored before the callback runs, so any screen the callback opens
            // stays on top.
            minecraft.setScreen(parent);
            confirmed.run();
        }));
        addRenderableWidget(SolroviaButton.create(left + 24 + buttonWidth, top, boxWidth - buttonWidth - 38, 20, Component.translatable("gui.no"), button -> minecraft.setScreen(parent)));
    }

    @Override
    public boolean isPauseScreen() { return false; }
    @Override
    public void onClose() { minecraft.setScreen(parent); }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The background is drawn explicitly here, and the widgets are then drawn by iterating
        // renderables instead of calling super.render, so the background is not painted a second
        // time over the panel.
        renderBackground(graphics, mouseX, mouseY, partialTick);
        int boxWidth = boxWidth();
        int boxHeight = boxHeight();
        int left = (width - boxWidth) / 2;
        int top = (height - boxHeight) / 2;
        UiDrawing.drawPanel(graphics, left, top, left + boxWidth, top + boxHeight);
        graphics.fill(left, top + 6, left + 3, top + boxHeight - 6, SolroviaTheme.ACCENT);
        graphics.drawCenteredString(font, Component.translatable("screen.maralyschat.confirm_delete"), width / 2, top + 20, SolroviaTheme.PRIMARY_TEXT);
        graphics.drawCenteredString(font, Component.literal(font.plainSubstrByWidth(messageId.toString(), boxWidth - 28)), width / 2, top + 42, SolroviaTheme.SECONDARY_TEXT);
        for (Renderable renderable : renderables) {
            renderable.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    private int boxWidth() { return Math.max(220, Math.min(360, width - 24)); }
    /**
     * The height is clamped to 110..120 pixels: a 130-pixel screen gives min(120, 106) = 106,
     * which is raised to 110.
     */
    private int boxHeight() { return Math.max(110, Math.min(120, height - 24)); }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The inherited background is drawn first, then the dim overlay covers the whole screen.
        super.renderBackground(graphics, mouseX, mouseY, partialTick);
        graphics.fill(0, 0, width, height, SolroviaTheme.BACKGROUND_DIM);
    }
    @Override
    public void renderTransparentBackground(GuiGraphics graphics) { }
    @Override
    protected void renderBlurredBackground(float partialTick) { super.renderBlurredBackground(partialTick); }
}
