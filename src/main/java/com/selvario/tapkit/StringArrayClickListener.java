/*
 * Forwards a dialog click together with the item array the dialog was built from, so the handler
 * receives both the array and the chosen index; kind 0 goes to ordersFilterChosen and any other
 * value to onGuideSelected.
 */
package com.selvario.tapkit;

import android.content.DialogInterface;

public final class StringArrayClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final String[] items;

    public StringArrayClickListener(MainActivity activity, String[] items, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.items = items;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: MainActivity.ordersFilterChosen(activity, items, dialog, which); break;
            default: MainActivity.onGuideSelected(activity, items, dialog, which); break;
        }
    }
}
