/*
 * Dialog button listener that passes two untyped values, cast per kind, to one of three
 * MainActivity confirm handlers.
 */
package com.selvario.tapkit;

import android.app.AlertDialog;
import android.content.DialogInterface;

// lambda class
public final class DialogButtonListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final Object first;
    public final Object second;

    public DialogButtonListener(MainActivity activity, Object first, Object second, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Kind 0 needs two Strings, kind 1 a String and an AlertDialog array, and every other kind two
        // EditTexts; a mismatch throws ClassCastException.
        switch (this.kind) {
        case 0: MainActivity.onUpdateDialogConfirm(this.activity, (String) this.first, (String) this.second, dialog, which); break;
        case 1: MainActivity.onDeleteOrderConfirm(this.activity, (String) this.first, (AlertDialog[]) this.second, dialog, which); break;
        default: MainActivity.cardExtractConfirm(this.activity, (android.widget.EditText) this.first, (android.widget.EditText) this.second, dialog, which); break;
        }
    }
}
