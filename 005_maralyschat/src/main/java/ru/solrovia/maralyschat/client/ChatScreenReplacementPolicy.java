package ru.solrovia.maralyschat.client;

import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;

/** Decides which opening screens SolroviaChatScreen replaces. */
public final class ChatScreenReplacementPolicy {
    private ChatScreenReplacementPolicy() {
    }

    /**
     * True for a chat screen that is not already the mod's own, so reopening SolroviaChatScreen
     * does not loop. False for null and for every other screen.
     */
    public static boolean shouldReplace(Screen screen) {
        return screen instanceof ChatScreen && !(screen instanceof SolroviaChatScreen);
    }
}
