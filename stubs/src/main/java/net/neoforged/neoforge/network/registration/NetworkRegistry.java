// Stand-in for NeoForge's NetworkRegistry: whether the other side of a connection has a payload channel.
package net.neoforged.neoforge.network.registration;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import standin.Network;

public final class NetworkRegistry {
    private NetworkRegistry() {
    }

    /** Server side: the player's client has the channel. */
    public static boolean hasChannel(ServerGamePacketListenerImpl listener, ResourceLocation id) {
        return Network.hasChannel(id);
    }

    /** Client side: the server has the channel. */
    public static boolean hasChannel(ClientPacketListener listener, ResourceLocation id) {
        return Network.hasChannel(id);
    }
}
