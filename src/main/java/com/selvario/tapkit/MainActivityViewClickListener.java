/*
 * Serves as the single View.OnClickListener behind many MainActivity controls. Each instance is
 * bound to the activity and a kind code at construction, and onClick forwards the activity and the
 * clicked view to the static handler that code selects. This keeps every handler a static method
 * of MainActivity that receives its activity explicitly.
 */
package com.selvario.tapkit;

import android.view.View;

public final class MainActivityViewClickListener implements View.OnClickListener {
    /**
     * Values 0 through 15 each pick a handler; anything else, including 16, goes to heroCardTap.
     */
    public final int kind;
    public final MainActivity activity;

    public MainActivityViewClickListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0: MainActivity.rootTapAt27(activity, v); break;
            case 1: MainActivity.rootTapAt15(activity, v); break;
            case 2: MainActivity.rootTapAt17(activity, v); break;
            case 3: MainActivity.onRootButton(activity, v); break;
            case 4: MainActivity.onRootClick3(activity, v); break;
            case 5: MainActivity.onRootClick(activity, v); break;
            case 6: MainActivity.onRootClick2(activity, v); break;
            case 7: MainActivity.rootTapAt22(activity, v); break;
            case 8: MainActivity.onRootAction(activity, v); break;
            case 9: MainActivity.onCreateTap(activity, v); break;
            case 10: MainActivity.invokeMineProfileClick(activity, v); break;
            case 11: MainActivity.onMineProfileClick(activity, v); break;
            case 12: MainActivity.onMarketPageClick(activity, v); break;
            case 13: MainActivity.onMarketClick(activity, v); break;
            case 14: MainActivity.onVipCardClick(activity, v); break;
            case 15: MainActivity.refreshOnlineTap(activity, v); break;
            default: MainActivity.heroCardTap(activity, v); break;
        }
    }
}
