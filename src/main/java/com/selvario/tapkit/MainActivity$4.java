/*
 * Polls for chat messages every three seconds while a dialog is showing, renders each returned
 * batch into a list and scrolls the list to the bottom. Polling state is shared through
 * one-element arrays: since holds the last seen message id, and poll[0] is the runnable that gets
 * posted again after each response. Each run sends one request, and its callback both renders the
 * result and schedules the next run.
 */
package com.selvario.tapkit;

import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.json.JSONArray;
import org.json.JSONObject;

class MainActivity$4 implements Runnable {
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
    final String fkey;
    final state.ActionCallback dialog;

    public MainActivity$4(MainActivity mainActivity, final state.ActionCallback callback, long[] j, LinearLayout linearLayout, int i, ScrollView scrollView, Runnable[] runnableArr, String str) {
        this.activity = mainActivity;
        this.dialog = callback;
        this.since = j;
        this.box = linearLayout;
        this.uid = i;
        this.scroll = scrollView;
        this.poll = runnableArr;
        this.fkey = str;
    }

    public static void onChatPolled(MainActivity$4 activity$4, final long[] jArr, LinearLayout linearLayout, int i, ScrollView scrollView, final state.ActionCallback callback, final Runnable[] runnableArr, boolean z, JSONObject jSONObject, String str) {
        activity$4.appendChat(jArr, linearLayout, i, scrollView, callback, runnableArr, z, jSONObject, str);
    }

    public static void scrollToBottom(final ScrollView scrollView) {
        scrollDown(scrollView);
    }

    private void appendChat(final long[] jArr, final LinearLayout linearLayout, final int i, final ScrollView scrollView, final state.ActionCallback callback, final Runnable[] runnableArr, boolean z, JSONObject jSONObject, String str) {
        // z is the request's success flag. On failure nothing is rendered, but the next poll is
        // still scheduled below.
        if (z) {
            JSONArray optJSONArray = jSONObject.optJSONArray("items");
            if (optJSONArray != null) {
                // If the response has no lastId, the current value is kept, so the cursor is left
                // unchanged.
                jArr[0] = jSONObject.optLong("lastId", jArr[0]);
                // Passes whether a positive uid was given as the third argument.
                this.activity.renderChat(linearLayout, optJSONArray, i > 0);
                // Posting the scroll makes it run after the current work on the view's thread,
                // once the new rows have been added.
                scrollView.post(new DeferredRunnable(scrollView, 0));
            }
        }
        // Keep polling while the dialog is open.
        if (callback.isShowing()) {
            linearLayout.postDelayed(runnableArr[0], 3000L);
        }
    }

    private static void scrollDown(final ScrollView scrollView) {
        scrollView.fullScroll(130);
    }

    @Override
    public void run() {
        // Ends the polling chain once the dialog is closed, including a run that was posted before
        // it closed.
        if (!this.dialog.isShowing()) {
            return;
        }
        final MainActivity mainActivity = this.activity;
        final String str = this.fkey;
        final int i = this.uid;
        final long[] jArr = this.since;
        final LinearLayout linearLayout = this.box;
        final ScrollView scrollView = this.scroll;
        final state.ActionCallback callback = this.dialog;
        final Runnable[] runnableArr = this.poll;
        ViewUpdateCallback viewUpdateCallback = new ViewUpdateCallback(this, jArr, linearLayout, i, scrollView, callback, runnableArr);
        // A positive uid fetches that user's chat using fkey. Otherwise the caller's own chat is
        // requested starting from since[0].
        if (i > 0) {
            Net.adminChat(mainActivity, str, i, viewUpdateCallback);
        } else {
            Net.chatMine(mainActivity, jArr[0], viewUpdateCallback);
        }
    }
}
