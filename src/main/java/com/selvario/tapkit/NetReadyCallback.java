/*
 * Fills two Net callback roles in one object. As a DevCb, ready receives an access token and
 * device id and starts the token-based request that kind selects, passing context, url and the
 * caller's callback along. As a Cb, done hands any result to Net.onLoginResult, whatever the kind.
 */
package com.selvario.tapkit;

import android.content.Context;

import org.json.JSONObject;

public final class NetReadyCallback implements Net.DevCb, Net.Cb {
    public final int kind;
    public final Net.Cb callback;
    public final String url;
    public final Context context;

    public NetReadyCallback(Context context, String url, int kind, Net.Cb callback) {
        this.kind = kind;
        this.callback = callback;
        this.url = url;
        this.context = context;
    }

    /**
     * Fixes kind to 1, which ready treats like any value other than 0, 2 or 3, sending it to
     * orderStatusWithToken.
     */
    public NetReadyCallback(Context context, String url, Net.Cb callback) {
        this.kind = 1;
        this.context = context;
        this.url = url;
        this.callback = callback;
    }

    /**
     * Fixes kind to 4, which also falls to the default branch of ready and reaches
     * orderStatusWithToken.
     */
    public NetReadyCallback(Net.Cb callback, Context context, String url) {
        this.kind = 4;
        this.callback = callback;
        this.context = context;
        this.url = url;
    }

    @Override
    public void ready(String accessToken, String deviceId) {
        switch (kind) {
            case 0:
                Net.deleteOrderWithToken(context, url, accessToken, deviceId, callback);
                break;
            case 2:
                Net.buyWithToken(context, url, accessToken, deviceId, callback);
                break;
            case 3:
                Net.redeemWithToken(context, url, accessToken, deviceId, callback);
                break;
            default:
                Net.orderStatusWithToken(context, url, accessToken, deviceId, callback);
                break;
        }
    }

    @Override
    public void done(boolean ok, JSONObject data, String error) {
        Net.onLoginResult(context, url, callback, ok, data, error);
    }
}
