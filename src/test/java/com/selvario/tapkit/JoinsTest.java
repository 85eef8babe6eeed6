/*
 * Checks where parts of the app meet, using Robolectric. The tests cover script saves written on a
 * background thread, the online VIP check answering on the main looper, the pick overlay service
 * returning a point or a rectangle, the crash handler saving a trace and passing the error on, and
 * the capture-permission activity starting the capture service. Each test drives the real classes
 * and then reads their effects back from preferences, shadows, files or small callback arrays. The
 * helpers startPick and pickAt finish a pending pick the way the system and a user would: start
 * the service, then tap its overlay.
 */
package com.selvario.tapkit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class JoinsTest {
    /**
     * Robolectric's application object; preferences, files and recorded service starts are all
     * read through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void savesReachThePreferencesInCallOrder() throws Exception {
        SharedPreferences sp = app.getSharedPreferences("tapkit", Context.MODE_PRIVATE);
        // Five saves in a row; load must return the last one, so a queue that reordered the writes
        // would leave an older name first.
        for (int i = 1; i <= 5; i++) {
            Model.Script s = new Model.Script();
            s.name = "第" + i + "版";
            Model.Store.save(app, Arrays.asList(s));
        }
        // First waits for any stored value, then the loop below waits up to 200 × 25 ms = 5 s for
        // the fifth name, since the writes land off this thread.
        ModelTest.awaitPref(sp, "scripts", "");
        for (int i = 0; i < 200 && !sp.getString("scripts", "").contains("第5版"); i++) Thread.sleep(25);
        assertEquals("第5版", Model.Store.load(app).get(0).name);
        boolean saveThread = false;
        // The saves are expected on a thread named tapkit-save; the |= keeps the flag true once
        // any live thread matches.
        for (Thread t : Thread.getAllStackTraces().keySet()) saveThread |= "tapkit-save".equals(t.getName());
        assertTrue(saveThread);
    }

    @Test public void ensureOnlineAnswersOnTheMainLooper() {
        TestBackend.start();
        TestBackend.freshDevice(app);
        // One-element array so the lambda can record the looper it ran on; it stays null until the
        // callback fires.
        Looper[] on = new Looper[1];
        Model.Vip.ensureOnline(app, ok -> on[0] = Looper.myLooper());
        // The answer only comes after a round trip to the test backend, so the test blocks until
        // the callback has run.
        TestBackend.await(() -> on[0] != null);
        assertSame(Looper.getMainLooper(), on[0]);
        // A fresh device on the test backend must come out of the check as not VIP.
        assertFalse(Model.Vip.isVip(app));
    }

    /** Starts the service PickService.pick asked for, as the system would. */
    private static PickService startPick() {
        // PickService.pick only asks for a start; Robolectric records that intent, and it is
        // pulled back here so the service can be built from it.
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PickService.class.getName(), i.getComponent().getClassName());
        // create and then startCommand follow the system's order, and the overlay is expected to
        // be showing only after startCommand.
        PickService s = Robolectric.buildService(PickService.class, i).create().startCommand(0, 1).get();
        assertTrue(PickService.isShowing());
        return s;
    }

    static void touch(View v, int action, float x, float y) {
        // Down time and event time are the same instant; the last argument is the meta state.
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        // Dispatching straight to the root view skips the window manager, so x and y must already
        // be in that view's pixels.
        v.dispatchTouchEvent(e);
        // MotionEvents come from a pool; recycle hands this one back once dispatch is over.
        e.recycle();
    }

    /** Completes a pending point pick with a tap at the given fraction of the real display. */
    static void pickAt(double fx, double fy) {
        startPick();
        // Uses the first open root, which is the pick overlay as long as no other window is up.
        View v = Ui.roots().get(0);
        // Real metrics include the system bars, so the fractions cover the whole display; for
        // example, fx 0.25 on a 320 px wide display taps at x = 80.
        DisplayMetrics m = new DisplayMetrics();
        ((WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(m);
        touch(v, MotionEvent.ACTION_DOWN, (float) (fx * m.widthPixels), (float) (fy * m.heightPixels));
        touch(v, MotionEvent.ACTION_UP, (float) (fx * m.widthPixels), (float) (fy * m.heightPixels));
    }

    @Test public void pickServiceDeliversAPointAndARectangle() {
        List<double[]> got = new ArrayList<>();
        PickService.Callback cb = new PickService.Callback() {
            @Override public void onPoint(double x, double y) { got.add(new double[]{x, y}); }
            @Override public void onRect(double l, double t, double r, double b) { got.add(new double[]{l, t, r, b}); }
        };
        PickService.pick(app, PickService.MODE_POINT, cb);
        pickAt(0.25, 0.5);
        assertEquals(1, got.size());
        // The 0.01 tolerance absorbs pixel rounding when the tap is turned back into fractions.
        assertArrayEquals(new double[]{0.25, 0.5}, got.get(0), 0.01);
        assertFalse(PickService.isShowing());

        PickService.pick(app, PickService.MODE_RECT, cb);
        // Each pick starts the service again, so startPick is needed once per pick.
        startPick();
        // Cancelling must not call back at all, so the count stays at one.
        Ui.click("取消");
        assertEquals(1, got.size());
        assertFalse(PickService.isShowing());

        PickService.pick(app, PickService.MODE_RECT, cb);
        startPick();
        // With no drag, the rectangle sent back is the one the overlay opens with, checked below
        // to within 0.01.
        Ui.click("用这个区域");
        assertEquals(2, got.size());
        assertArrayEquals(new double[]{0.15, 0.41, 0.85, 0.59}, got.get(1), 0.01);
    }

    @Test public void anUncaughtErrorIsWrittenAndHandedOn() throws Exception {
        // CrashGuard keeps a static installed flag; resetting it by reflection lets install run
        // again even if an earlier test already installed it.
        Field f = CrashGuard.class.getDeclaredField("installed");
        f.setAccessible(true);
        f.setBoolean(null, false);
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] prev = new Throwable[1];
        // A handler that only records what it receives becomes the default, so the test can see
        // whether CrashGuard passes the error on.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> prev[0] = e);
        try {
            CrashGuard.install(app);
            RuntimeException boom = new IllegalStateException("坏了");
            // Calls whatever default handler install left in place, with the current thread as the
            // failing one.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
            assertSame(boom, prev[0]);
            // Read back as UTF-8 so the Chinese message in the trace compares correctly.
            String saved = new String(Files.readAllBytes(new File(app.getFilesDir(), "crash_last.txt").toPath()), "UTF-8");
            assertTrue(saved.contains("java.lang.IllegalStateException: 坏了"));
            // last must return exactly what was written to the file.
            assertEquals(saved, CrashGuard.last(app));
        } finally {
            // Puts the original default handler back so later tests don't run with the recording
            // one.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test public void capPermActivityStartsCaptureOnlyWhenGranted() {
        // setup runs create, start and resume; by then the activity is expected to have asked for
        // capture permission with a start for result.
        ActivityController<CapPermActivity> c = Robolectric.buildActivity(CapPermActivity.class).setup();
        // Flushes the main looper so any posted permission request has been made before it is
        // read.
        Ui.idle();
        Intent ask = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        assertNotNull(ask);
        Intent grant = new Intent("grant");
        // Sends back a granted result; the action grant marks the intent so it can be recognised
        // in the service's extras.
        shadowOf(c.get()).receiveResult(ask, Activity.RESULT_OK, grant);
        Intent svc = shadowOf(app).getNextStartedService();
        assertEquals(ScreenCapService.class.getName(), svc.getComponent().getClassName());
        assertEquals(Activity.RESULT_OK, svc.getIntExtra("resultCode", 0));
        // The result intent must reach the service unchanged as the data extra.
        assertEquals("grant", ((Intent) svc.getParcelableExtra("data")).getAction());
        assertTrue(c.get().isFinishing());

        ActivityController<CapPermActivity> c2 = Robolectric.buildActivity(CapPermActivity.class).setup();
        Ui.idle();
        Intent ask2 = shadowOf(c2.get()).getNextStartedActivityForResult().intent;
        // A cancelled result with null data must start no service but still close the activity.
        shadowOf(c2.get()).receiveResult(ask2, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(c2.get().isFinishing());
    }
}
