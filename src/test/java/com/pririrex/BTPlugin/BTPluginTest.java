/*
 * A single test walks through pairing in order: it stores a QR code, discovers and connects, then
 * turns Bluetooth off and reconnects to the remembered head. RfHead.s_hostLogs persists across
 * these steps. It is cleared before the reconnection so that both handshakes can be compared by
 * entry count.
 */
package com.pririrex.BTPlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.pririrex.host.RfHead;
import com.pririrex.securitysubsystem.RfHeadEncryption;

import org.apache.cordova.Bridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;

/** Pairing and connecting to the RF head stand-in through BTPlugin */
@RunWith(RobolectricTestRunner.class)
public class BTPluginTest {
    private static final String HEAD = "00:11:22:33:44:55";

    @Test
    public void qrCodeDiscoveryConnectionAndReconnection() throws Exception {
        Bridge bridge = Bridge.start();
        assertTrue(bridge.answer(bridge.exec("BTPlugin", "pgap_setQRCode", "[\"A1B2C3D4\"]")).startsWith("S01"));
        byte[] stored = java.nio.file.Files.readAllBytes(new File(bridge.activity.getFilesDir(), "DataStorage").toPath());
        // Decoding as ISO-8859-1 maps every byte to exactly one char, so the search for the plain
        // code works on any stored bytes.
        assertFalse(new String(stored, StandardCharsets.ISO_8859_1).contains("A1B2C3D4"));
        assertEquals("A1B2C3D4", new String(RfHeadEncryption.getInstance(bridge.activity).getQrCode(), StandardCharsets.UTF_8));

        // discovery finds the one head, stores it and connects with the whole handshake
        bridge.exec("BTPlugin", "pgap_discoverDevices", "[]");
        // Polls until the handshake has left 5 host log entries, giving up after 1500 rounds.
        for (int wait = 0; wait < 1500 && RfHead.s_hostLogs.size() < 5; wait++) {
            bridge.settle(20);
        }
        // endsWith allows the stored value to carry text before the address.
        assertTrue(bridge.activity.getSharedPreferences("BT_SHARED_PREFERENCE", 0).getString("BT_STORED_DEVICE", "")
                .endsWith(HEAD));
        assertTrue(RfHead.s_hostLogs.get(3).contains("4.1.0"));

        assertTrue(bridge.answer(bridge.exec("BTPlugin", "pgap_connectWithRFHead", "[\"" + HEAD + "\", false]"))
                .contains("-22"));

        // the head is left; init, with Bluetooth off, asks to turn it on, then reconnects to the stored head
        assertTrue(bridge.answer(bridge.exec("BTPlugin", "pgap_cancelRetryTimer", "[]")).startsWith("S01"));
        RfHead.s_hostLogs.clear();
        // The callback id is kept because init answers only after Bluetooth is switched on below.
        String init = bridge.exec("BTPlugin", "pgap_initBTComm", "[]");
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(bridge.activity).getNextStartedActivityForResult().intent.getAction());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The test sends the STATE_ON broadcast itself; init is expected to continue from this
        // event.
        bridge.activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertTrue(bridge.answer(init).contains("-22"));
        // The count matches the first handshake's 5 entries, so the reconnection repeats the whole
        // handshake.
        assertEquals(5, RfHead.s_hostLogs.size());
    }
}
