// Stand-in for Minecraft's FittingMultiLineTextWidget: text wrapped to the widget's width, the lines that fit its height shown.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class FittingMultiLineTextWidget extends AbstractWidget {
    private final Font font;

    public FittingMultiLineTextWidget(int x, int y, int width, int height, Component message, Font font) {
        super(x, y, width, height, message);
        this.font = font;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int y = getY();
        for (FormattedCharSequence line : font.split(getMessage(), width)) {
            // Lines past the bottom are cut off in this stub, where Minecraft's widget lets them
            // be scrolled to.
            if (y + font.lineHeight > getBottom()) {
                break;
            }
            graphics.drawString(font, line, getX(), y, 0xFFFFFFFF, false);
            y += font.lineHeight;
        }
    }
}
