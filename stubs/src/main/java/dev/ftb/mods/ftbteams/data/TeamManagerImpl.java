// Stand-in for the teams mod's server team manager: each player's team, created at login, and the sync to clients.
package dev.ftb.mods.ftbteams.data;

import com.mojang.logging.LogUtils;

import dev.ftb.mods.ftbteams.api.Team;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public class TeamManagerImpl {
    private static final Logger LOGGER = LogUtils.getLogger();

    public static TeamManagerImpl INSTANCE;

    private final MinecraftServer server;
    private final Map<UUID, Team> teamByPlayer = new HashMap<>();
    private int syncCount;

    public TeamManagerImpl(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public Optional<Team> getTeamForPlayer(ServerPlayer player) {
        return getTeamForPlayerID(player.getUUID());
    }

    public Optional<Team> getTeamForPlayerID(UUID playerId) {
        return Optional.ofNullable(teamByPlayer.get(playerId));
    }

    /** Puts the player in the team, leaving any team they were in. */
    public void joinTeam(UUID playerId, Team team) {
        Team old = teamByPlayer.put(playerId, team);
        if (old != null) {
            old.getMembers().remove(playerId);
        }
        team.getMembers().add(playerId);
    }

    public void removePlayer(UUID playerId) {
        Team old = teamByPlayer.remove(playerId);
        if (old != null) {
            old.getMembers().remove(playerId);
        }
    }

    /** Creates the player's own team when the player has none, then syncs it to the player. */
    public void playerLoggedIn(ServerPlayer player, UUID id, String name) {
        AbstractTeam team = (AbstractTeam) teamByPlayer.computeIfAbsent(id, k -> new PlayerTeam(id, name));
        if (player != null) {
            syncAllToPlayer(player, team);
        }
    }

    /** The full team sync a client gets; the stand-in logs it. */
    public void syncAllToPlayer(ServerPlayer player, AbstractTeam selfTeam) {
        syncCount++;
        LOGGER.info("[ftbteams] full sync to {} (own team {}, sync #{})",
                player.getGameProfile().getName(), selfTeam.getShortName(), syncCount);
    }

    public int getSyncCount() {
        return syncCount;
    }
}
