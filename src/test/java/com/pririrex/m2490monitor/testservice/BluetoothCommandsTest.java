/*
 * Sends the test service's Bluetooth commands as VV_CUSTOM_EVENT broadcasts to a started app and
 * follows their effect through the default adapter's bonded device count. A device is discovered,
 * paired, listed and removed by name, then all are paired and all removed. The app log must name
 * the paired RF head.
 */
package com.pririrex.m2490monitor.testservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.pririrex.m2490monitor.M2490Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/** The test service's Bluetooth commands, with the RF head stand-in present */
@RunWith(RobolectricTestRunner.class)
public class BluetoothCommandsTest {
    private M2490Activity m_activity;

    /**
     * Broadcasts one command, then runs the main looper and real time together in 20 ms steps
     * until the bonded count reaches the expected value, giving up after 500 steps. The final
     * count is returned either way, so the caller's assertion shows the actual result.
     */
    private int sendAndAwaitBonded(String command, String value, int bonded) throws Exception {
        m_activity.sendBroadcast(new Intent("VV_CUSTOM_EVENT").putExtra("command", command).putExtra("value", value));
        for (int wait = 0; wait < 500; wait++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
            if (BluetoothAdapter.getDefaultAdapter().getBondedDevices().size() == bonded) {
                break;
            }
        }
        return BluetoothAdapter.getDefaultAdapter().getBondedDevices().size();
    }

    @Test
    public void rfHeadsAreDiscoveredPairedListedAndRemoved() throws Exception {
        m_activity = Robolectric.buildActivity(M2490Activity.class).setup().get();
        Robolectric.buildService(TestService.class).create().startCommand(0, 1);

        // Discovery is expected to bond nothing, so the count stays 0 throughout.
        sendAndAwaitBonded("discoverRfHeads", "", 0);
        assertEquals(1, sendAndAwaitBonded("pairRfHead", "rfh_2490_0001", 1));
        sendAndAwaitBonded("listBondedRfHeads", "", 1);
        // Removal succeeds with the name in upper case even though pairing was given it in lower
        // case.
        assertEquals(0, sendAndAwaitBonded("removeBondedRfHead", "RFH_2490_0001", 0));
        assertEquals(1, sendAndAwaitBonded("pairAllRfHeads", "", 1));
        assertEquals(0, sendAndAwaitBonded("removeAllBondedRfHeads", "", 0));

        String log = new String(Files.readAllBytes(new File(m_activity.getFilesDir(), "vvapp.log").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(log, log.contains("RFH_2490_0001"));
    }
}
