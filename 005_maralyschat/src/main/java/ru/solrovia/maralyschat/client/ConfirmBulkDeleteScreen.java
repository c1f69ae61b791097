/*
 * Shows a modal confirmation over the parent screen before deleting a list of messages by id. It
 * shows the count and, when there is a single message, that message's id trimmed to the box width.
 * Confirming returns to the parent and then runs the callback; cancelling or closing only returns
 * to the parent. init and render derive the same box size from the screen dimensions, so the
 * buttons line up with the drawn panel.
 */
package ru.solrovia.maralyschat.client;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Подтверждение массового удаления сообщений. */
public final class ConfirmBulkDeleteScreen extends Screen {
    private final Screen parent;
    private final List<UUID> messageIds;
    private final Runnable confirmed;

    public ConfirmBulkDeleteScreen(Screen parent, List<UUID> messageIds, Runnable confirmed) {
        super(Component.literal("Подтверждение удаления"));
        this.parent = parent;
        // The ids are copied, so later changes to the caller's list do not change the count shown.
        this.messageIds = List.copyOf(messageIds);
        this.confirmed = confirmed;
    }

    @Override
    protected void init() {
        int boxWidth = boxWidth();
        int left = (width - boxWidth) / 2;
        // The two buttons share the box width minus 38 pixels of margins and gap. A width of 276
        // gives 119 pixels each, placed at left+14 and left+143, leaving 14 pixels on the right.
        int buttonWidth = Math.max(1, (boxWidth - 38) / 2);
        // The buttons sit 32 pixels above the bottom of the box. A screen height of 240 gives a
        // 136-pixel box ending at 188, so y is 156.
        int y = (height + boxHeight()) / 2 - 32;
        addRenderableWidget(SolroviaButton.createPrimary(left + 14, y, buttonWidth, 20, Component.literal("Удалить"), button -> {
            // Returning to the parent first means any screen the callback opens is not replaced
            // afterwards.
            minecraft.setScreen(parent);
            confirmed.run();
        }));
        addRenderableWidget(SolroviaButton.create(left + 24 + buttonWidth, y, boxWidth - buttonWidth - 38, 20, Component.literal("Отмена"), button -> onClose()));
    }

    @Override
    public boolean isPauseScreen() { return false; }
    @Override
    public void onClose() { minecraft.setScreen(parent); }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Затемнение фона рисуется здесь один раз.
        graphics.fill(0, 0, width, height, SolroviaTheme.BACKGROUND_DIM);
        int boxWidth = boxWidth();
        int boxHeight = boxHeight();
        int left = (width - boxWidth) / 2;
        int top = (height - boxHeight) / 2;
        UiDrawing.drawPanel(graphics, left, top, left + boxWidth, top + boxHeight);
        graphics.fill(left, top + 6, left + 3, top + boxHeight - 6, SolroviaTheme.ACCENT);
        graphics.drawCenteredString(font, "УДАЛЕНИЕ СООБЩЕНИЙ", width / 2, top + 18, SolroviaTheme.PRIMARY_TEXT);
        graphics.drawCenteredString(font, "Будет логически удалено: " + messageIds.size(), width / 2, top + 40, SolroviaTheme.PRIMARY_TEXT);
        graphics.drawCenteredString(font, "Исходный текст останется в защищённом архиве.", width / 2, top + 55, SolroviaTheme.SECONDARY_TEXT);
        if (messageIds.size() == 1) {
            graphics.drawCenteredString(font, font.plainSubstrByWidth(messageIds.getFirst().toString(), boxWidth - 28), width / 2, top + 72, SolroviaTheme.SECONDARY_TEXT);
        }
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * The box is 24 pixels narrower than the screen, clamped to 220..400 pixels, so on a screen
     * narrower than 244 pixels it stays 220 wide.
     */
    private int boxWidth() { return Math.max(220, Math.min(400, width - 24)); }
    private int boxHeight() { return Math.max(120, Math.min(136, height - 24)); }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Стандартный фон не рисуется: затемнение уже нанесено в render().
    }
    @Override
    public void renderTransparentBackground(GuiGraphics graphics) { }
    @Override
    protected void renderBlurredBackground(float partialTick) { }
}
