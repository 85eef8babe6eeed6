/*
 * Runs one backend server process for the whole test run, and gives tests helpers that pump the
 * Robolectric main looper until a Net callback lands. start launches the server with a fixed admin
 * key, notice and version settings. It keeps the process and its down list in the system
 * properties, so a later start with the same list reuses that process and a different list
 * restarts it. call hands a fresh Got to a Net method, and then waits through await until done is
 * set.
 */
package com.selvario.tapkit;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;

/** Starts the backend stand-in once per test JVM, and waits for the app's callbacks. */
final class TestBackend {
    static final String ADMIN_KEY = "test-admin-key";
    static final String NOTICE = "新版上线，欢迎反馈";
    private static final String PROP = "tapkit.test.backend";

    static void start() { start(""); }

    /** down: server names whose handshakes the backend refuses. */
    static synchronized void start(String down) {
        try {
            // Kept in the system properties, which every Robolectric sandbox shares.
            Object[] cur = (Object[]) System.getProperties().get(PROP);
            // The process is reused only when it still runs and was started with the same down
            // list. For example, start() after start("x") finds "" unequal to "x", so it restarts
            // the server.
            if (cur != null && ((Process) cur[0]).isAlive() && down.equals(cur[1])) return;
            // Waiting for the old process to end means it is gone before the new server starts
            // with the same settings.
            if (cur != null) { ((Process) cur[0]).destroy(); ((Process) cur[0]).waitFor(); }
            String dir = System.getProperty("backend.dir");
            ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "-Djava.awt.headless=true", "-cp", dir + "/json.jar", "stubs/backend/Backend.java");
            pb.environment().put("TAPKIT_KEYSTORE", dir + "/cert/server.p12");
            pb.environment().put("TAPKIT_ADMIN_KEY", ADMIN_KEY);
            pb.environment().put("TAPKIT_NOTICE", NOTICE);
            pb.environment().put("TAPKIT_VERSION_CODE", "2");
            pb.environment().put("TAPKIT_VERSION_NAME", "1.1");
            pb.environment().put("TAPKIT_VERSION_URL", "https://api.service.example/download/tapkit.apk");
            pb.environment().put("TAPKIT_DOWN_HOSTS", down);
            pb.redirectErrorStream(true);
            Process p = pb.start();
            BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
            StringBuilder seen = new StringBuilder();
            // This blocks until the ready line arrives, keeping every earlier line for the error
            // message. If the process dies first, readLine gives null and the loop stops.
            for (String line; (line = r.readLine()) != null && !line.contains("backend ready"); ) seen.append(line).append('\n');
            if (!p.isAlive()) throw new IllegalStateException("backend did not start:\n" + seen);
            // Output is read on and thrown away, so the child never stalls on a full output pipe.
            Thread drain = new Thread(() -> { try { while (r.readLine() != null) { } } catch (Exception ignored) { } });
            drain.setDaemon(true);
            drain.start();
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
            System.getProperties().put(PROP, new Object[]{p, down});
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Each test is a device of its own, so the backend's device state doesn't leak between tests. */
    static void freshDevice(Context c) {
        // A random 32-hex-digit id replaces the stored device value. commit writes it before
        // returning, so the next Net call already sees it.
        Net.prefs(c).edit().putString("device", UUID.randomUUID().toString().replace("-", "")).commit();
    }

    /** Runs the main looper until cond holds. */
    static void await(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** One Net call's answer. */
    static final class Got implements Net.Cb {
        /**
         * done is written last in done(), so a thread that sees done true also sees ok, data and
         * err.
         */
        volatile boolean done, ok;
        volatile JSONObject data;
        volatile String err;
        @Override public void done(boolean ok, JSONObject data, String err) {
            this.ok = ok; this.data = data; this.err = err; done = true;
        }
    }

    /**
     * c must pass the given Cb to a Net method. call returns once that Cb has run, or throws
     * AssertionError after 20 seconds.
     */
    static Got call(Consumer<Net.Cb> c) {
        Got g = new Got();
        c.accept(g);
        await(() -> g.done);
        return g;
    }
}
