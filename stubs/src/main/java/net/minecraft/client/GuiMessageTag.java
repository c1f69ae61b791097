// Stand-in for Minecraft's GuiMessageTag: the coloured mark beside a chat line and its hover text.
package net.minecraft.client;

import net.minecraft.network.chat.Component;

public record GuiMessageTag(int indicatorColor, Icon icon, Component text, String logTag) {
    public enum Icon {
    }
}
