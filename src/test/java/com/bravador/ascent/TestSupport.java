/*
 * Shared helpers: idleUntil waits for an answer from another thread while draining the main
 * looper, and goOffline removes the active network.
 */
package com.bravador.ascent;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

final class TestSupport {

    /** Runs the main looper until the answer from another thread (Volley's) has arrived. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Returns at once if done is already true; otherwise it checks every 20 ms, for up to 10
        // s, and idles the looper each time so posted answers are delivered.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, network checks report offline.
        shadowOf(cm).setActiveNetworkInfo(null);
    }
}
