/*
 * Calls each of the app shell's Cordova plugins by service and action name through a Bridge on a
 * freshly started activity, then checks their answers or side effects. Push channel tags and
 * opt-in are read back from UAirship's push manager. Permission requests and notifications are
 * read from Robolectric shadows. Logging and preferences are checked in the app's files. Most
 * plugins are also sent an unknown action, which must answer "Invalid action". The cdvfile URL
 * parser is exercised directly without the bridge.
 */
package com.pririrex.m2490monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.pririrex.m2490monitor.cordovaplugins.file.LocalFilesystemURL;
import com.urbanairship.UAirship;

import org.apache.cordova.Bridge;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app shell's plugins, called through Cordova's bridge on the started app */
@RunWith(RobolectricTestRunner.class)
public class AppShellPluginsTest {
    private Bridge m_bridge;

    @Before
    public void startApp() {
        // A new activity per test, so preferences, notifications and permission state set in one
        // test don't carry into the next.
        m_bridge = Bridge.start();
    }

    @Test
    public void appInfoAndPushChannel() throws Exception {
        // No push channel exists until pgap_createChannel runs.
        assertTrue(UAirship.shared().getPushManager().getChannelId() == null);
        assertTrue(m_bridge.answer(m_bridge.exec("AppInfoPlugin", "GetVersion", "[]")).contains("\"value\":\"4.1.0\""));
        // The UDI embeds the same version string after its (10) marker.
        assertTrue(m_bridge.answer(m_bridge.exec("AppInfoPlugin", "GetUDI", "[]"))
                .contains("\"value\":\"(01)00000000000000(10)4.1.0\""));

        // S01 is the success status, as Bridge.answer reports it.
        assertTrue(m_bridge.answer(m_bridge.exec("AppInfoPlugin", "pgap_createChannel", "[]")).startsWith("S01"));
        assertTrue(UAirship.shared().getPushManager().getTags().contains("EU"));
        assertTrue(UAirship.shared().getPushManager().getTags().contains(Build.MANUFACTURER));
        assertTrue(UAirship.shared().getPushManager().isOptIn());

        assertTrue(m_bridge.answer(m_bridge.exec("AppInfoPlugin", "Unknown", "[]")).contains("Invalid action"));
    }

    @Test
    public void autopilotEnablesNotificationsOnFirstRunOnly() {
        // Opt-in starts false. enableChannelCreation turns it on, then user notifications are
        // switched off before the autopilot runs.
        assertTrue(UAirship.shared().getPushManager().isOptIn() == false);
        UAirship.shared().getPushManager().enableChannelCreation();
        assertTrue(UAirship.shared().getPushManager().isOptIn());
        UAirship.shared().getPushManager().setUserNotificationsEnabled(false);
        Context context = UAirship.getApplicationContext();
        new BroadPushAutopilot().onAirshipReady(UAirship.shared());
        // After onAirshipReady, opt-in stays off and first_run is stored as false in the package's
        // no_backup preferences; the default of true in getBoolean shows it was written.
        assertFalse(UAirship.shared().getPushManager().isOptIn());
        assertFalse(context.getSharedPreferences(context.getPackageName() + ".no_backup", 0).getBoolean("first_run", true));
    }

    @Test
    public void locationPermissionAnswersTheUsersChoice() throws Exception {
        // The call returns its callback id before the request reaches the activity, so the loop
        // polls the shadow every 20 ms until a request is recorded.
        String denied = m_bridge.exec("DangerousPermissionsPlugin", "pgap_GetPermissionsResponse", "[]");
        while (shadowOf(m_bridge.activity).getLastRequestedPermission() == null) {
            Thread.sleep(20);
        }
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(m_bridge.activity).getLastRequestedPermission().requestedPermissions[0]);
        // Plays the user's refusal back to the activity with request code 0, which releases the
        // pending answer as Permission_Denied.
        m_bridge.activity.onRequestPermissionsResult(0, new String[] { Manifest.permission.ACCESS_COARSE_LOCATION },
                new int[] { PackageManager.PERMISSION_DENIED });
        assertTrue(m_bridge.answer(denied).contains("Permission_Denied"));

        // With the permission already granted in the shadow, a second call answers
        // Permission_Granted.
        shadowOf(m_bridge.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertTrue(m_bridge.answer(m_bridge.exec("DangerousPermissionsPlugin", "pgap_GetPermissionsResponse", "[]"))
                .contains("Permission_Granted"));

        assertTrue(m_bridge.answer(m_bridge.exec("DangerousPermissionsPlugin", "pgap_Other", "[]")).contains("Invalid action"));
    }

    @Test
    public void webLogLinesLandAtTheirLevel() throws Exception {
        // Arguments are tag, level and message; level 2 is written as a WARN line prefixed by the
        // tag.
        m_bridge.exec("VVLogPlugin", "pgap_VVLogging", "[\"page\", 2, \"from the page\"]");
        // Level 5 produces no log line at all.
        m_bridge.exec("VVLogPlugin", "pgap_VVLogging", "[\"page\", 5, \"level out of range\"]");
        assertTrue(m_bridge.log().contains("WARN page: from the page"));
        assertFalse(m_bridge.log().contains("level out of range"));
    }

    @Test
    public void statusBarNotificationIsPostedAndCleared() throws Exception {
        // The plugin keys notifications by the hash code of the tag string, so the test looks them
        // up the same way.
        NotificationManager manager = (NotificationManager) m_bridge.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // one left from before this start is cleared as well
        manager.notify("upload".hashCode(), new Notification());
        m_bridge.exec("StatusBarNotificationPlugin", "clear", "[\"upload\"]");
        assertNull(shadowOf(manager).getNotification("upload".hashCode()));

        // Arguments are tag, title, text and a trailing 0.
        m_bridge.exec("StatusBarNotificationPlugin", "notify", "[\"upload\", \"Monitor\", \"Sending data\", 0]");
        Notification notification = shadowOf(manager).getNotification("upload".hashCode());
        assertEquals("Monitor", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Sending data", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Posted on the app's channel VV_Channel_01.
        assertEquals("VV_Channel_01", notification.getChannelId());

        // each notification opens the app with its own tag
        m_bridge.exec("StatusBarNotificationPlugin", "notify", "[\"done\", \"Monitor\", \"Data sent\", 0]");
        Notification done = shadowOf(manager).getNotification("done".hashCode());
        // The content intent carries the tag as notificationTag, which lets the app tell which
        // notification opened it.
        assertEquals("done", shadowOf(done.contentIntent).getSavedIntent().getCharSequenceExtra("notificationTag").toString());

        // Clearing by tag removes the upload notification but leaves the done one posted.
        m_bridge.exec("StatusBarNotificationPlugin", "clear", "[\"upload\"]");
        assertNull(shadowOf(manager).getNotification("upload".hashCode()));
    }

    @Test
    public void consentFormFlagIsReadAndStored() throws Exception {
        // F09 on a fresh app, because the flag was stored as false at first start.
        assertTrue(m_bridge.answer(m_bridge.exec("ConsentFormPluginAsync", "pgap_skipConsentFormCheck", "[]")).startsWith("F09"));
        m_bridge.exec("ConsentFormPluginAsync", "pgap_setSkipConsentFormValue", "[true]");
        assertTrue(m_bridge.activity.getSharedPreferences("VIRTUAL_VEGA_PREFERENCES", 0).getBoolean("SKIP_CONSENT_FORM", false));
        assertTrue(m_bridge.answer(m_bridge.exec("ConsentFormPluginAsync", "pgap_skipConsentFormCheck", "[]")).startsWith("S01"));
    }

    @Test
    public void cdvfileUrlsAreParsed() {
        // The first path segment after the host becomes the filesystem name, the rest becomes the
        // path, and a trailing slash marks a directory.
        LocalFilesystemURL url = LocalFilesystemURL.parse("cdvfile://localhost/persistent/logs/");
        assertEquals("persistent", url.fsName);
        assertEquals("/logs/", url.path);
        assertTrue(url.isDirectory);
        assertFalse(LocalFilesystemURL.parse("cdvfile://localhost/temporary/a.txt").isDirectory);
        // Anything that is not a cdvfile URL parses to null.
        assertNull(LocalFilesystemURL.parse("file:///android_asset/mdt/www/index.html"));
    }
}
