/*
 * Forwards a dialog item choice together with the list the choice came from, choosing by kind
 * between an EditorActivity handler and a MainActivity handler.
 */
package com.selvario.tapkit;

import android.app.Activity;
import android.content.DialogInterface;

import org.json.JSONArray;

public final class DialogChoiceClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Activity owner;
    /**
     * A String[] when kind is 0 and owner is an EditorActivity, otherwise a JSONArray with a
     * MainActivity owner; the casts in onClick rely on that pairing.
     */
    public final Object items;

    public DialogChoiceClickListener(Activity owner, Object items, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.items = items;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                EditorActivity.onActionTypePicked((EditorActivity) owner, (String[]) items, dialog, which);
                break;
            default:
                MainActivity.myUploadsConfirm((MainActivity) owner, (JSONArray) items, dialog, which);
                break;
        }
    }
}
