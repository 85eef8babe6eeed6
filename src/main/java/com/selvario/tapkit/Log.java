/*
 * Keeps an in-memory list of the 60 most recent log lines, each stamped with the time and a level
 * marker, and forwards each new line to one optional listener. recent reads the tail of the list
 * under the same lock that add writes under.
 */
package com.selvario.tapkit;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Log {
    public interface Sink {
        void onLog(String line);
    }

    private static final int MAX = 60;
    private static final List<String> lines = new ArrayList<>();
    /**
     * Held weakly so a registered listener can be garbage-collected without a call to
     * setSink(null). Once the reference is cleared, lines are no longer delivered.
     */
    private static WeakReference<Sink> sinkRef;

    public static void ok(String msg) {
        add("✅ " + msg);
    }

    public static void info(String msg) {
        add("· " + msg);
    }

    public static void err(String msg) {
        add("⚠ " + msg);
    }

    public static void setSink(Sink s) {
        sinkRef = s == null ? null : new WeakReference<>(s);
    }

    public static String recent(int n) {
        synchronized (lines) {
            StringBuilder sb = new StringBuilder();
            for (int i = Math.max(0, lines.size() - n); i < lines.size(); i++) {
                sb.append(lines.get(i)).append('\n');
            }
            return sb.toString();
        }
    }

    private static void add(String msg) {
        String t = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()) + "  " + msg;
        synchronized (lines) {
            lines.add(t);
            // Drops the oldest lines from the front until at most MAX remain.
            while (lines.size() > MAX) {
                lines.remove(0);
            }
        }
        // The sink is called outside the lock, on the thread that logged. Its exceptions are
        // dropped so a failing listener cannot make logging throw.
        Sink s = sinkRef == null ? null : sinkRef.get();
        if (s != null) {
            try {
                s.onLog(t);
            } catch (Exception ignored) {
            }
        }
    }
}
