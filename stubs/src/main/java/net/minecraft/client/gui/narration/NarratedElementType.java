// Stand-in for Minecraft's kinds of narrated text.
package net.minecraft.client.gui.narration;

public enum NarratedElementType {
    TITLE,
    HINT
}
