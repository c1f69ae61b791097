// Stand-in for Minecraft's item list: air and diamond, and any other id made on first use.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Items {
    public static final Item AIR = byId(ResourceLocation.withDefaultNamespace("air"));
    public static final Item DIAMOND = byId(ResourceLocation.withDefaultNamespace("diamond"));

    private Items() {
    }

    /** Host side: the registered item of the id, registered now if it is new. */
    public static synchronized Item byId(ResourceLocation id) {
        Item item = BuiltInRegistries.ITEM.getOptional(id).orElse(null);
        return item != null ? item : BuiltInRegistries.ITEM.register(id, new Item(id));
    }
}
