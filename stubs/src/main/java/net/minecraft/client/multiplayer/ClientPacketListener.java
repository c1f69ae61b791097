// Stand-in for Minecraft's ClientPacketListener: the client's connection while in a world, with the players the server lists as online.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.List;

public class ClientPacketListener {
    public Collection<?> getOnlinePlayers() {
        return standin.Host.get().getServer() == null ? List.of() : standin.Host.get().getServer().getPlayerList().getPlayers();
    }
}
