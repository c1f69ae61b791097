// Stand-in for Minecraft's client Options.
package net.minecraft.client;

public class Options {
    public boolean hideGui;

    public float getBackgroundOpacity(float fallback) {
        return fallback;
    }
}
