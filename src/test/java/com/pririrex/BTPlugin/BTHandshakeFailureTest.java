package com.pririrex.BTPlugin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import org.apache.cordova.Bridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** A QR code of the wrong length is refused; one that the RF head does not share fails the session and is deleted (J9) */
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
    }
}
