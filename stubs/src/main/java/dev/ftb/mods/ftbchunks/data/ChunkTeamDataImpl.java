// Stand-in for the claims mod's team data: the team that owns claims.
package dev.ftb.mods.ftbchunks.data;

import dev.ftb.mods.ftbchunks.api.ChunkTeamData;
import dev.ftb.mods.ftbteams.api.Team;

public class ChunkTeamDataImpl implements ChunkTeamData {
    private final Team team;

    public ChunkTeamDataImpl(Team team) {
        this.team = team;
    }

    @Override
    public Team getTeam() {
        return team;
    }
}
