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
        // number or a negative one, falls to the default branch and runs homeRefreshTap. An
        // unexpected kind therefore never throws; it quietly runs that last handler.
        switch (this.kind) {
        case 0: MainActivity.mineOrdersTap(this.activity, view); break;
        case 1: MainActivity.mineRedeemTap(this.activity, view); break;
        case 2: MainActivity.mineDeviceBindTap(this.activity, view); break;
        case 3: MainActivity.mineVipRefreshTap(this.activity, view); break;
        case 4: MainActivity.mineFeedbackTap(this.activity, view); break;
        case 5: MainActivity.mineSupportChatTap(this.activity, view); break;
        case 6: MainActivity.mineVersionCheckTap(this.activity, view); break;
        case 7: MainActivity.mineAppearanceTap(this.activity, view); break;
        case 8: MainActivity.mineKeepAliveTap(this.activity, view); break;
        case 9: MainActivity.mineAutoPayTap(this.activity, view); break;
        case 10: MainActivity.mineLogsTap(this.activity, view); break;
        case 11: MainActivity.mineStatsTap(this.activity, view); break;
        case 12: MainActivity.mineLegalTap(this.activity, view); break;
        case 13: MainActivity.mineUploadsTap(this.activity, view); break;
        case 14: MainActivity.mineNoticeTap(this.activity, view); break;
        case 15: MainActivity.mineAdminTap(this.activity, view); break;
        case 16: MainActivity.onDrawerMenuClick(this.activity, view); break;
        case 17: MainActivity.drawerCaptureTap(this.activity, view); break;
        case 18: MainActivity.drawerA11yTap(this.activity, view); break;
        case 19: MainActivity.drawerBubbleTap(this.activity, view); break;
        case 20: MainActivity.drawerRecordTap(this.activity, view); break;
        case 21: MainActivity.drawerImportTap(this.activity, view); break;
        case 22: MainActivity.drawerCleanEmptyTap(this.activity, view); break;
        case 23: MainActivity.drawerCloseTap(this.activity, view); break;
        case 24: MainActivity.drawerLogsTap(this.activity, view); break;
        case 25: MainActivity.drawerLegalTap(this.activity, view); break;
        case 26: MainActivity.topBarTap(this.activity, view); break;
        case 27: MainActivity.homeBubbleTap(this.activity, view); break;
        case 28: MainActivity.homeCaptureTap(this.activity, view); break;
        default: MainActivity.homeRefreshTap(this.activity, view); break;
        }
    }
}
