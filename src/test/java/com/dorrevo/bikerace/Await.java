package com.dorrevo.bikerace;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * Waits for work on other threads. It does not assert: the caller's own assert after the wait
 * says what was missing.
 */
public final class Await {
    private Await() {
    }

    /** Runs the main looper every 20 ms until done holds, for up to 10 s. */
    public static void until(BooleanSupplier done) throws InterruptedException {
        until(10000, done);
    }

    /** Runs the main looper every 20 ms until done holds, for up to limitMillis. */
    public static void until(long limitMillis, BooleanSupplier done) throws InterruptedException {
        poll(limitMillis, true, done);
    }

    /** Checks done every 20 ms, for up to limitMillis, leaving the main looper alone. */
    public static void offLooper(long limitMillis, BooleanSupplier done) throws InterruptedException {
        poll(limitMillis, false, done);
    }

    private static void poll(long limitMillis, boolean runLooper, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + limitMillis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            if (runLooper) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            Thread.sleep(20);
        }
    }
}
