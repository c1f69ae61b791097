// Stand-in for Minecraft's server-side player connection: disconnecting a player.
package net.minecraft.server.network;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    private final MinecraftServer server;
    private final ServerPlayer player;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    public int latency() {
        return 0;
    }

    /** Kicks the player: prints the reason and logs the player out. */
    public void disconnect(Component reason) {
        standin.Host.print("[kick " + player.getGameProfile().getName() + "] " + reason.getString());
        standin.Host.get().leave(player);
    }
}
