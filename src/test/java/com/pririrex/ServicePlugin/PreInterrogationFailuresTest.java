/*
 * Produces three failures one after another in a single connected session, each by changing one
 * condition before running a new pre-interrogation.
 */
package com.pririrex.ServicePlugin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;


import org.apache.cordova.Bridge;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What pre-interrogation answers when the implant, the network or the RF head's batteries fail it */
@RunWith(RobolectricTestRunner.class)
public class PreInterrogationFailuresTest {
    @Rule
    public final NtpServerRule ntp = new NtpServerRule();

    @Test
    public void noImplantNoNetworkAndLowBatteries() throws Exception {
        Bridge bridge = Bridge.start();
        bridge.connectRfHead();
        bridge.exec("ServicePluginAsync", "pgap_startServices", "[]");
        bridge.await("SERVICE_STARTED");

        // The setting changes after services have started, so this pre-interrogation is the first
        // to run with it.
        Bridge.standInSetting("implantPresent", "false");
        bridge.exec("ServicePluginAsync", "pgap_preInterrogate", "[]");
        assertTrue(bridge.await("ERROR_AUTO_ID_NO_DEVICE_FOUND").contains("{\"status\":\"ERROR_AUTO_ID_NO_DEVICE_FOUND\",\"value\":3517}"));

        ConnectivityManager connectivity = (ConnectivityManager) bridge.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With a null active network, the network error is awaited even though implantPresent is
        // still false at this point.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        bridge.exec("ServicePluginAsync", "pgap_preInterrogate", "[]");
        assertTrue(bridge.await("CELLULAR_OR_WIFI_NOT_AVAILABLE").contains("\"value\":5409"));

        // After the battery setting changes, the head is reconnected (retry timer cancelled, init
        // answering -22) before pre-interrogating again.
        Bridge.standInSetting("rfHeadBattery", "2");
        bridge.exec("BTPlugin", "pgap_cancelRetryTimer", "[]");
        assertTrue(bridge.answer(bridge.exec("BTPlugin", "pgap_initBTComm", "[]")).contains("-22"));
        bridge.exec("ServicePluginAsync", "pgap_preInterrogate", "[]");
        assertTrue(bridge.await("ERROR_RF_HEAD_BATTERIES_LOW").contains("\"value\":3253"));
    }
}
