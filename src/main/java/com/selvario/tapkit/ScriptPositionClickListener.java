/*
 * Binds a click on a list row to its item and position, then forwards both, with the clicked view,
 * to a MainActivity or EditorActivity handler chosen by kind.
 */
package com.selvario.tapkit;

import android.app.Activity;
import android.view.View;

public final class ScriptPositionClickListener implements View.OnClickListener {
    public final int kind;
    public final Activity owner;
    /**
     * Despite its name, this holds a Model.Action for any kind other than 0 and 1, and in that
     * case owner must be an EditorActivity.
     */
    public final Object script;
    public final int position;

    public ScriptPositionClickListener(Activity owner, Object script, int position, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.script = script;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0:
                MainActivity.scriptFloatTap((MainActivity) owner, (Model.Script) script, position, v);
                break;
            case 1:
                MainActivity.scriptDeleteTap((MainActivity) owner, (Model.Script) script, position, v);
                break;
            default:
                EditorActivity.duplicateRow((EditorActivity) owner, (Model.Action) script, position, v);
                break;
        }
    }
}
