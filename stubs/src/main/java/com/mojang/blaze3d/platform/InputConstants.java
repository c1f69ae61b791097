// Stand-in for blaze3d's InputConstants: key kinds and the key state of the stand-in keyboard.
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;

public final class InputConstants {
    public static final int UNKNOWN_KEY = -1;

    private InputConstants() {
    }

    public static boolean isKeyDown(long window, int key) {
        return GLFW.glfwGetKey(window, key) == GLFW.GLFW_PRESS;
    }

    public enum Type {
        KEYSYM,
        SCANCODE,
        MOUSE
    }
}
