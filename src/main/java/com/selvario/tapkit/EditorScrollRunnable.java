/*
 * Defers one of three calls chosen by kind, casting owner and the two stored objects to that
 * target's parameter types.
 */
package com.selvario.tapkit;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public final class EditorScrollRunnable implements Runnable {
    public final int kind;
    public final Activity owner;
    /**
     * Kind 0 expects an EditorActivity owner with a Model.Action and a Runnable; kind 1 expects a
     * MainActivity with a LinearLayout and a ScrollView; any other kind expects a MainActivity
     * with a String and an ImageView.
     */
    public final Object first;
    public final Object second;

    public EditorScrollRunnable(Activity owner, Object first, Object second, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.first = first;
        this.second = second;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                EditorActivity.startDoEditAction((EditorActivity) owner, (Model.Action) first, (Runnable) second);
                break;
            case 1:
                MainActivity.accountsDialogLoad((MainActivity) owner, (LinearLayout) first, (ScrollView) second);
                break;
            default:
                MainActivity.invokeLoadQr((MainActivity) owner, (String) first, (ImageView) second);
                break;
        }
    }
}
