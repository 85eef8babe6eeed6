/*
 * Routes view clicks to one of thirty static MainActivity handlers, chosen by the kind number
 * fixed at construction. Each handler receives the bound activity and the clicked view. The
 * handler names point to the mine page, the drawer, the top bar and the root layout. This single
 * class therefore stands in for many separate click listeners that all need the activity.
 */
package com.selvario.tapkit;

// lambda class
public final class MainClickListener implements android.view.View.OnClickListener {
    /**
     * Fixed for the listener's lifetime; onClick uses it alone to pick the handler.
     */
    public final int kind;
    /**
     * Passed as the first argument to every handler.
     */
    public final MainActivity activity;

    public MainClickListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(android.view.View view) {
        // Kinds 0 to 28 each map to exactly one handler. Any other value, such as 29, a larger
        // number or a negative one, falls to the default branch and runs invokeRootSecondClick. An
        // unexpected kind therefore never throws; it quietly runs that last handler.
        switch (this.kind) {
        case 0: MainActivity.invokeMinePageClick(this.activity, view); break;
        case 1: MainActivity.minePageTapAt86(this.activity, view); break;
        case 2: MainActivity.minePageTapAt87(this.activity, view); break;
        case 3: MainActivity.minePageTapAt88(this.activity, view); break;
        case 4: MainActivity.onMinePageSecondAction(this.activity, view); break;
        case 5: MainActivity.minePageTapAt90(this.activity, view); break;
        case 6: MainActivity.minePageTapAt91(this.activity, view); break;
        case 7: MainActivity.minePageTapAt73(this.activity, view); break;
        case 8: MainActivity.minePageTapAt74(this.activity, view); break;
        case 9: MainActivity.minePageTapAt75(this.activity, view); break;
        case 10: MainActivity.onMinePageAction(this.activity, view); break;
        case 11: MainActivity.minePageTapAt77(this.activity, view); break;
        case 12: MainActivity.onMinePageClick(this.activity, view); break;
        case 13: MainActivity.onMinePageItemClick(this.activity, view); break;
        case 14: MainActivity.onMinePageClick2(this.activity, view); break;
        case 15: MainActivity.minePageTapAt85(this.activity, view); break;
        case 16: MainActivity.onDrawerMenuClick(this.activity, view); break;
        case 17: MainActivity.drawerTapAt96(this.activity, view); break;
        case 18: MainActivity.onDrawerItemClick(this.activity, view); break;
        case 19: MainActivity.invokeDrawerClick(this.activity, view); break;
        case 20: MainActivity.onDrawerClick(this.activity, view); break;
        case 21: MainActivity.drawerTapAt100(this.activity, view); break;
        case 22: MainActivity.drawerItemTapAt101(this.activity, view); break;
        case 23: MainActivity.invokeDrawerCloseClick(this.activity, view); break;
        case 24: MainActivity.invokeDrawerSecondClick(this.activity, view); break;
        case 25: MainActivity.onDrawerItemClick2(this.activity, view); break;
        case 26: MainActivity.topBarTap(this.activity, view); break;
        case 27: MainActivity.invokeRootClick(this.activity, view); break;
        case 28: MainActivity.invokeBuildRootClick(this.activity, view); break;
        default: MainActivity.invokeRootSecondClick(this.activity, view); break;
        }
    }
}
