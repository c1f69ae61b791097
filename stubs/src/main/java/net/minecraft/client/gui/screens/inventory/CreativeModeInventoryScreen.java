// Stand-in for Minecraft's CreativeModeInventoryScreen: the player's creative inventory.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class CreativeModeInventoryScreen extends AbstractContainerScreen<Player> {
    public CreativeModeInventoryScreen(Player player) {
        super(Component.empty());
    }
}
