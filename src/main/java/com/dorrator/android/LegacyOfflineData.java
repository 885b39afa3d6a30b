package com.dorrator.android;

import android.content.Context;

import java.io.File;

/**
 * Deletes what the earlier web version of the app kept in the WebView for offline use. The
 * WebView cookies hold the session, so they stay.
 */
final class LegacyOfflineData {
    /** Relative to the app's data folder. */
    private static final String[] PATHS = {
        "app_webview/Service Worker",
        "app_webview/Default/Service Worker",
        "app_webview/Application Cache",
        "app_webview/IndexedDB",
        "app_webview/Default/IndexedDB",
        "app_webview/Local Storage",
        "app_webview/Default/Local Storage",
        "app_webview/databases",
        "cache/WebView",
        "cache/org.chromium.android_webview"
    };

    /**
     * Returns at once; the files are deleted on a background thread. Nothing is thrown: whatever
     * is left is tried again at the next start.
     */
    static void remove(Context context) {
        try {
            File data = new File(context.getApplicationInfo().dataDir);
            new Thread(() -> {
                try {
                    for (String path : PATHS) delete(new File(data, path));
                } catch (Throwable ignored) {
                }
            }, "legacy-offline-data").start();
        } catch (Throwable ignored) {
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }
}
