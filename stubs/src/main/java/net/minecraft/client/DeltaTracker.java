// Stand-in for Minecraft's DeltaTracker: the partial tick of a frame (always a whole tick here).
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ONE = partialTickBound -> 1.0F;

    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
