/*
 * Forwards a click with the activity, the pay dialog and an order number to one of two MainActivity
 * handlers: payDoneTap for kind 0 and payLaterTap otherwise.
 */
package com.selvario.tapkit;

import android.app.AlertDialog;
import android.view.View;

public final class ActionClickListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final String orderNo;

    /**
     * The constructor takes orderNo before dialog, but both handlers receive dialog before orderNo.
     */
    public ActionClickListener(MainActivity activity, int kind, String orderNo,
                               AlertDialog dialog) {
        this.kind = kind;
        this.activity = activity;
        this.dialog = dialog;
        this.orderNo = orderNo;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0: MainActivity.payDoneTap(activity, dialog, orderNo, v); break;
            default: MainActivity.payLaterTap(activity, dialog, orderNo, v); break;
        }
    }
}
