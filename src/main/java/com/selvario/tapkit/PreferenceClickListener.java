/*
 * Forwards a dialog click to MainActivity with an owner whose type depends on kind: a
 * SharedPreferences for consentChoiceSaved when kind is 0, otherwise a boolean array for
 * pollGiveUp.
 */
package com.selvario.tapkit;

import android.content.DialogInterface;
import android.content.SharedPreferences;

public final class PreferenceClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    /**
     * Held as Object so one class covers both cases; an owner that does not match kind fails at
     * the cast when clicked.
     */
    public final Object owner;

    public PreferenceClickListener(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                MainActivity.consentChoiceSaved((SharedPreferences) owner, dialog, which);
                break;
            default:
                MainActivity.pollGiveUp((boolean[]) owner, dialog, which);
                break;
        }
    }
}
