package com.pririrex.ServicePlugin;

import static org.junit.Assert.assertTrue;


import org.apache.cordova.Bridge;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** An RF head with older firmware is updated from the signed component file */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
    @Rule
    public final NtpServerRule ntp = new NtpServerRule();

    @Test
    public void olderHeadIsUpdatedAndReportsTheNewVersion() throws Exception {
        // the RF head runs firmware older than the one the app carries
        Bridge.standInSetting("rfHeadFirmwareMinor", "0");
        Bridge bridge = Bridge.start();
        bridge.connectRfHead();
        bridge.exec("ServicePluginAsync", "pgap_startServices", "[]");
        bridge.await("SERVICE_STARTED");
        String preInterrogation = bridge.exec("ServicePluginAsync", "pgap_preInterrogate", "[]");
        assertTrue(bridge.await("UPDATE_FIRMWARE").contains("{\"status\":\"UPDATE_FIRMWARE\",\"value\":0}"));

        String update = bridge.exec("ServicePluginAsync", "pgap_updateFirmware", "[]");
        String answers = bridge.await("FIRMWARE_UPDATE_COMPLETE");
        assertTrue(answers.contains(update + " {\"status\":\"FIRMWARE_UPDATE_STARTED\",\"value\":0}"));
        assertTrue(answers.contains(update + " {\"status\":\"FIRMWARE_UPDATE_PROGRESS\",\"value\":100}"));
        assertTrue(answers.contains("{\"status\":\"FIRMWARE_UPDATE_COMPLETE\",\"value\":100}"));

        // pre-interrogation goes on to the device app; after a restart the head runs the new
        // firmware, which the app finds compatible
        bridge.await(preInterrogation + " sDEVICE_APP_COMPLETED");
        bridge.exec("BTPlugin", "pgap_cancelRetryTimer", "[]");
        assertTrue(bridge.answer(bridge.exec("BTPlugin", "pgap_initBTComm", "[]")).contains("-22"));
        String again = bridge.exec("ServicePluginAsync", "pgap_preInterrogate", "[]");
        assertTrue(bridge.await(again + " n100").contains(again + " n100"));
    }
}
