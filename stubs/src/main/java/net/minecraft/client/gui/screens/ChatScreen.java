// Stand-in for Minecraft's ChatScreen: the chat input; Enter posts ClientChatEvent and sends what is left to the server.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.client.event.ClientChatEvent;
import net.neoforged.neoforge.common.NeoForge;

public class ChatScreen extends Screen {
    private final String initial;
    protected EditBox input;

    public ChatScreen(String initial) {
        super(Component.translatable("chat_screen.title"));
        this.initial = initial;
    }

    @Override
    protected void init() {
        input = new EditBox(font, 4, height - 12, width - 4, 12, Component.translatable("chat.editBox"));
        input.setMaxLength(256);
        input.setValue(initial);
        addRenderableWidget(input);
        setFocused(input);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 257 || keyCode == 335) {
            handleChatInput(input.getValue());
            minecraft.setScreen(null);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /** A command runs as the local player's; other text goes through ClientChatEvent and, unless cancelled, to the server chat. */
    public void handleChatInput(String text) {
        String message = text.strip();
        if (message.isEmpty()) {
            return;
        }
        if (!message.startsWith("/")) {
            ClientChatEvent event = NeoForge.EVENT_BUS.post(new ClientChatEvent(message));
            if (event.isCanceled()) {
                return;
            }
            message = event.getMessage();
        }
        ServerPlayer player = minecraft.player == null ? null
                : standin.Host.get().getServer().getPlayerList().getPlayer(minecraft.player.getUUID());
        if (player != null) {
            // This stub hands the text straight to the local server for the player, with no
            // network packet and no entry in the sent-message history, unlike Minecraft's
            // ChatScreen.
            standin.Host.get().say(player, message);
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(2, height - 14, width - 2, height - 2, 0x80000000);
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }
}
