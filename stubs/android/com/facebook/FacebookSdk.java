package com.facebook;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK's entry point (the real SDK needs Facebook's servers and an app
 * id). Initializing it contacts nothing.
 */
public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
    }
}
