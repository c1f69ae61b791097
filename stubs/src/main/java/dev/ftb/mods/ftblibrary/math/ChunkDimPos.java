// Stand-in for the library mod's ChunkDimPos: a chunk position within a dimension.
package dev.ftb.mods.ftblibrary.math;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public record ChunkDimPos(ResourceKey<Level> dimension, int x, int z) {
    public ChunkDimPos(ResourceKey<Level> dimension, ChunkPos pos) {
        this(dimension, pos.x, pos.z);
    }

    public ChunkDimPos(Level level, BlockPos pos) {
        this(level.dimension(), new ChunkPos(pos));
    }

    public ChunkPos chunkPos() {
        return new ChunkPos(x, z);
    }
}
