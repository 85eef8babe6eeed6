/*
 * Routes touch events to a handler chosen by kind, casting the stored context to the component
 * that handler belongs to: MainActivity for 0, OverlayService for 1 and RecordService otherwise.
 */
package com.selvario.tapkit;

import android.content.ContextWrapper;
import android.view.MotionEvent;
import android.view.View;

public final class ContextTouchListener implements View.OnTouchListener {
    public final int kind;
    public final ContextWrapper context;

    public ContextTouchListener(ContextWrapper context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        // The handler's return value is returned as is, so the handler decides whether the touch
        // is consumed.
        switch (kind) {
            case 0:
                return MainActivity.scrimTouch((MainActivity) context, v, e);
            case 1:
                return OverlayService.onBubbleTouch((OverlayService) context, v, e);
            default:
                return RecordService.handleTouch((RecordService) context, v, e);
        }
    }
}
