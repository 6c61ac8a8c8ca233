package com.facebook.appevents;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK's app events logger: activation and deactivation are accepted
 * and sent nowhere.
 */
public final class AppEventsLogger {

    private AppEventsLogger() {
    }

    public static void activateApp(Context context) {
    }

    public static void deactivateApp(Context context) {
    }
}
