/*
 * Click listener for one editor action row. It opens that action for editing or picks a template
 * for it.
 */
package com.selvario.tapkit;

// lambda class
public final class EditorActionListener implements android.view.View.OnClickListener {
    public final int kind;
    public final Model.Action action;
    public final EditorActivity activity;

    public EditorActionListener(EditorActivity activity, Model.Action action, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.action = action;
    }

    @Override
    public final void onClick(android.view.View view) {
        // Kind 0 runs onEditRowClick; every other value runs onPickTemplateClick.
        switch (this.kind) {
        case 0: EditorActivity.onEditRowClick(this.activity, this.action, view); break;
        default: EditorActivity.onPickTemplateClick(this.activity, this.action, view); break;
        }
    }
}
