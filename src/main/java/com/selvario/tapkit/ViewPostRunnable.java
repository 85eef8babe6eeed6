/*
 * Defers a MainActivity call on one view: kind 0 runs onRepaintNudge and any other kind runs
 * scrollTopAndRefresh, each given the activity and the view.
 */
package com.selvario.tapkit;

import android.view.View;

public final class ViewPostRunnable implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final View view;

    public ViewPostRunnable(int kind, View view, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: MainActivity.onRepaintNudge(activity, view); break;
            default: MainActivity.scrollTopAndRefresh(activity, view); break;
        }
    }
}
