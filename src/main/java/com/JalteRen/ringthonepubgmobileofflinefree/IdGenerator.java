/*
 * A process-wide atomic counter: ids start at 1 and stay unique across threads until the int
 * wraps.
 */
package com.JalteRen.ringthonepubgmobileofflinefree;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes for PendingIntents, a new one each call. */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
