/*
 * Exercises CrashGuard's event log and last-run diagnosis directly against the app's files
 * directory, without any activity.
 */
package com.selvario.tapkit;

import static org.junit.Assert.*;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashGuardTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test public void eventLogKeepsFortyOneLinesAndResetsPastFourThousandBytes() throws Exception {
        // Fifty events go in, but only the newest 41 lines remain, with event 49 last.
        for (int i = 0; i < 50; i++) CrashGuard.event(ctx, "事件 " + i);
        String[] lines = CrashGuard.events(ctx).split("\n");
        assertEquals(41, lines.length);
        assertTrue(lines[40].endsWith("事件 49"));
        // After events.txt is filled with 4000 bytes, the next event starts the log over, leaving
        // only that one line.
        try (FileOutputStream out = new FileOutputStream(new File(ctx.getFilesDir(), "events.txt"))) {
            out.write(new byte[4000]);
        }
        CrashGuard.event(ctx, "新的");
        assertEquals(1, CrashGuard.events(ctx).split("\n").length);
    }

    @Test public void lastRunDiagnosisTellsARunThatBrokeOff() {
        assertEquals("", CrashGuard.lastRunDiagnosis(ctx));
        // A heartbeat with no later stop produces the diagnosis. A stop event clears it, and a new
        // heartbeat after the stop brings it back, so only the latest run counts.
        CrashGuard.event(ctx, "运行心跳 示例");
        assertTrue(CrashGuard.lastRunDiagnosis(ctx).startsWith("上次脚本跑到 "));
        CrashGuard.event(ctx, "脚本停止 示例");
        assertEquals("", CrashGuard.lastRunDiagnosis(ctx));
        CrashGuard.event(ctx, "运行心跳 又一轮");
        assertFalse(CrashGuard.lastRunDiagnosis(ctx).isEmpty());
    }
}
