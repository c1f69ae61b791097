// Stand-in for Minecraft's LanguageManager: the language chosen in the client's options (en_us here).
package net.minecraft.client.resources.language;

public class LanguageManager {
    public String getSelected() {
        return "en_us";
    }
}
