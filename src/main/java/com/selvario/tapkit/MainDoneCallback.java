/*
 * Network completion callback that passes success, the JSON body and the message to one of four
 * MainActivity result handlers, chosen by kind.
 */
package com.selvario.tapkit;

import android.app.AlertDialog;

import org.json.JSONObject;

// lambda class
public final class MainDoneCallback implements Net.Cb {
    public final int kind;
    public final MainActivity activity;
    /**
     * Passed through unchanged so the handler can reach the dialog.
     */
    public final AlertDialog dialog;

    public MainDoneCallback(MainActivity activity, AlertDialog dialog, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void done(boolean success, JSONObject json, String message) {
        // Kinds 0 to 2 are mapped explicitly; every other value runs feedbackDialogResult.
        switch (this.kind) {
        case 0: MainActivity.onAdminFeedbackResult(this.activity, dialog, success, json, message); break;
        case 1: MainActivity.accountDialogResult(this.activity, dialog, success, json, message); break;
        case 2: MainActivity.onAccountDialogResult(this.activity, dialog, success, json, message); break;
        default: MainActivity.feedbackDialogResult(this.activity, dialog, success, json, message); break;
        }
    }
}
