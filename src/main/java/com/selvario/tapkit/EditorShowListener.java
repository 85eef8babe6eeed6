/*
 * Puts off an edit dialog's setup until the dialog is shown, then passes the dialog itself, the
 * action, the task and its DialogInterface to EditorActivity.onEditDialogShown.
 */
package com.selvario.tapkit;

import android.app.AlertDialog;
import android.content.DialogInterface;

// lambda class
public final class EditorShowListener implements DialogInterface.OnShowListener {
    public final EditorActivity activity;
    public final AlertDialog editDialog;
    public final Model.Action action;
    public final Runnable task;

    /**
     * The constructor takes the dialog first, but the handler receives the activity first.
     */
    public EditorShowListener(AlertDialog editDialog, EditorActivity activity, Model.Action action, Runnable task) {
        this.activity = activity;
        this.editDialog = editDialog;
        this.action = action;
        this.task = task;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        EditorActivity.onEditDialogShown(this.activity, this.editDialog, this.action, this.task, dialog);
    }
}
