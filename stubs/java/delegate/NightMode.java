/*
 * Stand-in for the obfuscated library night-mode switch: apply(1) asks for day, apply(2) for
 * night, through the framework's per-app night mode (UiModeManager, API 31+), whose values match.
 */
package delegate;

import android.app.ActivityThread;
import android.app.Application;
import android.app.UiModeManager;
import android.os.Build;

public final class NightMode {
    private NightMode() {}

    public static void apply(int mode) {
        Application app = ActivityThread.currentApplication();
        if (app == null || Build.VERSION.SDK_INT < 31) return;
        app.getSystemService(UiModeManager.class).setApplicationNightMode(mode);
    }
}
