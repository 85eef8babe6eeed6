/*
 * Puts off the account dialog's setup until the dialog is shown. At that point it hands the three
 * input fields, the dialog itself, the flag and its DialogInterface to MainActivity.onAccountDialogConfirm.
 */
package com.selvario.tapkit;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

// lambda class
public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final boolean flag;
    public final MainActivity activity;
    public final AlertDialog accountDialog;
    public final EditText firstInput;
    public final EditText secondInput;
    public final EditText thirdInput;

    /**
     * The constructor takes the activity near the end, but the handler receives it first, so the
     * argument orders differ.
     */
    public DialogShowListener(EditText firstInput, EditText secondInput, EditText thirdInput, AlertDialog accountDialog, MainActivity activity, boolean flag) {
        this.activity = activity;
        this.accountDialog = accountDialog;
        this.firstInput = firstInput;
        this.secondInput = secondInput;
        this.thirdInput = thirdInput;
        this.flag = flag;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        // Runs every time the dialog is shown, not only the first time.
        MainActivity.onAccountDialogConfirm(this.activity, this.accountDialog, this.firstInput, this.secondInput, this.thirdInput, this.flag, dialog);
    }
}
