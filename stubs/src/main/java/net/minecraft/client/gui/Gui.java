// Stand-in for Minecraft's Gui: the in-game HUD's chat and its tick counter.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;

public class Gui {
    private final Minecraft minecraft;
    private ChatComponent chat;
    private int tickCount;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Made on first use, with the loaded mods' accessor mixins on it. */
    public ChatComponent getChat() {
        if (chat == null) {
            chat = standin.Mixins.create(ChatComponent.class, minecraft);
        }
        return chat;
    }

    public int getGuiTicks() {
        return tickCount;
    }

    public void tick() {
        tickCount++;
    }
}
