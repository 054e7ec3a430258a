package com.evrorex.bibliotheca;

import android.os.Looper;

import com.evrorex.bibliotheca.stubserver.StubServer;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** For every test: the server stand-in, and waiting for work that ends on the main thread. */
public final class TestSupport {

    private TestSupport() {
    }

    /** The shared server with its data as shipped; sets bibliotheca.api to it. */
    public static StubServer server() {
        StubServer server = StubServer.shared();
        server.reset();
        return server;
    }

    /** Runs the main looper (and its clock) until the condition holds, for at most about 15 s. */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 750; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }
}
