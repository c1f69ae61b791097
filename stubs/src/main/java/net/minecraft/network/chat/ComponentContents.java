// Stand-in for Minecraft's component contents: the own text of one component, without its siblings.
package net.minecraft.network.chat;

public interface ComponentContents {
    String text();
}
