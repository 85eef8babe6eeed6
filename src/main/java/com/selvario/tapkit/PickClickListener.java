/*
 * Click listener shared by the rectangle picker and an account dialog. It casts its two stored
 * objects to the types the chosen handler needs.
 */
package com.selvario.tapkit;

import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.view.KeyEvent;

// lambda class
public final class PickClickListener implements android.view.View.OnClickListener {
    public final int kind;
    public final ContextWrapper wrapper;
    public final KeyEvent.Callback callback;

    public PickClickListener(ContextWrapper wrapper, KeyEvent.Callback callback, int kind) {
        this.kind = kind;
        this.wrapper = wrapper;
        this.callback = callback;
    }

    @Override
    public final void onClick(android.view.View view) {
        // Kind 0 needs a PickService and its RectPickView; every other kind needs a MainActivity
        // and an AlertDialog, or the casts throw.
        switch (this.kind) {
        case 0: PickService.finishRectConfirm((PickService) this.wrapper, (PickService.RectPickView) this.callback, view); break;
        default: MainActivity.onAccountDialogClick((MainActivity) this.wrapper, (AlertDialog) this.callback, view); break;
        }
    }
}
