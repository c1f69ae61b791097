// Stand-in for Minecraft's ServerPlayerGameMode: the player's game mode, the server's default until one is set.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    private final ServerPlayer player;
    private GameType gameMode;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public GameType getGameModeForPlayer() {
        return gameMode != null ? gameMode : player.getServer().getDefaultGameType();
    }

    void setGameModeForPlayer(GameType gameMode) {
        this.gameMode = gameMode;
    }
}
