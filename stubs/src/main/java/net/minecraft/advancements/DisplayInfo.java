// Stand-in for Minecraft's advancement DisplayInfo: title, frame type and whether chat announces it.
package net.minecraft.advancements;

import net.minecraft.network.chat.Component;

public class DisplayInfo {
    private final Component title;
    private final AdvancementType type;
    private final boolean announceChat;

    public DisplayInfo(Component title, AdvancementType type, boolean announceChat) {
        this.title = title;
        this.type = type;
        this.announceChat = announceChat;
    }

    public Component getTitle() {
        return title;
    }

    public AdvancementType getType() {
        return type;
    }

    public boolean shouldAnnounceChat() {
        return announceChat;
    }
}
