package com.selvoza.feelic;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

import standin.backend.StandInBackend;

import org.junit.After;
import org.junit.Before;

/**
 * Base of the tests that reach the stand-in backend: a fresh server for each test, and a bounded
 * wait for Retrofit's answers, which arrive on the main looper.
 */
public abstract class AppTest {

    @Before
    public void startBackend() {
        StandInBackend.start();
    }

    @After
    public void stopBackend() {
        StandInBackend.stop();
    }

    public static void await(Callable<Boolean> done) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!done.call()) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
