package ru.solrovia.maralyschat.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

final class SolroviaInput extends EditBox {
    SolroviaInput(Font font, int x, int y, int width, int height, Component message) {
        // The height is forced to at least 20 so the centring offset below stays non-negative for
        // normal font heights.
        super(font, x, y, width, Math.max(20, height), message);
        setBordered(false);
        setTextColor(0xF7F7F5);
        setTextColorUneditable(0x999999);
        setTextShadow(false);
        // A non-blank message doubles as the placeholder text.
        if (message != null && !message.getString().isBlank()) setHint(message);
    }

    @Override
    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int border = isFocused() ? SolroviaTheme.ACTIVE_BORDER : SolroviaTheme.MAIN_BORDER;
        int surface = isFocused() ? 0xA20A0A0A : SolroviaTheme.INPUT;
        UiDrawing.drawBorderedRect(graphics, getX(), getY(),
                getX() + width, getY() + height, border, surface);

        int originalY = getY();
        // Y is moved temporarily so `EditBox` draws its line centred. For height 20, (20−9)/2=5
        // pixels down. Restoring Y afterwards keeps hit-testing and layout at the real position.
        setY(originalY + Math.max(0, (height - 9) / 2));
        super.renderWidget(graphics, mouseX, mouseY, partialTick);
        setY(originalY);
    }
}
