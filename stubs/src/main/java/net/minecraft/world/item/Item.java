// Stand-in for Minecraft's Item: an item type known by its id.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;

public class Item {
    private final ResourceLocation id;

    public Item(ResourceLocation id) {
        this.id = id;
    }

    public ResourceLocation getId() {
        return id;
    }

    public net.minecraft.core.Holder.Reference<Item> builtInRegistryHolder() {
        return new net.minecraft.core.Holder.Reference<>(net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.ITEM, id), this);
    }

    /** Every stand-in item stacks to 64. */
    public int getDefaultMaxStackSize() {
        return 64;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
