package com.pririrex.BTPlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.apache.cordova.Bridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** A QR code of the wrong length is refused; one that the RF head does not share fails the session and is deleted; a head that is off is retried until cancelled, through one link receiver */
@RunWith(RobolectricTestRunner.class)
public class BTHandshakeFailureTest {
    @Test
    public void wrongQrCodeFailsConfirmEncryptionAndIsDeleted() throws Exception {
        Bridge bridge = Bridge.start();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertTrue(bridge.answer(bridge.exec("BTPlugin", "pgap_setQRCode", "[\"ZZZZ\"]")).contains("-21"));
        bridge.exec("BTPlugin", "pgap_setQRCode", "[\"ZZZZ9999\"]");
        // an address not yet discovered is stored but can't be connected to yet
        assertTrue(bridge.answer(bridge.exec("BTPlugin", "pgap_connectWithRFHead", "[\"00:11:22:33:44:55\", false]"))
                .contains("-15"));

        assertTrue(bridge.answer(bridge.exec("BTPlugin", "pgap_initBTComm", "[]")).contains("{\"result\":-28}"));
        assertFalse(new File(bridge.activity.getFilesDir(), "DataStorage").exists());

        // a head that is off is tried again until the user cancels, and not after that
        bridge.exec("BTPlugin", "pgap_setQRCode", "[\"ZZZZ9999\"]");
        bridge.activity.getSharedPreferences("BT_SHARED_PREFERENCE", 0).edit().putString("BT_STORED_DEVICE", "00:11:22:33:44:66").commit();
        bridge.exec("BTPlugin", "pgap_initBTComm", "[]");
        for (int wait = 0; wait < 500 && failedConnects(bridge) == 0; wait++) {
            bridge.settle(20);
        }
        bridge.settle(300);
        bridge.exec("BTPlugin", "pgap_cancelRetryTimer", "[]");
        int failed = failedConnects(bridge);
        assertTrue(failed > 0);
        bridge.settle(2500);
        assertEquals(failed, failedConnects(bridge));
        // each connect watches the link with the one receiver registered at the first
        assertEquals(1, shadowOf(bridge.activity.getApplication())
                .getReceiversForIntent(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED)).size());
    }

    private static int failedConnects(Bridge bridge) throws Exception {
        return bridge.log().split("IOException occured during BTConnectThread run", -1).length - 1;
    }
}
