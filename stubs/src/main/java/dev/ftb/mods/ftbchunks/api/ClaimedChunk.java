// Stand-in for the claims mod's claimed chunk.
package dev.ftb.mods.ftbchunks.api;

import dev.ftb.mods.ftblibrary.math.ChunkDimPos;

public interface ClaimedChunk {
    ChunkDimPos getPos();

    ChunkTeamData getTeamData();
}
