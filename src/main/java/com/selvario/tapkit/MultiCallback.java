/*
 * Serves as both a Net.Cb and a Net.DevCb. Its two untyped fields are cast per kind to the
 * arguments each target method expects.
 */
package com.selvario.tapkit;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.TextView;

import org.json.JSONObject;

// lambda class
public final class MultiCallback implements Net.Cb, Net.DevCb {
    public final int kind;
    /**
     * Its type depends on kind: MainActivity, TextView or Context.
     */
    public final Object first;
    public final Object second;

    public MultiCallback(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void done(boolean success, JSONObject json, String message) {
        // Each kind expects a fixed type pair, for example kind 3 needs two TextViews; a
        // mismatched pair throws ClassCastException here.
        switch (this.kind) {
        case 0: MainActivity.invokeConfirmDeleteOrder((MainActivity) this.first, (AlertDialog[]) this.second, success, json, message); break;
        case 1: MainActivity.onShareScriptDone((MainActivity) this.first, (Model.Script) this.second, success, json, message); break;
        case 2: MainActivity.editUploadLimitsCallback((MainActivity) this.first, (String) this.second, success, json, message); break;
        case 3: MainActivity.onStatsLoaded((TextView) this.first, (TextView) this.second, success, json, message); break;
        default: Net.onDeviceReady((Context) this.first, (Net.DevCb) this.second, success, json, message); break;
        }
    }

    @Override
    public final void ready(String id, String token) {
        // Ignores kind and always treats first as a Context and second as a String, so only
        // instances built with that pair can take this call.
        Net.scriptUninstallWithToken((Context) this.first, (String) this.second, id, token);
    }
}
