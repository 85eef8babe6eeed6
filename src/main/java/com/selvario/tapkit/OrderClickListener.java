/*
 * Captures an order's number, plan, days and price for a MainActivity click, and passes them
 * unchanged, with the view, to orderDetailTap for kind 0 or to orderDeleteTap for any other kind.
 */
package com.selvario.tapkit;

import android.view.View;

public final class OrderClickListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final String orderNo;
    public final String plan;
    public final int days;
    /**
     * Stored as a double and never rounded here, so the handler receives exactly the value given
     * to the constructor.
     */
    public final double price;

    public OrderClickListener(MainActivity activity, String orderNo, String plan,
                              int days, double price, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.orderNo = orderNo;
        this.plan = plan;
        this.days = days;
        this.price = price;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0: MainActivity.orderDetailTap(activity, orderNo, plan, days, price, v); break;
            default: MainActivity.orderDeleteTap(activity, orderNo, plan, days, price, v); break;
        }
    }
}
