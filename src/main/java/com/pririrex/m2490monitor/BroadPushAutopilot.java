/*
 * Configures push handling for the Airship SDK at application start: onAirshipReady turns user
 * notifications on once, on the first run, and the config options come unchanged from the parent
 * Autopilot.
 */
package com.pririrex.m2490monitor;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.Autopilot;
import com.urbanairship.UAirship;

public class BroadPushAutopilot extends Autopilot {

    private static final String FIRST_RUN_KEY = "first_run";

    @Override
    public void onAirshipReady(UAirship airship) {

        // Enable user notifications on the first run, tracked in the ".no_backup" preferences.
        SharedPreferences sharedPreferences = UAirship.getApplicationContext().getSharedPreferences(UAirship.getApplicationContext().getPackageName() + ".no_backup", Context.MODE_PRIVATE);
        // A missing key defaults to true, so a fresh install counts as the first run; the flag is
        // cleared before enabling, so later launches leave the notification setting untouched.
        boolean isFirstRun = sharedPreferences.getBoolean(FIRST_RUN_KEY, true);

        if (isFirstRun) {
            sharedPreferences.edit().putBoolean(FIRST_RUN_KEY, false).apply();
            airship.getPushManager().setUserNotificationsEnabled(true);
        }
    }

    @Nullable
    @Override
    public AirshipConfigOptions createAirshipConfigOptions(@NonNull Context context) {
        return super.createAirshipConfigOptions(context);
    }
}
