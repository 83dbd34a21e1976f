package com.pririrex.ServicePlugin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.pririrex.host.NtpServer;
import com.pririrex.nativelayer.NativeLayer;

import org.apache.cordova.Bridge;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;

/** What pre-interrogation answers when the implant, the network or the RF head's batteries fail it (J10) */
@RunWith(RobolectricTestRunner.class)
public class PreInterrogationFailuresTest {
    private final NtpServer m_ntp = NtpServer.start();

    public PreInterrogationFailuresTest() throws Exception {
    }

    @After
    public void restore() {
        m_ntp.stop();
        System.clearProperty("standins.settings");
    }

    private static void headSetting(String name, String value) throws Exception {
        Properties settings = NativeLayer.settings();
        settings.setProperty(name, value);
        File file = File.createTempFile("standins", ".properties");
        try (FileOutputStream out = new FileOutputStream(file)) {
            settings.store(out, null);
        }
        System.setProperty("standins.settings", file.getPath());
    }

    @Test
    public void noImplantNoNetworkAndLowBatteries() throws Exception {
        Bridge bridge = Bridge.start();
        bridge.connectRfHead();
        bridge.exec("ServicePluginAsync", "pgap_startServices", "[]");
        bridge.await("SERVICE_STARTED");

        headSetting("implantPresent", "false");
        bridge.exec("ServicePluginAsync", "pgap_preInterrogate", "[]");
        assertTrue(bridge.await("ERROR_AUTO_ID_NO_DEVICE_FOUND").contains("{\"status\":\"ERROR_AUTO_ID_NO_DEVICE_FOUND\",\"value\":3517}"));

        ConnectivityManager connectivity = (ConnectivityManager) bridge.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        bridge.exec("ServicePluginAsync", "pgap_preInterrogate", "[]");
        assertTrue(bridge.await("CELLULAR_OR_WIFI_NOT_AVAILABLE").contains("\"value\":5409"));

        headSetting("rfHeadBattery", "2");
        bridge.exec("BTPlugin", "pgap_cancelRetryTimer", "[]");
        assertTrue(bridge.answer(bridge.exec("BTPlugin", "pgap_initBTComm", "[]")).contains("-22"));
        bridge.exec("ServicePluginAsync", "pgap_preInterrogate", "[]");
        assertTrue(bridge.await("ERROR_RF_HEAD_BATTERIES_LOW").contains("\"value\":3253"));
    }
}
