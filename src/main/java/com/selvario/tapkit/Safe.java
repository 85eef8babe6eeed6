/*
 * Runs a Runnable inside a catch-all so any Throwable is logged instead of propagating; ok returns
 * whether it succeeded, run returns nothing. Each caught Throwable goes to the app Log, to logcat
 * and, once ctx has been called, to a stack-trace file.
 */
package com.selvario.tapkit;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 崩溃防护：把可能抛异常的操作包一层，异常被拦截后记日志，
 * 并把堆栈写到应用外部私有目录的 safe_last.txt。
 *
 * 用法：
 *   Safe.ok("addView", new Runnable(){ public void run(){ wm.addView(v, lp); } });
 *   Safe.ctx(service);          // 注入一次，供写日志用
 */
public class Safe {
    private static Context appCtx;

    /**
     * Stores the application context rather than the one passed in; null clears it.
     */
    public static void ctx(Context c) { appCtx = c == null ? null : c.getApplicationContext(); }

    public static boolean ok(String tag, Runnable r) {
        // A null task counts as success.
        if (r == null) return true;
        try { r.run(); return true; }
        catch (Throwable t) { record(tag, t); return false; }
    }

    public static void run(String tag, Runnable r) {
        if (r == null) return;
        try { r.run(); }
        catch (Throwable t) { record(tag, t); }
    }

    private static void record(String tag, Throwable t) {
        Log.err(tag + " 已拦截: " + t);
        android.util.Log.e("TapKitSafe", tag, t);
        // Without a context only the two log lines are written.
        if (appCtx == null) return;
        try {
            String msg = String.valueOf(t);
            StringWriter st = new StringWriter(); PrintWriter pw = new PrintWriter(st); t.printStackTrace(pw); pw.flush();
            String trace = st.toString();
            // 写到应用私有目录
            File f = new File(appCtx.getExternalFilesDir(null), "safe_last.txt");
            // The file is overwritten each time, so it holds only the latest intercepted error;
            // any failure while writing is swallowed.
            try (FileOutputStream o = new FileOutputStream(f)) {
                o.write((tag + "\n" + msg + "\n" + trace).getBytes("UTF-8"));
            }
        } catch (Throwable ignore) {}
    }

    /** 从异常里拿一句人话 */
    public static String brief(Throwable t) {
        // Gives the simple class name, plus ": message" when a message exists, e.g. "IOException:
        // closed".
        if (t == null) return "";
        String m = t.getMessage(); String c = t.getClass().getSimpleName();
        return m != null ? (c + ": " + m) : c;
    }
}
