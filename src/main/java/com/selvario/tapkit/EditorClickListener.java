/*
 * Click listener for the editor screen. It calls one of ten EditorActivity handlers chosen by
 * kind: guide, save, add action, the region and point pickers, add point, and clear points.
 */
package com.selvario.tapkit;

// lambda class
public final class EditorClickListener implements android.view.View.OnClickListener {
    public final int kind;
    public final EditorActivity activity;

    public EditorClickListener(EditorActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(android.view.View view) {
        // Kinds 0 to 8 are mapped explicitly; any other value runs onClearPointsClick. A mistyped
        // kind therefore clears points instead of failing.
        switch (this.kind) {
        case 0: EditorActivity.onGuideClick(this.activity, view); break;
        case 1: EditorActivity.onSaveClick(this.activity, view); break;
        case 2: EditorActivity.onAddActionClick(this.activity, view); break;
        case 3: EditorActivity.onPickRegionClick(this.activity, view); break;
        case 4: EditorActivity.onPickTapPointClick(this.activity, view); break;
        case 5: EditorActivity.onPickLongPointClick(this.activity, view); break;
        case 6: EditorActivity.onPickStartPointClick(this.activity, view); break;
        case 7: EditorActivity.onPickEndPointClick(this.activity, view); break;
        case 8: EditorActivity.onAddPointClick(this.activity, view); break;
        default: EditorActivity.onClearPointsClick(this.activity, view); break;
        }
    }
}
