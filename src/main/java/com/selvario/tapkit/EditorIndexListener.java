/*
 * Click listener for the editor's row controls, which move a row up or down or delete it.
 */
package com.selvario.tapkit;

// lambda class
public final class EditorIndexListener implements android.view.View.OnClickListener {
    /**
     * Captured when the listener is created, so after rows change it still points to the position
     * it had then, until new listeners are built.
     */
    public final int index;
    public final int kind;
    public final EditorActivity activity;

    public EditorIndexListener(EditorActivity activity, int index, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.index = index;
    }

    @Override
    public final void onClick(android.view.View view) {
        // Kind 0 moves up, kind 1 moves down, and any other value deletes.
        switch (this.kind) {
        case 0: EditorActivity.moveRowUp(this.activity, this.index, view); break;
        case 1: EditorActivity.moveRowDown(this.activity, this.index, view); break;
        default: EditorActivity.onDeleteRowClick(this.activity, this.index, view); break;
        }
    }
}
