/*
 * Puts off an edit dialog's setup until the dialog is shown, then passes the action, the listener,
 * the task and the dialog to EditorActivity.onEditDialogShown.
 */
package com.selvario.tapkit;

import android.app.AlertDialog;
import android.content.DialogInterface;

// lambda class
public final class EditorShowListener implements DialogInterface.OnShowListener {
    public final EditorActivity activity;
    public final AlertDialog listener;
    public final Model.Action action;
    public final Runnable task;

    /**
     * The constructor takes the listener first, but the handler receives the activity first.
     */
    public EditorShowListener(AlertDialog listener, EditorActivity activity, Model.Action action, Runnable task) {
        this.activity = activity;
        this.listener = listener;
        this.action = action;
        this.task = task;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        EditorActivity.onEditDialogShown(this.activity, this.listener, this.action, this.task, dialog);
    }
}
