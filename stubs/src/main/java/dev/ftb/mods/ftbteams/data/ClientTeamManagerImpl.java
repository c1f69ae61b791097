// Stand-in for the teams mod's client team manager: the players the client knows and its own identity.
package dev.ftb.mods.ftbteams.data;

import dev.ftb.mods.ftbteams.api.client.KnownClientPlayer;

import net.minecraft.client.Minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ClientTeamManagerImpl {
    private final Map<UUID, KnownClientPlayer> knownPlayers = new HashMap<>();
    private KnownClientPlayer selfKnownPlayer;
    private UUID selfTeamId;

    public void addKnownPlayer(KnownClientPlayer player) {
        knownPlayers.put(player.id(), player);
    }

    /** Finds the local player among the known players by the session's profile id. */
    public void initSelfDetails(UUID selfTeamId) {
        this.selfTeamId = selfTeamId;
        UUID self = Minecraft.getInstance().getUser().getProfileId();
        selfKnownPlayer = knownPlayers.get(self);
    }

    public KnownClientPlayer self() {
        return selfKnownPlayer;
    }

    public UUID selfTeamId() {
        return selfTeamId;
    }
}
