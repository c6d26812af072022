/*
 * Wraps one private SharedPreferences file named renvotroCamera. Writes go through apply, so they
 * are saved in the background while later reads already see the new value.
 */
package com.renvotro.renvotroCamera.internal.ui.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's string preferences. A key never stored reads as "null".
 */
public class Preferen {
    private final SharedPreferences preferences;

    public Preferen(Context context) {
        preferences = context.getSharedPreferences("renvotroCamera", Context.MODE_PRIVATE);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public String getString(String key) {
        return preferences.getString(key, "null");
    }
}
