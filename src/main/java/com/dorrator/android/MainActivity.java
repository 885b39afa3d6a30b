/*
 * Turns VIEW intents into site links through SitePolicy.appLink and hands them to the base
 * activity, both at launch and when a new intent arrives.
 */
package com.dorrator.android;

import android.content.Intent;

public final class MainActivity extends NativeAppActivity {
    static String intentUrl(Intent intent) {
        return intent != null && Intent.ACTION_VIEW.equals(intent.getAction())
                ? SitePolicy.appLink(intent.getDataString()) : null;
    }

    @Override
    protected String incomingUrl() {
        return intentUrl(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String url = intentUrl(intent);
        // The intent becomes current only when its link was opened, so getIntent keeps returning
        // the last accepted one.
        if (url != null && openNativeLink(url)) setIntent(intent);
    }
}
