// Stand-in for Minecraft's client Options.
package net.minecraft.client;

public class Options {
    public boolean hideGui;
    private final OptionInstance<Integer> menuBackgroundBlurriness = new OptionInstance<>(5);

    public float getBackgroundOpacity(float fallback) {
        return fallback;
    }

    public OptionInstance<Integer> menuBackgroundBlurriness() {
        return menuBackgroundBlurriness;
    }

    public int getMenuBackgroundBlurriness() {
        return menuBackgroundBlurriness.get();
    }
}
