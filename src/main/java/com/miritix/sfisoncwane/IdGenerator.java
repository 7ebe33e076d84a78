/*
 * Keeps one process-wide counter that starts at 1; getAndIncrement gives each caller a different
 * id across threads until it wraps past Integer.MAX_VALUE.
 */
package com.miritix.sfisoncwane;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes, each one new, so PendingIntents do not replace each other. */
public final class IdGenerator {

    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private IdGenerator() {
    }

    public static int nextId() {
        return NEXT.getAndIncrement();
    }
}
