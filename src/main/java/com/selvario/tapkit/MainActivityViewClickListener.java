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
            case 0: MainActivity.homeNoticeTap(activity, v); break;
            case 1: MainActivity.homeCrashReportTap(activity, v); break;
            case 2: MainActivity.homeCrashClearTap(activity, v); break;
            case 3: MainActivity.homeDiagnosisReadTap(activity, v); break;
            case 4: MainActivity.homeKeepAliveTap(activity, v); break;
            case 5: MainActivity.homeA11yTap(activity, v); break;
            case 6: MainActivity.homeRecordTap(activity, v); break;
            case 7: MainActivity.homeImportTap(activity, v); break;
            case 8: MainActivity.homeCleanEmptyTap(activity, v); break;
            case 9: MainActivity.onCreateTap(activity, v); break;
            case 10: MainActivity.mineProfileTap(activity, v); break;
            case 11: MainActivity.mineLoginOrLogoutTap(activity, v); break;
            case 12: MainActivity.marketPublishTap(activity, v); break;
            case 13: MainActivity.marketSearchTap(activity, v); break;
            case 14: MainActivity.onVipCardClick(activity, v); break;
            case 15: MainActivity.marketRefreshTap(activity, v); break;
            default: MainActivity.heroCardTap(activity, v); break;
        }
    }
}
