/*
 * Each test begins with a connected head and started services. The test cancels one Auto ID, runs
 * a full pre-interrogation, and then checks the package file read through MemoryFileOperation
 * against the implantData setting.
 */
package com.pririrex.ServicePlugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pririrex.filememory.MemoryFileOperation;
import com.pririrex.nativelayer.NativeLayer;

import org.apache.cordova.Bridge;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Pre-interrogation, Auto ID and the device app through the RF head stand-in */
@RunWith(RobolectricTestRunner.class)
public class PreInterrogationTest {
    @Rule
    public final NtpServerRule ntp = new NtpServerRule();
    private Bridge m_bridge;

    @Before
    public void startConnectedApp() throws Exception {
        m_bridge = Bridge.start();
        m_bridge.connectRfHead();
        m_bridge.exec("ServicePluginAsync", "pgap_startServices", "[]");
        m_bridge.await("SERVICE_STARTED");
    }

    @Test
    public void implantIsIdentifiedAndReadIntoTheMemoryFile() throws Exception {
        // a cancel during Auto ID stops it
        m_bridge.exec("ServicePluginAsync", "pgap_preInterrogate", "[]");
        // Waiting for AUTO_ID_STARTED makes sure the cancel arrives while Auto ID is running.
        m_bridge.await("AUTO_ID_STARTED");
        assertTrue(m_bridge.answer(m_bridge.exec("ServicePluginAsync", "pgap_cancelAutoIdNDUpload", "[]"))
                .contains("AUTO_ID_CANCELLED"));

        m_bridge.exec("ServicePluginAsync", "pgap_preInterrogate", "[]");
        String answers = m_bridge.await("DEVICE_APP_COMPLETED");
        assertTrue(answers.contains("TC_SERVICE_COMPLETED"));
        assertTrue(answers.contains(" n100"));
        assertTrue(answers.contains("RF_HEAD_BATTERIES_NOT_LOW"));
        assertTrue(answers.contains("CELLULAR_OR_WIFI_AVAILABLE"));
        assertTrue(answers.contains("AUTO_ID_COMPLETED"));

        byte[] implantData = NativeLayer.settings().getProperty("implantData").getBytes(StandardCharsets.US_ASCII);
        byte[] packageFile = new MemoryFileOperation().getPddFile();
        // The file holds implantData followed by exactly 2 more bytes; 100 data bytes would give a
        // 102-byte file.
        assertTrue(packageFile.length == implantData.length + 2);
        assertArrayEquals(implantData, Arrays.copyOf(packageFile, implantData.length));

        // emptying the package file leaves it open at its start
        MemoryFileOperation file = new MemoryFileOperation();
        // truncate(0) answers 0, after which tellFile reports position 0.
        assertEquals(0, file.truncate(0));
        assertEquals(0, file.tellFile());
    }
}
