/*
 * Stand-in for the Urban Airship SDK (not served by any registry): the take-off hook. At app start
 * AirshipApplication calls automaticTakeOff, which creates the class named by the manifest's
 * com.urbanairship.autopilot meta-data and takes off with it.
 */
package com.urbanairship;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

public class Autopilot implements UAirship.OnReadyCallback {
    public static final String AUTOPILOT_MANIFEST_KEY = "com.urbanairship.autopilot";

    public static synchronized void automaticTakeOff(Context context) {
        if (UAirship.getApplicationContext() == context.getApplicationContext()) {
            return;
        }
        Autopilot autopilot = new Autopilot();
        try {
            String className = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString(AUTOPILOT_MANIFEST_KEY);
            if (className != null) {
                autopilot = (Autopilot) Class.forName(className).getDeclaredConstructor().newInstance();
            }
        } catch (Exception e) {
            throw new IllegalStateException("Unable to create the autopilot", e);
        }
        UAirship.takeOff((Application) context.getApplicationContext(),
                autopilot.createAirshipConfigOptions(context), autopilot);
    }

    public AirshipConfigOptions createAirshipConfigOptions(Context context) {
        return new AirshipConfigOptions();
    }

    @Override
    public void onAirshipReady(UAirship airship) {
    }
}
