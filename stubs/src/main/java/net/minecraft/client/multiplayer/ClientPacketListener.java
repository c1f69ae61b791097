// Stand-in for Minecraft's ClientPacketListener: the client's connection to the server while in a world.
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}
