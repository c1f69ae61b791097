// Stand-in for Minecraft's Advancement: only its optional display (title, frame, chat announcement).
package net.minecraft.advancements;

import java.util.Optional;

public record Advancement(Optional<DisplayInfo> display) {
}
