/* Stand-in for the Urban Airship SDK (not served by any registry): location updates setting. */
package com.urbanairship.location;

import android.content.SharedPreferences;

public class UALocationManager {
    private final SharedPreferences m_preferences;

    public UALocationManager(SharedPreferences preferences) {
        m_preferences = preferences;
    }

    public boolean isLocationUpdatesEnabled() {
        return m_preferences.getBoolean("location_updates_enabled", false);
    }
}
