// Stand-in for Minecraft's client Options: the inventory key (E), the menu background blur and the GUI scale among them.
package net.minecraft.client;

public class Options {
    public boolean hideGui;
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", 69, "key.categories.inventory");
    private final OptionInstance<Integer> menuBackgroundBlurriness = new OptionInstance<>(5);
    /** The GUI scale; 0 is automatic. */
    private final OptionInstance<Integer> guiScale = new OptionInstance<>(0);

    public Options() {
        KeyMapping.ALL.add(keyInventory);
    }

    public OptionInstance<Integer> menuBackgroundBlurriness() {
        return menuBackgroundBlurriness;
    }

    public OptionInstance<Integer> guiScale() {
        return guiScale;
    }

    public int getMenuBackgroundBlurriness() {
        return menuBackgroundBlurriness.get();
    }

    public float getBackgroundOpacity(float fallback) {
        return fallback;
    }
}
