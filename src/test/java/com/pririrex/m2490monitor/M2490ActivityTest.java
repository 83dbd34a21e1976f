package com.pririrex.m2490monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.webkit.WebView;

import com.pririrex.servicecontroller.ServiceController;
import com.urbanairship.UAirship;
import com.urbanairship.richpush.RichPushInbox;

import org.apache.cordova.Bridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Builds M2490Activity through Robolectric's full setup and checks what the start leaves behind:
 * files copied into the files directory, version and consent preferences, log lines, the loaded
 * page and the registered plugins. A Bridge attached to the built activity reaches the plugins and
 * the JavaScript interfaces. The lifecycle test drives pause, stop and destroy in order and
 * watches the rich push inbox listeners, the pgap_onStop callback and the stopped
 * ServiceController. A second start in the same app must leave edited files and preferences alone.
 */
@RunWith(RobolectricTestRunner.class)
public class M2490ActivityTest {

    @Test
    public void firstStartSetsUpEnvironmentAndPage() throws Exception {
        // setup() runs create, start and resume, so everything onCreate prepares is in place here.
        ActivityController<M2490Activity> controller = Robolectric.buildActivity(M2490Activity.class).setup();
        M2490Activity activity = controller.get();
        File files = activity.getFilesDir();

        assertTrue(new File(files, "vv_config.xml").exists());
        assertTrue(new File(files, "logconfig.xml").exists());
        SharedPreferences preferences = activity.getSharedPreferences("VIRTUAL_VEGA_PREFERENCES", 0);
        // Version 4.1 is stored as major 4 and minor 1, matching the 4.1.0 that AppInfoPlugin
        // reports.
        assertEquals(4, preferences.getInt("appPreviousMajorVersion", 0));
        assertEquals(1, preferences.getInt("appPreviousMinorVersion", 0));
        // The default passed is true, so this passes only if false was actually written.
        assertFalse(preferences.getBoolean("SKIP_CONSENT_FORM", true));
        String log = new String(Files.readAllBytes(new File(files, "vvapp.log").toPath()), StandardCharsets.UTF_8);
        assertTrue(log.contains("M2490Activity onCreate() invoked"));
        // the native layer's stand-in is the first library NativeLibsLoad loads; the next one is absent
        assertTrue(log.contains("no socketscpp"));
        // Written one level above the files directory, not inside it.
        assertTrue(new File(files.getParent(), "TCConfigSchema.xsd").exists());

        // The constructor performs the gap_init prompt handshake to get the bridge secret.
        Bridge bridge = new Bridge(activity);
        WebView webView = bridge.webView;
        assertEquals("file:///android_asset/mdt/www/index.html", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(shadowOf(webView).getJavascriptInterface("WebSocketFactory"));
        for (String name : new String[] { "ServicePluginAsync", "ConsentFormPluginAsync", "BTPlugin", "VVLogPlugin",
                "DangerousPermissionsPlugin", "StatusBarNotificationPlugin", "AppInfoPlugin" }) {
            assertNotNull(name, bridge.plugin(name));
        }
    }

    @Test
    public void lifecycleReachesInboxStopCallbackAndServiceController() throws Exception {
        ActivityController<M2490Activity> controller = Robolectric.buildActivity(M2490Activity.class).setup();
        Bridge bridge = new Bridge(controller.get());
        // Reads the inbox's private listener list; the started activity has registered exactly one
        // listener.
        java.lang.reflect.Field listeners = RichPushInbox.class.getDeclaredField("m_listeners");
        listeners.setAccessible(true);
        List<?> inbox = (List<?>) listeners.get(UAirship.shared().getInbox());
        assertEquals(1, inbox.size());

        // Registers the stop callback before any lifecycle step, so it can be answered when the
        // activity stops.
        String callbackId = bridge.exec("ServicePluginAsync", "pgap_onStop", "[]");
        controller.pause();
        // Pause alone removes the inbox listener.
        assertEquals(0, inbox.size());
        controller.stop();
        // The stop answer arrives with status S11 under the callback id registered above.
        assertTrue(bridge.messages().contains("S11 " + callbackId));

        controller.destroy();
        // Destroy stops ServiceController, which the shadow application records as the next
        // stopped service.
        assertEquals(ServiceController.class.getName(),
                shadowOf(controller.get().getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void secondStartOfSameVersionCopiesNothing() throws Exception {
        // Both starts share one application, so the files directory and preferences carry over
        // from the first start to the second.
        M2490Activity first = Robolectric.buildActivity(M2490Activity.class).setup().get();
        File config = new File(first.getFilesDir(), "vv_config.xml");
        Files.write(config.toPath(), "changed".getBytes(StandardCharsets.UTF_8));
        first.getSharedPreferences("VIRTUAL_VEGA_PREFERENCES", 0).edit().putBoolean("SKIP_CONSENT_FORM", true).commit();

        Robolectric.buildActivity(M2490Activity.class).setup();

        // The edited config survives the second start and the consent flag keeps the value set
        // after the first, showing that nothing was recopied or reset.
        assertEquals("changed", new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8));
        assertTrue(first.getSharedPreferences("VIRTUAL_VEGA_PREFERENCES", 0).getBoolean("SKIP_CONSENT_FORM", false));
    }
}
