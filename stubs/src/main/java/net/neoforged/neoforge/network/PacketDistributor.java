// Stand-in for NeoForge's PacketDistributor: sends payloads between the local client and the integrated server.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

import standin.Network;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... more) {
        Network.toClient(player, payload);
        for (CustomPacketPayload next : more) {
            Network.toClient(player, next);
        }
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... more) {
        Network.toServer(payload);
        for (CustomPacketPayload next : more) {
            Network.toServer(next);
        }
    }
}
