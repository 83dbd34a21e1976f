/* Stand-in for the Urban Airship SDK (not served by any registry): push opt-in, channel and tags, kept in preferences. */
package com.urbanairship.push;

import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class PushManager {
    private static final String USER_NOTIFICATIONS_ENABLED = "user_notifications_enabled";
    private static final String CHANNEL_ID = "channel_id";
    private static final String TAGS = "tags";

    private final SharedPreferences m_preferences;

    public PushManager(SharedPreferences preferences) {
        m_preferences = preferences;
    }

    public void setUserNotificationsEnabled(boolean enabled) {
        m_preferences.edit().putBoolean(USER_NOTIFICATIONS_ENABLED, enabled).apply();
    }

    public boolean isOptIn() {
        return m_preferences.getBoolean(USER_NOTIFICATIONS_ENABLED, false) && getChannelId() != null;
    }

    /** Creates the push channel, once, with a new channel id */
    public void enableChannelCreation() {
        if (getChannelId() == null) {
            // The SDK gets its channel id by registering with its server; this stub makes a local
            // random UUID.
            m_preferences.edit().putString(CHANNEL_ID, UUID.randomUUID().toString()).apply();
        }
    }

    public String getChannelId() {
        return m_preferences.getString(CHANNEL_ID, null);
    }

    public Set<String> getTags() {
        return Collections.unmodifiableSet(m_preferences.getStringSet(TAGS, new HashSet<String>()));
    }

    public TagEditor editTags() {
        return new TagEditor();
    }

    public class TagEditor {
        private final Set<String> m_added = new HashSet<String>();

        public TagEditor addTag(String tag) {
            m_added.add(tag);
            return this;
        }

        public void apply() {
            Set<String> tags = new HashSet<String>(getTags());
            tags.addAll(m_added);
            // Only stores the merged set; nothing is sent anywhere.
            m_preferences.edit().putStringSet(TAGS, tags).apply();
        }
    }
}
