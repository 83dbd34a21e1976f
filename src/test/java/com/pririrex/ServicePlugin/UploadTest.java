/*
 * Checks that a finished upload delivers the device app's package to a CareLinkServer and records
 * when it was sent. Setup builds the server before the app, then connects the RF head, starts
 * services and interrogates, so the test starts from a device app that has completed. The package
 * bytes are read before the upload and compared byte for byte with the single package the server
 * received. The stored send time must fall within the last minute and come back from
 * pgap_getLastTransmissionDate formatted in the locale's date format.
 */
package com.pririrex.ServicePlugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.format.DateFormat;

import com.pririrex.filememory.MemoryFileOperation;
import com.pririrex.host.CareLinkServer;

import org.apache.cordova.Bridge;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

/** Upload of the device app's package to the CareLink server stand-in */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    @Rule
    public final NtpServerRule ntp = new NtpServerRule();
    private CareLinkServer m_carelink;
    private Bridge m_bridge;

    @Before
    public void readImplant() throws Exception {
        // Built first so the server is already listening when the upload starts.
        m_carelink = new CareLinkServer();
        m_bridge = Bridge.start();
        m_bridge.connectRfHead();
        m_bridge.exec("ServicePluginAsync", "pgap_startServices", "[]");
        m_bridge.await("SERVICE_STARTED");
        m_bridge.exec("ServicePluginAsync", "pgap_preInterrogate", "[]");
        m_bridge.await("DEVICE_APP_COMPLETED");
    }

    @After
    public void stopServers() {
        m_carelink.stop();
    }

    @Test
    public void packageReachesCareLinkAndTheDateIsKept() throws Exception {
        byte[] packageFile = new MemoryFileOperation().getPddFile();
        String upload = m_bridge.exec("ServicePluginAsync", "pgap_startNetworkUpload", "[]");
        // Waits for the final status so the server's package list is complete before it is
        // checked.
        m_bridge.await("uploadComplete");
        // answer takes the first message for this callback id, which is uploadStarted, even though
        // uploadComplete arrives later under the same id.
        assertTrue(m_bridge.answer(upload).contains("{\"status\":\"uploadStarted\",\"value\":0}"));
        assertEquals(1, m_carelink.packages.size());
        assertArrayEquals(packageFile, m_carelink.packages.get(0));

        long sent = m_bridge.activity.getSharedPreferences("VIRTUAL_VEGA_PREFERENCES", 0).getLong("last_transmission_date", 0);
        assertTrue(System.currentTimeMillis() - sent < 60000);
        // The JSON answer escapes each slash, so a date shown as a/b/c appears in the payload as
        // a\/b\/c, which the replace reproduces.
        String date = DateFormat.getDateFormat(m_bridge.activity).format(new Date(sent));
        assertTrue(m_bridge.answer(m_bridge.exec("ServicePluginAsync", "pgap_getLastTransmissionDate", "[]"))
                .contains("{\"status\":\"lastSuccessfulTransmissionDate\",\"value\":\"" + date.replace("/", "\\/") + "\"}"));
    }
}
