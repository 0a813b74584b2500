/*
 * Wraps one private preferences file, "eraser_prefs", for storing and reading int values, looking
 * it up again through the given context on every call. Saves go through apply, which updates the
 * in-memory values at once and writes to disk in the background. getInt gives 0, or the given
 * default, when the key is absent.
 */
package com.ixvimex.photo.background.eraser.app;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefs {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("eraser_prefs", Context.MODE_PRIVATE);
    }

    public static void save(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static int getInt(Context context, String key) {
        return getInt(context, key, 0);
    }

    public static int getInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static boolean contain(Context context, String key) {
        return prefs(context).contains(key);
    }
}
