/*
 * Checks the in-memory log buffer with its optional sink, and Safe's guarded runners, which log a
 * caught throwable instead of rethrowing it and write its trace to a file. Log's state is static
 * and shared across tests, so the sink is cleared again before the first test ends.
 */
package com.selvario.tapkit;

import static org.junit.Assert.*;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogSafeTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test public void logKeepsTheLastSixtyAndFeedsTheSink() {
        List<String> got = new ArrayList<>();
        Log.Sink sink = got::add;
        Log.setSink(sink);
        for (int i = 1; i <= 70; i++) Log.info("line " + i);
        String[] lines = Log.recent(100).split("\n");
        assertEquals(60, lines.length);
        assertTrue(lines[0].endsWith("· line 11"));
        assertTrue(lines[59].endsWith("· line 70"));
        assertEquals(70, got.size());
        // With the sink cleared, lines still enter the buffer but no longer reach the list.
        Log.setSink(null);
        Log.err("after");
        assertEquals(70, got.size());
        assertTrue(Log.recent(1).contains("⚠ after"));
    }

    @Test public void safeRecordsAndWritesTheTrace() throws Exception {
        Safe.ctx(ctx);
        assertTrue(Safe.ok("无事", () -> {}));
        // ok reports a failure as false; the throwable is logged with its label rather than
        // thrown.
        assertFalse(Safe.ok("出错", () -> { throw new IllegalStateException("boom"); }));
        Safe.run("再错", () -> { throw new IllegalArgumentException("bad"); });
        assertTrue(Log.recent(2).contains("出错 已拦截: java.lang.IllegalStateException: boom"));
        String file = new String(Files.readAllBytes(new File(ctx.getExternalFilesDir(null), "safe_last.txt").toPath()), "UTF-8");
        // Each caught failure rewrites safe_last.txt, so it holds the latest one, from run,
        // starting with its label line.
        assertTrue(file.startsWith("再错\njava.lang.IllegalArgumentException: bad"));
        assertEquals("IOException: closed", Safe.brief(new java.io.IOException("closed")));
    }
}
