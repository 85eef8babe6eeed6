/*
 * Base class for the UI tests. Before each test it starts TestBackend and resets the device state.
 * After each test it tears down the activity, asks TapService to stop and waits until it has, then
 * clears the static script list. Helpers set the consent flag, launch MainActivity and let the
 * main looper settle, register users, wait for toasts, click cards and advance the paused looper
 * by a set time. Subclasses call agree before launch when they want the home screen without the
 * consent dialog.
 */
package com.selvario.tapkit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.time.Duration;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The app started from MainActivity against the backend stand-in, driven through its views. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> ctl;
    MainActivity a;

    @Before public void startBackend() {
        TestBackend.start();
        TestBackend.freshDevice(app);
    }

    @After public void finish() {
        close();
        TapService.requestStop();
        // Waiting until the service reports it has stopped keeps a running script from carrying
        // into the next test.
        TestBackend.await(() -> !TapService.isRunning());
        // MainActivity.scripts is static and outlives the activity, so without this one test's
        // scripts would carry into the next.
        MainActivity.scripts = null;
    }

    /**
     * commit writes synchronously, unlike apply, so the flag is stored before launch reads it.
     */
    void agree() { app.getSharedPreferences("tapkit_legal", Context.MODE_PRIVATE).edit().putBoolean("agreed", true).commit(); }

    /** Ends the activity, so its windows go too. */
    void close() {
        if (ctl != null) ctl.pause().stop().destroy();
        ctl = null;
    }

    MainActivity launch() {
        // Closing any earlier controller first means a relaunch within one test leaves a single
        // live activity.
        close();
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        a = ctl.get();
        Ui.idle();
        return a;
    }

    /**
     * The first six characters of a random UUID are hex digits, which keeps names apart between
     * tests that share the backend.
     */
    static String unique(String p) { return p + UUID.randomUUID().toString().substring(0, 6); }

    void loginAs(String user) {
        // The nickname is the user name with 小 in front, which AdminTest relies on when it checks
        // the user list and chat.
        assertTrue(TestBackend.call(cb -> Net.register(app, user, "secret", "小" + user, cb)).ok);
    }

    static void waitToast(String text) {
        // The latest toast is matched by prefix, so toasts that end in varying text still match.
        TestBackend.await(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith(text));
    }

    /** Clicks the card that holds the view reading text. */
    static void clickCard(String text) {
        View v = Ui.find(text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        Ui.idle();
    }

    /**
     * Runs the main-looper tasks due within the given time on the paused clock, so delayed posts
     * and timed refreshes fire.
     */
    static void later(long ms) { ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS); }

    Intent nextActivity() { return shadowOf(app).getNextStartedActivity(); }
}
