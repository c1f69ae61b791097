// Stand-in for Minecraft's ConfirmLinkScreen: asks before a link opens in the browser (here the opened link is printed).
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class ConfirmLinkScreen extends Screen {
    private final Screen parent;
    private final String url;

    private ConfirmLinkScreen(Screen parent, String url, boolean trusted) {
        super(Component.literal(trusted ? "Do you want to open the following link?" : "Are you sure you want to open the following website?"));
        this.parent = parent;
        this.url = url;
    }

    /** A press opens the question over the parent screen. */
    public static Button.OnPress confirmLink(Screen parent, String url, boolean trusted) {
        return button -> Minecraft.getInstance().setScreen(new ConfirmLinkScreen(parent, url, trusted));
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.literal("Open Link"), button -> {
            // This stub prints the link instead of opening the system browser as Minecraft's
            // screen does.
            standin.Host.print("[browser] " + url);
            minecraft.setScreen(parent);
        }).bounds(width / 2 - 155, height / 2 + 10, 150, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Cancel"), button -> onClose())
                .bounds(width / 2 + 5, height / 2 + 10, 150, 20).build());
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, height / 2 - 30, 0xFFFFFFFF);
        graphics.drawCenteredString(font, url, width / 2, height / 2 - 15, 0xFFFFFF55);
    }
}
