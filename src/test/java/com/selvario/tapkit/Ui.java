/*
 * Finds views in the windows Robolectric's window manager tracks, by visible text or input hint,
 * and drives them from tests. roots lists the window root views newest first. Each lookup walks
 * those roots depth first, and a view that is not VISIBLE is skipped together with all its
 * children. Clicks and list-item picks idle the main looper afterwards, so work they posted runs
 * before the next lookup. Failures report every visible text through text().
 */
package com.selvario.tapkit;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Finds the app's views by their text across its windows, newest window first, and clicks them. */
final class Ui {
    static List<View> roots() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // The list is copied before reversing, so the window manager's own list keeps its order.
        // Reversing puts the most recently added window first.
        List<View> v = new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews());
        Collections.reverse(v);
        return v;
    }

    static TextView find(String text) {
        for (View r : roots()) {
            TextView t = find(r, text);
            if (t != null) return t;
        }
        return null;
    }

    /**
     * Matches only the whole text and gives null when nothing matches. Children are tried last to
     * first, so among equal texts in one group the last-added child is returned.
     */
    static TextView find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        return null;
    }

    /** The input whose hint reads hint, newest window first. */
    static android.widget.EditText field(String hint) {
        for (View r : roots()) {
            android.widget.EditText e = field(r, hint);
            if (e != null) return e;
        }
        throw new AssertionError("no input hinted " + hint + " in:\n" + text());
    }

    private static android.widget.EditText field(View v, String hint) {
        if (v.getVisibility() != View.VISIBLE) return null;
        // Unlike find, this matches the hint rather than the text, so a field that already holds
        // typed text still matches. Children are tried first to last.
        if (v instanceof android.widget.EditText && hint.equals(String.valueOf(((TextView) v).getHint()))) return (android.widget.EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                android.widget.EditText e = field(((ViewGroup) v).getChildAt(i), hint);
                if (e != null) return e;
            }
        return null;
    }

    /**
     * Throws field's AssertionError when no visible input has the hint. setText replaces whatever
     * the field held.
     */
    static void type(String hint, String text) { field(hint).setText(text); }

    /** Waits, running the main looper, until a view reads text. */
    static void waitFor(String text) {
        // An AssertionError from await is swapped for one that lists every visible text, showing
        // what the screen read instead.
        try { TestBackend.await(() -> find(text) != null); }
        catch (AssertionError e) { throw new AssertionError("never read " + text + " in:\n" + text()); }
    }

    static void click(String text) {
        TextView t = find(text);
        assertNotNull("no view reads " + text + " in:\n" + text(), t);
        // performClick runs the click listener at once. idle then runs whatever that listener
        // posted to the main looper.
        t.performClick();
        idle();
    }

    /** Clicks an item of the newest list dialog. */
    static void item(String text) {
        // Only the most recent AlertDialog is searched, and an item must equal text in full.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(d).getItems();
        for (int i = 0; i < items.length; i++)
            if (items[i].toString().equals(text)) { shadowOf(d).clickOnItem(i); idle(); return; }
        throw new AssertionError("no item " + text);
    }

    /** Every text the windows show, newest window first. */
    static String text() {
        StringBuilder b = new StringBuilder();
        for (View r : roots()) collect(r, b);
        return b.toString();
    }

    private static void collect(View v, StringBuilder b) {
        if (v.getVisibility() != View.VISIBLE) return;
        // Empty TextViews add no line, so the dump holds one line for each non-empty visible text.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), b);
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
}
