/*
 * Captures an EditorActivity, the Model.Action being edited, its AlertDialog and a follow-up
 * Runnable. On click it passes them all, with the view, to EditorActivity.onEditConfirmClick. It
 * has a single target and no kind code.
 */
package com.selvario.tapkit;

import android.app.AlertDialog;
import android.view.View;

public final class EditorActionClickListener implements View.OnClickListener {
    public final EditorActivity activity;
    public final Model.Action action;
    public final AlertDialog dialog;
    public final Runnable afterAction;

    public EditorActionClickListener(AlertDialog dialog, EditorActivity activity,
                                     Model.Action action, Runnable afterAction) {
        this.activity = activity;
        this.action = action;
        this.dialog = dialog;
        this.afterAction = afterAction;
    }

    @Override
    public void onClick(View v) {
        EditorActivity.onEditConfirmClick(activity, action, dialog, afterAction, v);
    }
}
