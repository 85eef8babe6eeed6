/*
 * Forwards a click with the activity, an AlertDialog value and a name to one of two MainActivity handlers:
 * payDoneTap for kind 0 and payLaterTap otherwise.
 */
package com.selvario.tapkit;

import android.app.AlertDialog;
import android.view.View;

public final class ActionClickListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final AlertDialog callback;
    public final String name;

    /**
     * The constructor takes name before callback, but both handlers receive callback before name.
     */
    public ActionClickListener(MainActivity activity, int kind, String name,
                               AlertDialog callback) {
        this.kind = kind;
        this.activity = activity;
        this.callback = callback;
        this.name = name;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0: MainActivity.payDoneTap(activity, callback, name, v); break;
            default: MainActivity.payLaterTap(activity, callback, name, v); break;
        }
    }
}
