/*
 * Hands out increasing long values from one shared atomic counter, seeded with the current
 * milliseconds times 1000; reset reseeds it from the clock.
 */
package ru.solrovia.maralyschat.client;

import java.util.concurrent.atomic.AtomicLong;

/** Монотонный локальный счётчик. */
public final class ClientSequence {
    private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() * 1_000L);

    private ClientSequence() {}

    public static long next() {
        return NEXT.getAndIncrement();
    }

    public static void reset() {
        NEXT.set(System.currentTimeMillis() * 1_000L);
    }
}
