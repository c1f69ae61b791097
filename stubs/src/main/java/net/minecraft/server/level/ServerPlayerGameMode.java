// Stand-in for Minecraft's ServerPlayerGameMode: the player's game mode, the server's default.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    private final ServerPlayer player;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public GameType getGameModeForPlayer() {
        return player.getServer().getDefaultGameType();
    }
}
