/*
 * Binds a click to an index and forwards both to a handler chosen by kind. The owner is a
 * MainActivity for kinds 0 and 1 and an OverlayService.IntCb otherwise.
 */
package com.selvario.tapkit;

import android.view.View;

public final class ViewIndexClickListener implements View.OnClickListener {
    public final int kind;
    public final Object owner;
    public final int index;

    public ViewIndexClickListener(Object owner, int index, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.index = index;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0: MainActivity.scriptShareTap(index, v, (MainActivity) owner); break;
            case 1: MainActivity.onTabBarClick(index, v, (MainActivity) owner); break;
            default: OverlayService.onIndexClick((OverlayService.IntCb) owner, index, v); break;
        }
    }
}
