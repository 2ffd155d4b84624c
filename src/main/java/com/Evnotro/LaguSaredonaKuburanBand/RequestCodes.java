package com.Evnotro.LaguSaredonaKuburanBand;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one each call, so no two replace each other.
 */
public final class RequestCodes {

    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {
    }

    public static int next() {
        // Atomic, so two threads never get the same code; it starts at 1 and wraps to
        // Integer.MIN_VALUE after Integer.MAX_VALUE calls.
        return last.incrementAndGet();
    }
}
