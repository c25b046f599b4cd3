package com.evretec.retro.ringtones;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Distinct ids for this process, used as PendingIntent request codes.
 */
final class IdGenerator {
    private static final AtomicInteger nextId = new AtomicInteger(1);

    private IdGenerator() {
    }

    static int nextId() {
        return nextId.getAndIncrement();
    }
}
