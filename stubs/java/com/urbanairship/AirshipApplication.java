/* Stand-in for the Urban Airship SDK (not served by any registry): the application named by the manifest, which takes off when the app starts. */
package com.urbanairship;

import android.app.Application;

public class AirshipApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Autopilot.automaticTakeOff(this);
    }
}
