/*
 * ScreenCapService's display listener as a named class. A change of the default display posts a
 * re-check of the real screen size 300 ms later, which restarts the capture when the size changed.
 */
package com.selvario.tapkit;

import android.hardware.display.DisplayManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

class ScreenCapDisplayListener implements DisplayManager.DisplayListener {
    final ScreenCapService service;

    ScreenCapDisplayListener(ScreenCapService service) {
        this.service = service;
    }

    @Override public void onDisplayAdded(int displayId) {}
    @Override public void onDisplayRemoved(int displayId) {}
    @Override public void onDisplayChanged(int displayId) {
        // Changes on secondary displays, including this service's own virtual display, are
        // ignored.
        if (displayId != Display.DEFAULT_DISPLAY) return;
        // 延迟 300ms 再读取屏幕尺寸，尺寸变化时重建截屏
        service.handler.postDelayed(new DeferredRunnable(this, 1), 300);
    }

    static void runRecheck(ScreenCapDisplayListener listener) {
        ScreenCapService s = listener.service;
        try {
            WindowManager wm = (WindowManager) s.getSystemService(ScreenCapService.WINDOW_SERVICE);
            DisplayMetrics m = new DisplayMetrics();
            wm.getDefaultDisplay().getRealMetrics(m);
            int nw = m.widthPixels, nh = m.heightPixels;
            // For example, rotating a 1080x2400 portrait screen reports 2400x1080,
            // which differs from the stored size and triggers restartCapture.
            if (nw == s.screenW && nh == s.screenH) return;
            if (s.ir == null || s.mp == null) return;
            s.restartCapture(nw, nh, m.densityDpi);
        } catch (Exception ignore) {}
    }
}
