/*
 * Acts as both a Net.DevCb and a Net.Cb for a context and the caller's callback. ready starts the
 * token-based request that kind selects, and done hands any result to Net.onNoticeLoaded, whatever
 * the kind.
 */
package com.selvario.tapkit;

import android.content.Context;

import org.json.JSONObject;

public final class NetCallbackAdapter implements Net.DevCb, Net.Cb {
    public final int kind;
    public final Context context;
    public final Net.Cb callback;

    /**
     * Fixes kind to 1, which ready sends through its default branch to deviceVipWithToken, as it
     * does every kind other than 0 and 2.
     */
    public NetCallbackAdapter(Context context, Net.Cb callback) {
        this.kind = 1;
        this.context = context;
        this.callback = callback;
    }

    public NetCallbackAdapter(Net.Cb callback, Context context, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.context = context;
    }

    @Override
    public void ready(String accessToken, String deviceId) {
        switch (kind) {
            case 0:
                Net.ordersWithToken(callback, context, accessToken, deviceId);
                break;
            case 2:
                Net.deviceBindWithToken(callback, context, accessToken, deviceId);
                break;
            default:
                Net.deviceVipWithToken(callback, context, accessToken, deviceId);
                break;
        }
    }

    @Override
    public void done(boolean ok, JSONObject data, String error) {
        Net.onNoticeLoaded(context, callback, ok, data, error);
    }
}
