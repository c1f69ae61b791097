// Stand-in for Minecraft's block tags.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    public static final TagKey<Block> BEDS = TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("beds"));

    private BlockTags() {
    }
}
