/*
 * Captures two strings, a count and a scale for a MainActivity click, and passes them unchanged,
 * with the view, to orderDetailTap for kind 0 or to orderDeleteTap for any other kind.
 */
package com.selvario.tapkit;

import android.view.View;

public final class CoordinateClickListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final String first;
    public final String second;
    public final int count;
    /**
     * Stored as a double and never rounded here, so the handler receives exactly the value given
     * to the constructor.
     */
    public final double scale;

    public CoordinateClickListener(MainActivity activity, String first, String second,
                                   int count, double scale, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.first = first;
        this.second = second;
        this.count = count;
        this.scale = scale;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0: MainActivity.orderDetailTap(activity, first, second, count, scale, v); break;
            default: MainActivity.orderDeleteTap(activity, first, second, count, scale, v); break;
        }
    }
}
