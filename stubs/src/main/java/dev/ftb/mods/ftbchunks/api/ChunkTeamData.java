// Stand-in for the claims mod's per-team claim data.
package dev.ftb.mods.ftbchunks.api;

import dev.ftb.mods.ftbteams.api.Team;

public interface ChunkTeamData {
    Team getTeam();
}
