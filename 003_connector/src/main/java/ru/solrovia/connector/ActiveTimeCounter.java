/*
 * Counts a player's active game ticks. Each observe call credits the ticks since the previous
 * observation, but only up to the AFK timeout past the last activity tick, and activeSeconds turns
 * the running total into whole seconds at 20 ticks each.
 */
package ru.solrovia.connector;

import java.util.concurrent.atomic.AtomicLong;

final class ActiveTimeCounter {
    private final long afkTimeoutTicks;
    private final AtomicLong cumulativeActiveTicks = new AtomicLong();
    private volatile long lastActivityTick;
    private volatile long lastObservedTick;

    ActiveTimeCounter(long initialTick, long afkTimeoutTicks) {
        lastActivityTick = initialTick;
        lastObservedTick = initialTick;
        this.afkTimeoutTicks = Math.max(1L, afkTimeoutTicks);
    }

    synchronized void observe(long nowTick, boolean activeNow) {
        if (nowTick > lastObservedTick) {
            // Saturates instead of overflowing. With last activity 100 and timeout 6000, credit
            // stops at tick 6100, so observing at 7000 from 100 adds 6000.
            long activeUntil = lastActivityTick > Long.MAX_VALUE - afkTimeoutTicks
                    ? Long.MAX_VALUE : lastActivityTick + afkTimeoutTicks;
            long acceptedUntil = Math.min(nowTick, activeUntil);
            if (acceptedUntil > lastObservedTick) {
                cumulativeActiveTicks.addAndGet(acceptedUntil - lastObservedTick);
            }
            lastObservedTick = nowTick;
        }

        // Activity is applied after crediting, so it extends the timeout only for later intervals.
        if (activeNow) {
            lastActivityTick = Math.max(lastActivityTick, nowTick);
        }
    }

    synchronized void markActive(long nowTick) {
        if (nowTick > lastObservedTick) {
            observe(nowTick, true);
        } else {
            lastActivityTick = Math.max(lastActivityTick, nowTick);
        }
    }

    long activeSeconds() {
        return cumulativeActiveTicks.get() / 20L;
    }
}
