// Stand-in for Minecraft's item list: air, diamond and the player head, and any other id made on first use.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Items {
    public static final Item AIR = byId(ResourceLocation.withDefaultNamespace("air"));
    public static final Item DIAMOND = byId(ResourceLocation.withDefaultNamespace("diamond"));
    public static final Item PLAYER_HEAD = byId(ResourceLocation.withDefaultNamespace("player_head"));

    private Items() {
    }

    /** Host side: the registered item of the id, registered now if it is new. */
    public static synchronized Item byId(ResourceLocation id) {
        Item item = BuiltInRegistries.ITEM.getOptional(id).orElse(null);
        return item != null ? item : BuiltInRegistries.ITEM.register(id, new Item(id));
    }
}
