/*
 * Dialog button listener that hands one EditText, the dialog and the pressed button to one of four
 * MainActivity confirm handlers, chosen by kind.
 */
package com.selvario.tapkit;

import android.content.DialogInterface;

// lambda class
public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    /**
     * The same field serves as a redeem code, a custom color, a share code or an admin key,
     * depending on kind.
     */
    public final android.widget.EditText input;

    public DialogClickListener(MainActivity activity, android.widget.EditText input, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.input = input;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Kinds 0 to 2 are mapped; every other value runs invokeAdminKeySave.
        switch (this.kind) {
        case 0: MainActivity.invokeRedeemConfirm(this.activity, this.input, dialog, which); break;
        case 1: MainActivity.invokeCustomColorApply(this.activity, this.input, dialog, which); break;
        case 2: MainActivity.onShareCodeConfirm(this.activity, this.input, dialog, which); break;
        default: MainActivity.invokeAdminKeySave(this.activity, this.input, dialog, which); break;
        }
    }
}
