/*
 * Each test brings up an AppStoreServer with a chosen appStoreVersion before starting the Bridge,
 * and @After stops it. Service results arrive as awaited messages. The web socket test drives the
 * page's WebSocketFactory against the server on port 9003 and reads each event from the last
 * JavaScript the WebView evaluated.
 */
package com.pririrex.ServicePlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;

import com.pririrex.host.AppStoreServer;
import com.pririrex.nativelayer.NativeLayer;
import com.pririrex.websocketclient.WebSocketFactory;

import org.apache.cordova.Bridge;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import java.util.Properties;

/** Starting services: the app's self-test and the web socket server, and the page's web socket */
@RunWith(RobolectricTestRunner.class)
public class StartServicesTest {
    private AppStoreServer m_store;

    @After
    public void stopStore() {
        if (m_store != null) {
            m_store.stop();
        }
    }

    /**
     * The store server is built from the settings with appStoreVersion set, and it is created
     * before Bridge.start so it exists when services start.
     */
    private Bridge startWithStoreVersion(String version) throws Exception {
        Properties settings = NativeLayer.settings();
        settings.setProperty("appStoreVersion", version);
        m_store = new AppStoreServer(settings);
        return Bridge.start();
    }

    @Test
    public void selfTestPassesAndWebSocketServerStarts() throws Exception {
        Bridge bridge = startWithStoreVersion("4.1.0");
        bridge.exec("ServicePluginAsync", "pgap_startServices", "[]");
        String answers = bridge.await("WEB_SOCKET_SERVER_COMPLETED");
        assertTrue(answers.contains("INTEGRITY_CHECK_SUCCEEDED"));
        assertTrue(answers.contains("PLATFORM_COMPATIBILITY_CHECK_SUCCEEDED"));
        // With store version 4.1.0, no update is reported.
        assertFalse(answers.contains("APP_UPDATES_AVAILABLE"));

        // the page's web socket reaches that server; a closed client is reported
        WebSocketFactory factory = (WebSocketFactory) shadowOf(bridge.webView).getJavascriptInterface("WebSocketFactory");
        String socket = factory.open("ws://localhost:9003");
        awaitPageEvent(bridge, "\"open\"");
        factory.send(socket, "hello from the page");
        // The server answers with the same text, which reaches the page as a message event.
        awaitPageEvent(bridge, "\"message\",\"hello from the page\"");
        // The status callback is registered before the close so that the closing client is
        // reported to it.
        String statusCallback = bridge.exec("ServicePluginAsync", "pgap_registerWebSocketClientStatusCB", "[]");
        factory.close(socket);
        assertTrue(bridge.answer(statusCallback).contains("WEB_SOCKET_CLIENT_CLOSED"));
    }

    private static void awaitPageEvent(Bridge bridge, String event) throws Exception {
        for (int wait = 0; wait < 250; wait++) {
            // Only the latest evaluated script is checked, so each wait must catch its event
            // before another script replaces it.
            String script = shadowOf(bridge.webView).getLastEvaluatedJavascript();
            if (script != null && script.contains(event)) {
                return;
            }
            // Polls up to 250 rounds, then fails with an error naming the event.
            bridge.settle(20);
        }
        throw new AssertionError("The page got no " + event);
    }

    @Test
    public void changedAssetFailsTheIntegrityCheck() throws Exception {
        Bridge bridge = startWithStoreVersion("4.1.0");
        // Replacing vv_config.xml with a bare root element changes its content, and the integrity
        // check then fails with 56.
        Files.write(new File(bridge.activity.getFilesDir(), "vv_config.xml").toPath(), "<VVConfig/>".getBytes());
        bridge.exec("ServicePluginAsync", "pgap_startServices", "[]");
        assertTrue(bridge.await("ERROR_INTEGRITY_CHECK_FAILED").contains("{\"status\":\"ERROR_INTEGRITY_CHECK_FAILED\",\"value\":56}"));
    }

    @Test
    public void newerStoreVersionIsReportedOnceWithItsDialog() throws Exception {
        Bridge bridge = startWithStoreVersion("4.2.0");
        bridge.exec("ServicePluginAsync", "pgap_startServices", "[]");
        bridge.await("APP_UPDATES_AVAILABLE");
        bridge.settle(3000);
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one counts
        // occurrences even at the very end: "a APP_UPDATES_AVAILABLE" splits into ["a ", ""],
        // giving 1. The settle before this gives time for any repeat report to appear.
        assertEquals(1, bridge.messages().split("APP_UPDATES_AVAILABLE", -1).length - 1);
        assertEquals("Update available", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        bridge.exec("ServicePluginAsync", "pgap_updateNeeded", "[]");
        bridge.settle(500);
        // updateNeeded reports the update once more, making 2.
        assertEquals(2, bridge.messages().split("APP_UPDATES_AVAILABLE", -1).length - 1);
    }

    @Test
    public void developerOptionsShowTheirDialog() throws Exception {
        Bridge bridge = startWithStoreVersion("4.1.0");
        // Development settings are turned on before the pause state update, which must then show
        // the Developer options dialog.
        Settings.Secure.putInt(bridge.activity.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
        assertTrue(bridge.answer(bridge.exec("ServicePluginAsync", "pgap_updatePauseState", "[false]")).startsWith("S01"));
        assertEquals("Developer options", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
