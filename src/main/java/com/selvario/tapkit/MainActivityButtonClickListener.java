/*
 * Forwards a button click to one of two MainActivity handlers, with text and dialog cast by
 * kind. Kind 0 passes a String and an AlertDialog array to ordersFilterTap; any other kind passes an
 * EditText and a single AlertDialog to feedbackSubmitTap.
 */
package com.selvario.tapkit;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

public final class MainActivityButtonClickListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    /**
     * A pairing that does not match kind throws ClassCastException only when the button is
     * clicked, not at construction.
     */
    public final Object text;
    public final Object dialog;

    public MainActivityButtonClickListener(MainActivity activity, Object text,
                                           Object dialog, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.text = text;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0:
                MainActivity.ordersFilterTap(activity, (String) text, (AlertDialog[]) dialog, v);
                break;
            default:
                MainActivity.feedbackSubmitTap(activity, (EditText) text, (AlertDialog) dialog, v);
                break;
        }
    }
}
