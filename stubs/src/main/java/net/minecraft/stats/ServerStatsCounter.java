// Stand-in for Minecraft's ServerStatsCounter: a player's statistics (none is counted here, so each reads 0).
package net.minecraft.stats;

public class ServerStatsCounter {
    public int getValue(Stat<?> stat) {
        return 0;
    }
}
