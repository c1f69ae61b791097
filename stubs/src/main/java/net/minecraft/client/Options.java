// Stand-in for Minecraft's client Options: the inventory key (E) and the menu background blur among them.
package net.minecraft.client;

public class Options {
    public boolean hideGui;
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", 69, "key.categories.inventory");
    private final OptionInstance<Integer> menuBackgroundBlurriness = new OptionInstance<>(5);

    public Options() {
        KeyMapping.ALL.add(keyInventory);
    }

    public OptionInstance<Integer> menuBackgroundBlurriness() {
        return menuBackgroundBlurriness;
    }

    public int getMenuBackgroundBlurriness() {
        return menuBackgroundBlurriness.get();
    }

    public float getBackgroundOpacity(float fallback) {
        return fallback;
    }
}
