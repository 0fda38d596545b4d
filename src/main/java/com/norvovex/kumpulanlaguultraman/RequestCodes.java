/*
 * Produces request codes from one static counter shared by every caller in the process.
 */
package com.norvovex.kumpulanlaguultraman;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one on every call, so that two
 * PendingIntents with equal intents never share one and keep their own extras.
 */
public final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger(0);

    private RequestCodes() {
    }

    public static int next() {
        // incrementAndGet is atomic, so concurrent callers get distinct codes; the first code is
        // 1, and past Integer.MAX_VALUE the counter wraps to negative values.
        return lastCode.incrementAndGet();
    }
}
