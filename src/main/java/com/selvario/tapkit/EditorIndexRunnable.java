/*
 * Defers a scroll of the EditorActivity to a step index: kind 0 calls scrollToStepSafely and any
 * other value calls scrollToStepNow, both with the same activity and index.
 */
package com.selvario.tapkit;

public final class EditorIndexRunnable implements Runnable {
    public final int kind;
    public final EditorActivity activity;
    public final int index;

    public EditorIndexRunnable(EditorActivity activity, int index, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.index = index;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: EditorActivity.scrollToStepSafely(activity, index); break;
            default: EditorActivity.scrollToStepNow(activity, index); break;
        }
    }
}
