package ru.solrovia.maralyschat.server;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * A player kept by id, for callbacks from the database and AI threads. execute runs on the server
 * thread (at once when already there) with the player currently online under that id, so a respawn
 * clone is used instead of the old entity, and does nothing once the player has left.
 */
public final class OnlinePlayerRef {
    private final MinecraftServer server;
    private final UUID playerId;

    private OnlinePlayerRef(MinecraftServer server, UUID playerId) {
        this.server = server;
        this.playerId = playerId;
    }

    public static OnlinePlayerRef of(ServerPlayer player) {
        return new OnlinePlayerRef(player.getServer(), player.getUUID());
    }

    public void execute(Consumer<ServerPlayer> action) {
        Runnable task = () -> {
            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            if (player != null) action.accept(player);
        };
        if (server.isSameThread()) task.run();
        else server.execute(task);
    }
}
