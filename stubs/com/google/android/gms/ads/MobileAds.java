// Plain stand-in for the Mobile Ads SDK (not served by the registry): serves no ad.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /**
     * Does nothing here, while the real SDK starts its initialization.
     */
    public static void initialize(Context context) {
    }

    public static void setAppVolume(float volume) {
    }
}
