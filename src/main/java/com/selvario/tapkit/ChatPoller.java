/*
 * Polls for chat messages every three seconds while a dialog is showing, renders each returned
 * batch into a list and scrolls the list to the bottom. Polling state is shared through
 * one-element arrays: since holds the last seen message id, and poll[0] is the runnable that gets
 * posted again after each response. Each run sends one request, and its callback both renders the
 * result and schedules the next run.
 */
package com.selvario.tapkit;

import android.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.json.JSONArray;
import org.json.JSONObject;

class ChatPoller implements Runnable {
    final MainActivity activity;
    /**
     * A one-element array, so the response callback can update the last id in place for the next
     * request.
     */
    final long[] since;
    final LinearLayout box;
    final int uid;
    final ScrollView scroll;
    final Runnable[] poll;
    final String adminKey;
    final AlertDialog dialog;

    public ChatPoller(MainActivity activity, AlertDialog dialog, long[] since, LinearLayout box, int uid, ScrollView scroll, Runnable[] poll, String adminKey) {
        this.activity = activity;
        this.dialog = dialog;
        this.since = since;
        this.box = box;
        this.uid = uid;
        this.scroll = scroll;
        this.poll = poll;
        this.adminKey = adminKey;
    }

    public static void onChatPolled(ChatPoller poller, long[] since, LinearLayout box, int uid, ScrollView scroll, AlertDialog dialog, Runnable[] poll, boolean ok, JSONObject json, String error) {
        poller.appendChat(since, box, uid, scroll, dialog, poll, ok, json, error);
    }

    public static void scrollToBottom(ScrollView scroll) {
        scrollDown(scroll);
    }

    private void appendChat(long[] since, LinearLayout box, int uid, ScrollView scroll, AlertDialog dialog, Runnable[] poll, boolean ok, JSONObject json, String error) {
        // ok is the request's success flag. On failure nothing is rendered, but the next poll is
        // still scheduled below.
        if (ok) {
            JSONArray items = json.optJSONArray("items");
            if (items != null) {
                // If the response has no lastId, the current value is kept, so the cursor is left
                // unchanged.
                since[0] = json.optLong("lastId", since[0]);
                // Passes whether a positive uid was given as the third argument.
                this.activity.renderChat(box, items, uid > 0);
                // Posting the scroll makes it run after the current work on the view's thread,
                // once the new rows have been added.
                scroll.post(new DeferredRunnable(scroll, 0));
            }
        }
        // Keep polling while the dialog is open.
        if (dialog.isShowing()) {
            box.postDelayed(poll[0], 3000L);
        }
    }

    private static void scrollDown(ScrollView scroll) {
        scroll.fullScroll(View.FOCUS_DOWN);
    }

    @Override
    public void run() {
        // Ends the polling chain once the dialog is closed, including a run that was posted before
        // it closed.
        if (!this.dialog.isShowing()) {
            return;
        }
        ViewUpdateCallback callback = new ViewUpdateCallback(this, since, box, uid, scroll, dialog, poll);
        // A positive uid fetches that user's chat using adminKey. Otherwise the caller's own chat is
        // requested starting from since[0].
        if (uid > 0) {
            Net.adminChat(activity, adminKey, uid, callback);
        } else {
            Net.chatMine(activity, since[0], callback);
        }
    }
}
