// Stand-in for Minecraft's KeyboardHandler: the clipboard, kept in memory and printed.
package net.minecraft.client;

public class KeyboardHandler {
    private String clipboard = "";

    public void setClipboard(String text) {
        clipboard = text;
        standin.Host.print("[clipboard] " + text);
    }

    public String getClipboard() {
        return clipboard;
    }
}
