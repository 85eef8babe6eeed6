/*
 * Runs one of two deferred actions picked by kind. Kind 0 hands flag to Model.Vip.deliverResult
 * for the Consumer held in target, and any other kind treats target as a View. For a View with
 * flag set, it first tries to get a k2_2 controller and call its a.s(). If no controller is found,
 * or flag is false, it falls back to InputMethodManager.showSoftInput with SHOW_IMPLICIT.
 */
package com.selvario.tapkit;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import e0.k2_2;
import e0.s0_2;

import java.util.function.Consumer;

public final class ShowKeyboardRunnable implements Runnable {
    public final int kind;
    /**
     * Untyped because its meaning depends on kind: a Consumer for 0 and a View otherwise; a
     * mismatch fails with ClassCastException in run.
     */
    public final Object target;
    public final boolean flag;

    public ShowKeyboardRunnable(Object target, boolean flag, int kind) {
        this.kind = kind;
        this.target = target;
        this.flag = flag;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                Model.Vip.deliverResult((Consumer) target, flag); break;
            default: {
                View v = (View) target;
                // Stays false unless a controller was found and used, which is the only way the
                // showSoftInput fallback is skipped.
                boolean shown = false;
                if (flag) {
                    k2_2 controller = null;
                    // Below API level 30 the controller is built from the hosting Activity's
                    // Window; from 30 on, s0_2.b supplies it. Either path may leave it null.
                    if (Build.VERSION.SDK_INT < 30) {
                        // Walk the context wrappers up to the hosting activity's window
                        Context context = v.getContext();
                        while (context instanceof ContextWrapper) {
                            if (context instanceof Activity) {
                                Window window = ((Activity) context).getWindow();
                                if (window != null) {
                                    controller = new k2_2(window, v);
                                }
                                // Stops at the first Activity even when its window is null,
                                // leaving controller null so the fallback runs.
                                break;
                            }
                            context = ((ContextWrapper) context).getBaseContext();
                        }
                    } else {
                        controller = s0_2.b(v);
                    }
                    if (controller != null) {
                        controller.a.s();
                        shown = true;
                    }
                }
                if (!shown) {
                    v.getContext().getSystemService(InputMethodManager.class)
                            .showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
                }
                break;
            }
        }
    }
}
