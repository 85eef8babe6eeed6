/*
 * Forwards a checkbox or switch change for one Model.Action to a static EditorActivity handler,
 * along with the button and its new state.
 */
package com.selvario.tapkit;

import android.widget.CompoundButton;

public final class EditorCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    /**
     * 0 routes to onUseRegionChecked; every other value routes to onCurveChecked.
     */
    public final int kind;
    public final Model.Action action;

    public EditorCheckedChangeListener(Model.Action action, int kind) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (kind) {
            case 0: EditorActivity.onUseRegionChecked(action, buttonView, isChecked); break;
            default: EditorActivity.onCurveChecked(action, buttonView, isChecked); break;
        }
    }
}
