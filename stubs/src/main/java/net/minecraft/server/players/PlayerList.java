// Stand-in for Minecraft's PlayerList: the online players and their op levels.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, Integer> opLevels = new HashMap<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public int getPlayerCount() {
        return players.size();
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : players) {
            if (player.getUUID().equals(id)) {
                return player;
            }
        }
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) {
            if (player.getGameProfile().getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    public String[] getPlayerNamesArray() {
        return players.stream().map(p -> p.getGameProfile().getName()).toArray(String[]::new);
    }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        standin.Host.print("[broadcast] " + message.getString());
        for (ServerPlayer player : new ArrayList<>(players)) {
            player.sendSystemMessage(message, overlay);
        }
    }

    public void setOpLevel(GameProfile profile, int level) {
        if (level <= 0) {
            opLevels.remove(profile.getId());
        } else {
            opLevels.put(profile.getId(), level);
        }
    }

    public int getOpLevel(GameProfile profile) {
        return opLevels.getOrDefault(profile.getId(), 0);
    }

    public ServerOpList getOps() {
        return new ServerOpList(opLevels);
    }

    public boolean isOp(GameProfile profile) {
        return getOpLevel(profile) > 0;
    }

    public void op(GameProfile profile) {
        // Always level 4 here, whereas Minecraft uses the server's configured op permission level.
        setOpLevel(profile, 4);
    }

    public void deop(GameProfile profile) {
        setOpLevel(profile, 0);
    }

    public void placeNewPlayer(ServerPlayer player) {
        server.getProfileCache().add(player.getGameProfile());
        players.add(player);
    }

    /** The player leaves the game; as in the game, the object left behind counts as removed. */
    public void remove(ServerPlayer player) {
        // Nothing is saved here, unlike Minecraft, which writes the player's data when the player
        // leaves.
        players.remove(player);
        player.discard();
    }
}
