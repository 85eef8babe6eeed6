/*
 * Routes a DialogInterface click to one of many static MainActivity handlers, so one listener
 * class serves every dialog button in the activity. The caller picks the handler by passing a kind
 * code at construction. onClick switches on that code and forwards the activity, the dialog and
 * the clicked index unchanged. Both fields are final, so an instance always dispatches to the same
 * handler.
 */
package com.selvario.tapkit;

import android.content.DialogInterface;

public final class MainActivityDialogClickListener implements DialogInterface.OnClickListener {
    /**
     * Selects the handler: 0 through 21 each map to one handler, and any other value, including
     * negatives, falls through to showThemeConfirm.
     */
    public final int kind;
    public final MainActivity activity;

    public MainActivityDialogClickListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is passed through as the dialog gave it, so each handler decides itself what a
        // button constant or a list position means.
        switch (kind) {
            case 0: MainActivity.cleanEmptyScriptsConfirm(activity, dialog, which); break;
            case 1: MainActivity.onUpdateDialogChoice(activity, dialog, which); break;
            case 2: MainActivity.freeCapConfirm(activity, dialog, which); break;
            case 3: MainActivity.showLogConfirm(activity, dialog, which); break;
            case 4: MainActivity.onLogoutConfirm(activity, dialog, which); break;
            case 5: MainActivity.onDownloadCancelClick(activity, dialog, which); break;
            case 6: MainActivity.a11ySettingsConfirm(activity, dialog, which); break;
            case 7: MainActivity.vipOrdersConfirm(activity, dialog, which); break;
            case 8: MainActivity.vipRedeemConfirm(activity, dialog, which); break;
            case 9: MainActivity.onUploadScriptConfirm(activity, dialog, which); break;
            case 10: MainActivity.invokeUploadScript(activity, dialog, which); break;
            case 11: MainActivity.askImportWayChoice(activity, dialog, which); break;
            case 12: MainActivity.onShareScriptConfirm(activity, dialog, which); break;
            case 13: MainActivity.scriptMenuChoice(activity, dialog, which); break;
            case 14: MainActivity.keepAliveBatteryConfirm(activity, dialog, which); break;
            case 15: MainActivity.keepAliveDetailsConfirm(activity, dialog, which); break;
            case 16: MainActivity.invokeStatsDialogClose(activity, dialog, which); break;
            case 17: MainActivity.autoPayListenerConfirm(activity, dialog, which); break;
            case 18: MainActivity.autoPayKeyConfirm(activity, dialog, which); break;
            case 19: MainActivity.consentExitConfirm(activity, dialog, which); break;
            case 20: MainActivity.consentDeclined(activity, dialog, which); break;
            case 21: MainActivity.legalMenuConfirm(activity, dialog, which); break;
            // Reached for kind 22 and for every value outside 0..21, so no kind is ever left
            // without a handler.
            default: MainActivity.showThemeConfirm(activity, dialog, which); break;
        }
    }
}
