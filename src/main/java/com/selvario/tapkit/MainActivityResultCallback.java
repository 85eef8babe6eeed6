/*
 * Delivers a network result to one of two MainActivity flows, keeping each flow's extra arguments
 * in shared Object fields. The constructor used fixes kind, so the casts in done always match what
 * was stored.
 */
package com.selvario.tapkit;

import android.app.AlertDialog;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

public final class MainActivityResultCallback implements Net.Cb {
    public final int kind;
    public final MainActivity activity;
    public final Object view;
    public final Object layout;
    public final String url;
    public final AlertDialog dialog;

    /**
     * Kind 0: view holds the response TextView, layout holds the message list and url holds the
     * sent content, all passed to adminFeedbackResult.
     */
    public MainActivityResultCallback(MainActivity activity, TextView responseView,
                                      LinearLayout messageList, String sentContent,
                                      AlertDialog dialog) {
        this.kind = 0;
        this.activity = activity;
        this.view = responseView;
        this.layout = messageList;
        this.url = sentContent;
        this.dialog = dialog;
    }

    /**
     * Kind 1: view holds the boolean[] and layout holds the Runnable[] given to pollOrderResult.
     * Because they are arrays, that handler can change their contents even though these fields are
     * final.
     */
    public MainActivityResultCallback(MainActivity activity, boolean[] finished,
                                      AlertDialog dialog, String url, Runnable[] pollHandle) {
        this.kind = 1;
        this.activity = activity;
        this.view = finished;
        this.dialog = dialog;
        this.url = url;
        this.layout = pollHandle;
    }

    @Override
    public void done(boolean ok, JSONObject data, String error) {
        switch (kind) {
            case 0:
                MainActivity.adminFeedbackResult(activity, (TextView) view, (LinearLayout) layout,
                        url, dialog, ok, data, error);
                break;
            default:
                MainActivity.pollOrderResult(activity, (boolean[]) view, dialog, url,
                        (Runnable[]) layout, ok, data, error);
                break;
        }
    }
}
