// Stand-in for the teams mod's own team of one player.
package dev.ftb.mods.ftbteams.data;

import java.util.UUID;

public class PlayerTeam extends AbstractTeam {
    public PlayerTeam(UUID playerId, String playerName) {
        super(playerId, playerName);
        getMembers().add(playerId);
    }
}
