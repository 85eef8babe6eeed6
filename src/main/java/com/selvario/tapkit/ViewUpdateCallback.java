/*
 * Network callback with two shapes, one for each constructor, and each constructor fixes kind.
 * Kind 0 sends a chat poll result to ChatPoller.onChatPolled. Kind 1 sends a rounds result to
 * MainActivity.onRoundsToggle. The untyped fields owner, first, second and third hold different
 * types in each shape and are cast back in done.
 */
package com.selvario.tapkit;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

// lambda class
public final class ViewUpdateCallback implements Net.Cb {
    public final int kind;
    public final Object owner;
    public final Object first;
    /**
     * Passed as-is to either handler, but in different argument positions.
     */
    public final int count;
    public final LinearLayout layout;
    public final ScrollView scroll;
    public final Object second;
    public final Object third;

    /**
     * Kind 0: first holds a long array, second an AlertDialog and third a Runnable array.
     */
    public ViewUpdateCallback(ChatPoller owner, long[] first, LinearLayout layout, int count, ScrollView scroll, AlertDialog second, Runnable[] third) {
        this.kind = 0;
        this.owner = owner;
        this.first = first;
        this.layout = layout;
        this.count = count;
        this.scroll = scroll;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void done(boolean success, JSONObject json, String message) {
        // The fields are cast back according to the constructor that set kind, so each shape
        // always reaches its matching handler.
        switch (this.kind) {
        case 0: ChatPoller.onChatPolled((ChatPoller) this.owner, (long[]) this.first, layout, count, scroll, (AlertDialog) this.second, (Runnable[]) this.third, success, json, message); break;
        default: MainActivity.onRoundsToggle((MainActivity) this.owner, (TextView) this.first, count, layout, (int[]) this.second, (Button) this.third, scroll, success, json, message); break;
        }
    }

    /**
     * Kind 1: first holds a TextView, second an int array and third a Button.
     */
    public ViewUpdateCallback(MainActivity owner, TextView first, int count, LinearLayout layout, int[] second, Button third, ScrollView scroll) {
        this.kind = 1;
        this.owner = owner;
        this.first = first;
        this.count = count;
        this.layout = layout;
        this.second = second;
        this.third = third;
        this.scroll = scroll;
    }
}
