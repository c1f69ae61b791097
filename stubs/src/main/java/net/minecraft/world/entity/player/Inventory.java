// Stand-in for Minecraft's player Inventory: 36 main slots, 4 armour slots (feet to head) and the offhand.
package net.minecraft.world.entity.player;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

import java.util.List;

public class Inventory extends SimpleContainer {
    public int selected;
    /** The 36 main slots (hotbar first), a live view. */
    public final List<ItemStack> items = getItems().subList(0, 36);

    public Inventory() {
        super(41);
    }

    /** Puts the stack into the first empty main slot; false when there is none. */
    public boolean add(ItemStack stack) {
        for (int slot = 0; slot < 36; slot++) {
            if (getItem(slot).isEmpty()) {
                setItem(slot, stack);
                return true;
            }
        }
        return false;
    }

    /** Armour slot 0 (feet) to 3 (head). */
    public net.minecraft.world.item.ItemStack getArmor(int slot) {
        return getItem(36 + slot);
    }

    public void setChanged() {
    }
}
