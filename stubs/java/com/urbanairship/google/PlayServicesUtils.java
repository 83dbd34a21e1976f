/* Stand-in for the Urban Airship SDK (not served by any registry): Play Store checks, from the package manager. */
package com.urbanairship.google;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

public class PlayServicesUtils {
    private static final String PLAY_STORE_PACKAGE = "com.android.vending";

    public static boolean isGooglePlayStoreAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo(PLAY_STORE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Play services are not on this host, so there is no error to resolve */
    public static void handleAnyPlayServicesError(Activity activity) {
    }
}
