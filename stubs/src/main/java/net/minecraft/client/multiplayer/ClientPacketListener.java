// Stand-in for Minecraft's client connection to the server (present while the local player is in the game).
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}
