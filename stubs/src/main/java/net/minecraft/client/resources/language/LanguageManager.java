// Stand-in for Minecraft's LanguageManager: the language chosen in the client's options (en_us unless set).
package net.minecraft.client.resources.language;

public class LanguageManager {
    private String selected = "en_us";

    public String getSelected() {
        return selected;
    }

    public void setSelected(String code) {
        selected = code;
    }
}
