// Stand-in for blaze3d's Window: the game window, known to GLFW by its handle, with its GUI scale and GUI-scaled size.
package com.mojang.blaze3d.platform;

public class Window {
    private final int width;
    private final int height;
    private int guiScaledWidth;
    private int guiScaledHeight;

    /** A window of width × height pixels at GUI scale 1. */
    public Window(int width, int height) {
        this.width = width;
        this.height = height;
        setGuiScale(1);
    }

    public long getWindow() {
        return 1L;
    }

    /** The GUI-scaled size is the window's size divided by the scale, rounded up. */
    public void setGuiScale(double scale) {
        guiScaledWidth = (int) Math.ceil(width / scale);
        guiScaledHeight = (int) Math.ceil(height / scale);
    }

    public int getGuiScaledWidth() {
        return guiScaledWidth;
    }

    public int getGuiScaledHeight() {
        return guiScaledHeight;
    }
}
