// Stand-in for Minecraft's Stats: the custom statistic type and the play-time statistic.
package net.minecraft.stats;

import net.minecraft.resources.ResourceLocation;

public final class Stats {
    public static final ResourceLocation PLAY_TIME = ResourceLocation.withDefaultNamespace("play_time");
    public static final StatType<ResourceLocation> CUSTOM = new StatType<>();

    private Stats() {
    }
}
