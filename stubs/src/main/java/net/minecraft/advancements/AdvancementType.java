// Stand-in for Minecraft's AdvancementType: the frame of an advancement and its chat announcement.
package net.minecraft.advancements;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

public enum AdvancementType {
    TASK,
    CHALLENGE,
    GOAL;

    /** "chat.type.advancement.<type>" with the player and the advancement's title. */
    public MutableComponent createAnnouncement(AdvancementHolder advancement, ServerPlayer player) {
        Component title = advancement.value().display().map(DisplayInfo::getTitle).orElse(Component.literal(advancement.id().toString()));
        return Component.translatable("chat.type.advancement." + name().toLowerCase(Locale.ROOT), player.getDisplayName(), title);
    }
}
