package com.mivorio.dev622020.app1024791;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new request code for each PendingIntent, so one doesn't replace another.
 */
public final class RequestCodes {
    /**
     * Codes start at 1001 and are unique only within one process.
     */
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    /**
     * Atomic, so concurrent callers never get the same code.
     */
    public static int next() {
        return last.incrementAndGet();
    }
}
