/*
 * Keeps two small text files in the app's private files directory: the last uncaught crash report,
 * and a rolling event log of recent lines. install chains a process-wide default handler that
 * saves the stack trace and then hands the crash to the handler that was set before it. The
 * readers return an empty string when a file is missing or any read fails, so callers can use the
 * result directly. lastRunDiagnosis reads the event log and reports a run whose last heartbeat
 * line has no later stop line.
 */
package com.selvario.tapkit;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CrashGuard {
    private static final String FILE = "crash_last.txt";
    /**
     * Set by the first install call, so later calls return before touching the default handler and
     * the handler is never chained onto itself.
     */
    private static boolean installed;

    public static void install(final Context ctx) {
        if (installed) {
            return;
        }
        installed = true;
        // The application context is kept so the handler does not hold on to the passed-in context
        // and can still reach getFilesDir when a crash happens.
        final Context app = ctx.getApplicationContext();
        // Captured before the replacement so the earlier handler still runs after the report is
        // saved.
        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandlerRelay(app, prev, 0));
    }

    /** install's handler: writes the stack trace to a file, then hands over to prev. */
    public static void onUncaughtException(Context app, Thread.UncaughtExceptionHandler prev, Thread t, Throwable e) {
        try {
            StringWriter sw = new StringWriter();
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            sw.write(fmt.format(new Date()) + "  线程 " + t.getName() + "\n");
            e.printStackTrace(new PrintWriter(sw));
            String s = sw.toString();
            // Caps the report at 8000 characters. The write below overwrites the file, so only
            // the latest crash is kept.
            if (s.length() > 8000) {
                s = s.substring(0, 8000);
            }
            try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), FILE))) {
                out.write(s.getBytes("UTF-8"));
            }
        } catch (Throwable ignored) {
        }
        // Any failure while writing was swallowed above, so the previous handler is reached
        // even if saving the report fails.
        if (prev != null) {
            prev.uncaughtException(t, e);
        }
    }

    public static String last(Context ctx) {
        try {
            File f = new File(ctx.getFilesDir(), FILE);
            if (!f.exists()) {
                return "";
            }
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            FileInputStream in = new FileInputStream(f);
            byte[] buf = new byte[4096];
            // read returns -1 at end of file, which ends the loop.
            for (int n; (n = in.read(buf)) > 0;) {
                bo.write(buf, 0, n);
            }
            in.close();
            String s = new String(bo.toByteArray(), "UTF-8");
            // Callers get at most the first 2500 characters of the saved report.
            return s.length() > 2500 ? s.substring(0, 2500) : s;
        } catch (Throwable e) {
            return "";
        }
    }

    public static void clear(Context ctx) {
        try {
            // The boolean result of delete is ignored, so clearing when no report exists does
            // nothing.
            new File(ctx.getFilesDir(), FILE).delete();
        } catch (Throwable ignored) {
        }
    }

    private static final String EVENTS = "events.txt";

    public static void event(Context ctx, String msg) {
        try {
            File f = new File(ctx.getFilesDir(), EVENTS);
            String line = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.US).format(new Date()) + "  " + msg + "\n";
            String all = "";
            // Once the file reaches 4000 bytes it is not read at all, so all stays empty and the
            // file is rewritten with only the new line. This resets an oversized log instead of
            // trimming it.
            if (f.exists() && f.length() < 4000) {
                FileInputStream in = new FileInputStream(f);
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0;) {
                    b.write(buf, 0, n);
                }
                in.close();
                all = new String(b.toByteArray(), "UTF-8");
            }
            String[] ls = all.split("\n");
            // Keep only the last 40 lines, then append the new one.
            StringBuilder keep = new StringBuilder();
            for (int i = Math.max(0, ls.length - 40); i < ls.length; i++) {
                if (!ls[i].isEmpty()) {
                    keep.append(ls[i]).append("\n");
                }
            }
            keep.append(line);
            // Overwrites the file with the kept lines plus the new one, so it never holds more
            // than 41 lines.
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(keep.toString().getBytes("UTF-8"));
            }
        } catch (Throwable ignored) {
        }
    }

    public static String events(Context ctx) {
        try {
            File f = new File(ctx.getFilesDir(), EVENTS);
            if (!f.exists()) {
                return "";
            }
            FileInputStream in = new FileInputStream(f);
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0;) {
                b.write(buf, 0, n);
            }
            in.close();
            return new String(b.toByteArray(), "UTF-8");
        } catch (Throwable e) {
            return "";
        }
    }

    public static String lastRunDiagnosis(Context ctx) {
        try {
            String e = events(ctx);
            if (e.isEmpty()) {
                return "";
            }
            String beat = null;
            String stop = null;
            // Scans every event line and remembers the last heartbeat line and the last stop line
            // written after it.
            for (String line : e.split("\n")) {
                if (line.contains("运行心跳")) {
                    beat = line;
                    stop = null;
                } else if (line.contains("脚本停止")) {
                    stop = line;
                }
            }
            if (beat == null) {
                return "";
            }
            // A stop record after the last heartbeat means the run ended normally.
            if (stop != null) {
                return "";
            }
            // event writes a 14-character MM-dd HH:mm:ss stamp at the start of each line, so the
            // first 14 characters give the heartbeat time.
            String when = beat.length() >= 14 ? beat.substring(0, 14) : beat;
            return "上次脚本跑到 " + when + " 就断了，后面没有停止记录 —— 是系统把后台清理了（不是程序崩）\n";
        } catch (Throwable ignored) {
            return "";
        }
    }
}
