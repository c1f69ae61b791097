// Stand-in for the claims mod's claimed chunk: its position and owning team data.
package dev.ftb.mods.ftbchunks.data;

import dev.ftb.mods.ftbchunks.api.ClaimedChunk;
import dev.ftb.mods.ftblibrary.math.ChunkDimPos;

public class ClaimedChunkImpl implements ClaimedChunk {
    private final ChunkDimPos pos;
    private final ChunkTeamDataImpl teamData;

    public ClaimedChunkImpl(ChunkDimPos pos, ChunkTeamDataImpl teamData) {
        this.pos = pos;
        this.teamData = teamData;
    }

    @Override
    public ChunkDimPos getPos() {
        return pos;
    }

    @Override
    public ChunkTeamDataImpl getTeamData() {
        return teamData;
    }
}
