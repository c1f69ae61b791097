// Stand-in for Minecraft's built-in registries: entity types and items.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

public final class BuiltInRegistries {
    public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>(null);
    public static final Registry<Item> ITEM = Registry.defaulted(net.minecraft.resources.ResourceLocation.withDefaultNamespace("air"));

    private BuiltInRegistries() {
    }
}
