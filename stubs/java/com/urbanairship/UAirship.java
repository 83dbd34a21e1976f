/* Stand-in for the Urban Airship SDK (not served by any registry): the SDK's entry point, with its state kept in preferences. */
package com.urbanairship;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.urbanairship.location.UALocationManager;
import com.urbanairship.push.PushManager;
import com.urbanairship.richpush.RichPushInbox;

public class UAirship {
    public interface OnReadyCallback {
        void onAirshipReady(UAirship airship);
    }

    private static Application s_application;
    private static UAirship s_shared;

    private final PushManager m_pushManager;
    private final RichPushInbox m_inbox = new RichPushInbox();
    private final UALocationManager m_locationManager;

    private UAirship(SharedPreferences preferences) {
        m_pushManager = new PushManager(preferences);
        m_locationManager = new UALocationManager(preferences);
    }

    public static synchronized void takeOff(Application application, AirshipConfigOptions options, OnReadyCallback callback) {
        s_application = application;
        // Calls the callback before returning, whereas the SDK takes off in the background and
        // calls it later.
        s_shared = new UAirship(application.getSharedPreferences("com.urbanairship.preferences", Context.MODE_PRIVATE));
        if (callback != null) {
            callback.onAirshipReady(s_shared);
        }
    }

    public static synchronized UAirship shared() {
        if (s_shared == null) {
            throw new IllegalStateException("Take off must be called before shared()");
        }
        return s_shared;
    }

    public static Context getApplicationContext() {
        return s_application;
    }

    /**
     * A fixed string here, not the SDK's actual version.
     */
    public static String getVersion() {
        return "8.9.0-standin";
    }

    public PushManager getPushManager() {
        return m_pushManager;
    }

    public RichPushInbox getInbox() {
        return m_inbox;
    }

    public UALocationManager getLocationManager() {
        return m_locationManager;
    }
}
