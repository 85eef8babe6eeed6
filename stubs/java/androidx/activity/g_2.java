/*
 * Stand-in for an obfuscated library call that ScreenCapService makes before it goes to the
 * foreground again; nothing reads a result of it, so it does nothing here.
 */
package androidx.activity;

public final class g_2 {
    private g_2() {}

    public static void m() {}
}
