// Stand-in for Minecraft's InventoryScreen: the player's survival inventory (opened with the inventory key).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class InventoryScreen extends AbstractContainerScreen<Player> {
    public InventoryScreen(Player player) {
        super(Component.literal("Crafting"));
    }
}
