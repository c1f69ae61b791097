// Stand-in for Minecraft's MessageSignature: the signature of a signed chat message (never made here).
package net.minecraft.network.chat;

public record MessageSignature(byte[] bytes) {
}
