/*
 * Click listener that passes a stored string and the clicked view to one of three MainActivity
 * handlers: guide row, orders or VIP.
 */
package com.selvario.tapkit;

// lambda class
public final class StringClickListener implements android.view.View.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final String text;

    public StringClickListener(MainActivity activity, String text, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void onClick(android.view.View view) {
        // Kinds 0 and 1 are mapped; every other value runs buyPlanTap.
        switch (this.kind) {
        case 0: MainActivity.guideRowTap(this.activity, this.text, view); break;
        case 1: MainActivity.orderPayTap(this.activity, this.text, view); break;
        default: MainActivity.buyPlanTap(this.activity, this.text, view); break;
        }
    }
}
