/*
 * Drives the service plugin through Bridge on a started app, as the page would: a connected RF
 * head, started services and a finished interrogation come first, and uploads follow. The first
 * upload runs while no CareLinkServer is up and is ended by a cancel. The second runs against a
 * server built from settings read before the password setting was replaced, and must end with
 * error 7117 and no package stored.
 */
package com.pririrex.ServicePlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pririrex.host.CareLinkServer;
import com.pririrex.nativelayer.NativeLayer;

import org.apache.cordova.Bridge;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Properties;

/** A cancelled upload answers 1003; credentials the server refuses answer 7117 */
@RunWith(RobolectricTestRunner.class)
public class UploadFailuresTest {
    @Rule
    public final NtpServerRule ntp = new NtpServerRule();
    /**
     * Stays null until the server is built partway through the test, so a failure before then
     * leaves nothing for stopServers to stop.
     */
    private CareLinkServer m_carelink;

    @After
    public void stopServers() {
        if (m_carelink != null) {
            m_carelink.stop();
        }
    }

    @Test
    public void cancelledUploadAndRefusedCredentials() throws Exception {
        // the native layer hands the upload a password that the server does not know
        Properties serverSettings = NativeLayer.settings();
        // Writes every current setting, with this one replaced, to a temporary properties file and
        // points the standins.settings system property at it, so the change lasts for the rest of
        // the JVM.
        Bridge.standInSetting("carelinkPassword", "wrong-password-1");

        Bridge bridge = Bridge.start();
        bridge.connectRfHead();
        bridge.exec("ServicePluginAsync", "pgap_startServices", "[]");
        // await keeps draining messages for up to 20 seconds and throws AssertionError if the text
        // never shows up.
        bridge.await("SERVICE_STARTED");
        bridge.exec("ServicePluginAsync", "pgap_preInterrogate", "[]");
        bridge.await("DEVICE_APP_COMPLETED");

        // while the server can't be reached the upload waits to try again; a cancel ends it
        String first = bridge.exec("ServicePluginAsync", "pgap_startNetworkUpload", "[]");
        // Every exec draws from one counter shared by all services, so connectRfHead's three
        // BTPlugin calls take ids 1 to 3 and this upload gets ServicePluginAsync6.
        bridge.await(first + " {\"status\":\"uploadStarted\"");
        String cancel = bridge.exec("ServicePluginAsync", "pgap_cancelNetworkUpload", "[]");
        // answer starts three characters before " id ", e.g. "F09 ServicePluginAsync7 {...}", so
        // the status code comes back with the payload.
        assertTrue(bridge.answer(cancel).contains("{\"status\":\"uploadError\",\"value\":1003}"));

        m_carelink = new CareLinkServer(serverSettings);
        String again = bridge.exec("ServicePluginAsync", "pgap_preInterrogate", "[]");
        bridge.await(again + " sDEVICE_APP_COMPLETED");
        String upload = bridge.exec("ServicePluginAsync", "pgap_startNetworkUpload", "[]");
        // Matches 7117 anywhere in the messages, so the exact line is checked separately below.
        bridge.await("7117");
        // messages() idles the main looper and drains whatever is still queued before the check.
        assertTrue(bridge.messages().contains("F09 " + upload + " {\"status\":\"uploadError\",\"value\":7117}"));
        assertEquals(0, m_carelink.packages.size());
    }
}
