// Stand-in for Minecraft's AbstractContainerScreen: a screen with a 176 by 166 container panel in its middle.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public abstract class AbstractContainerScreen<T> extends Screen {
    protected int imageWidth = 176;
    protected int imageHeight = 166;
    protected int leftPos;
    protected int topPos;

    protected AbstractContainerScreen(Component title) {
        super(title);
    }

    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    public int getGuiLeft() {
        return leftPos;
    }

    public int getGuiTop() {
        return topPos;
    }

    public int getXSize() {
        return imageWidth;
    }

    /** The dimmed world, then the grey panel with the title. */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(graphics, mouseX, mouseY, partialTick);
        // A plain grey panel here, where Minecraft's screen has each subclass draw its own
        // background through renderBg.
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xFFC6C6C6);
        graphics.drawString(font, title.getString(), leftPos + 8, topPos + 6, 0xFF404040, false);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
