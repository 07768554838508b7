package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the mobile ads SDK, which is not served here. No ad server is reachable, so
 * initializing does nothing.
 */
public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
    }
}
