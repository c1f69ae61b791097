// Stand-in for Minecraft's Block: a block type with its default state.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final String id;
    private final BlockState defaultState = new BlockState(this);
    private final java.util.Set<net.minecraft.tags.TagKey<Block>> tags;

    @SafeVarargs
    public Block(String id, net.minecraft.tags.TagKey<Block>... tags) {
        this.id = id;
        this.tags = java.util.Set.of(tags);
    }

    /** True when the block is in the tag. */
    public boolean isIn(net.minecraft.tags.TagKey<Block> tag) {
        return tags.contains(tag);
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    public String id() {
        return id;
    }

    @Override
    public String toString() {
        return "Block{" + id + "}";
    }
}
