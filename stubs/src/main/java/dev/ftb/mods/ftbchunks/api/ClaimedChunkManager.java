// Stand-in for the claims mod's claim manager API.
package dev.ftb.mods.ftbchunks.api;

import dev.ftb.mods.ftblibrary.math.ChunkDimPos;

public interface ClaimedChunkManager {
    ClaimedChunk getChunk(ChunkDimPos pos);
}
