/*
 * Keeps the admin key that the admin panel entered, in the app's own preferences, so that Net can
 * send it with the admin calls.
 */
package com.selvario.tapkit;

import android.content.Context;

public class AdminKeyStore {
    private static final String PREF = "tapkit_admin";

    public static void save(Context c, String key) {
        c.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString("key", key).apply();
    }

    public static String read(Context c) {
        return c.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString("key", "");
    }
}
