/*
 * Applies a stored appearance choice to a context's configuration and flips that choice on
 * request. wrap forces the night bits to the stored light or dark value and returns the base
 * context unchanged for any other value. toggle writes the opposite of what the activity currently
 * shows, then recreates the activity; both use the same preference file and key.
 */
package com.dorrator.android;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

/** Stored light/dark appearance choice. */
final class NativeTheme {
    static Context wrap(Context base) {
        String mode = base.getSharedPreferences("uplink_options", Context.MODE_PRIVATE)
                .getString("native_theme", "system");
        // The "system" choice keeps the platform configuration unchanged;
        // an explicit choice overrides the night mode bits.
        if (!mode.equals("light") && !mode.equals("dark")) return base;
        // The configuration is copied so the base context's own configuration is not altered.
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.uiMode = (configuration.uiMode & ~Configuration.UI_MODE_NIGHT_MASK)
                | (mode.equals("dark") ? Configuration.UI_MODE_NIGHT_YES : Configuration.UI_MODE_NIGHT_NO);
        return base.createConfigurationContext(configuration);
    }

    /** Stores the opposite of the current appearance and recreates the activity. */
    static void toggle(Activity activity) {
        // Refuses while an operation runs, since recreating the activity would interrupt it.
        if (activity instanceof NativeAppActivity
                && ((NativeAppActivity) activity).operationInProgress()) {
            ((NativeAppActivity) activity)
                    .message("Attendez le résultat de l’opération en cours.");
            return;
        }
        // Reads the appearance actually shown, so from the system choice it flips to the opposite
        // of the current platform mode.
        boolean dark = (activity.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        activity.getSharedPreferences("uplink_options", Context.MODE_PRIVATE).edit()
                .putString("native_theme", dark ? "light" : "dark").apply();
        activity.recreate();
    }
}
