/*
 * Opens the app-private preferences file named "settings" once, at construction, and keeps its
 * handle.
 */
package com.dradavia.wallpaper.utilities;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's preferences. */
public class SharedPref {

    private final SharedPreferences sharedPreferences;

    public SharedPref(Context context) {
        sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }
}
