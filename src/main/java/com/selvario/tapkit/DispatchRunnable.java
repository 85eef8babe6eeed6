/*
 * Packages one of five deferred calls with its two arguments so it can be posted and run later;
 * kind picks the target, and first and second are cast to that target's parameter types.
 */
package com.selvario.tapkit;

import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.ImageView;

public final class DispatchRunnable implements Runnable {
    public final int kind;
    /**
     * Typed as Object because their types vary with kind; for example, kind 1 expects a Bitmap
     * first and an ImageView second, and a wrong pairing throws when run.
     */
    public final Object first;
    public final Object second;

    public DispatchRunnable(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: EditorActivity.addActionToScript((EditorActivity) first, (Model.Action) second); break;
            case 1: MainActivity.loadQrInto((Bitmap) first, (ImageView) second); break;
            case 2: MainActivity.overlayRunScript((MainActivity) first, (Model.Script) second); break;
            case 3: MainActivity.askInputFocus((MainActivity) first, (EditText) second); break;
            default: TapService.runScriptOn((TapService) first, (Model.Script) second); break;
        }
    }
}
