package ru.solrovia.maralyschat.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

import org.lwjgl.glfw.GLFW;

/**
 * Defaults are Left, Right and Tab, all rebindable. Tab also drives vanilla completion, and
 * SolroviaChatScreen passes it on when no mention completes.
 */
public final class SolroviaKeyMappings {
    /**
     * The translation key names the mapping in the controls menu. `key.categories.maralyschat`
     * groups all three under one heading.
     */
    public static final KeyMapping PREVIOUS_CHANNEL = new KeyMapping(
            "key.maralyschat.previous_channel", InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_LEFT, "key.categories.maralyschat");

    public static final KeyMapping NEXT_CHANNEL = new KeyMapping(
            "key.maralyschat.next_channel", InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_RIGHT, "key.categories.maralyschat");

    public static final KeyMapping COMPLETE_AI = new KeyMapping(
            "key.maralyschat.complete_ai", InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_TAB, "key.categories.maralyschat");

    private SolroviaKeyMappings() {
    }

    /**
     * Registers every mapping declared above. A constant added but not registered here would not
     * show up in the controls menu.
     */
    public static void register(RegisterKeyMappingsEvent event) {
        event.register(PREVIOUS_CHANNEL);
        event.register(NEXT_CHANNEL);
        event.register(COMPLETE_AI);
    }
}
