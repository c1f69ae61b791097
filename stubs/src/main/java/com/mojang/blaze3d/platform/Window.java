// Stand-in for blaze3d's Window: the game window, known to GLFW by its handle.
package com.mojang.blaze3d.platform;

public class Window {
    public long getWindow() {
        return 1L;
    }
}
