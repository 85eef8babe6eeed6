/*
 * Carries a request id and url across two asynchronous steps of one MainActivity flow. onInput
 * forwards the entered text and its flag to invokeMarketPwd, and done forwards the network result
 * to onDownloadOnlineResult, each with the same id and url.
 */
package com.selvario.tapkit;

import org.json.JSONObject;

public final class MainActivityNetCallback implements MainActivity.InputCb, Net.Cb {
    public final MainActivity activity;
    public final long requestId;
    public final String url;

    public MainActivityNetCallback(MainActivity activity, long requestId, String url) {
        this.activity = activity;
        this.requestId = requestId;
        this.url = url;
    }

    @Override
    public void onInput(String text, boolean ok) {
        MainActivity.invokeMarketPwd(activity, requestId, url, text, ok);
    }

    @Override
    public void done(boolean ok, JSONObject data, String error) {
        MainActivity.onDownloadOnlineResult(activity, requestId, url, ok, data, error);
    }
}
