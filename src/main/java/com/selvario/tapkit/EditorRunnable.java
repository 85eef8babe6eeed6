/*
 * Runnable that saves the editor's script or refreshes its rows, chosen by kind.
 */
package com.selvario.tapkit;

// lambda class
public final class EditorRunnable implements Runnable {
    public final int kind;
    public final EditorActivity activity;

    public EditorRunnable(EditorActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Kinds 0 to 2 are mapped; any other value runs initContentAndRefresh.
        switch (this.kind) {
        case 0: EditorActivity.saveScriptNow(this.activity); break;
        case 1: EditorActivity.refreshRowsLater(this.activity); break;
        case 2: EditorActivity.refreshRowsNow(this.activity); break;
        default: EditorActivity.initContentAndRefresh(this.activity); break;
        }
    }
}
