/*
 * Part of the host (Robolectric stands in for Android's Bluetooth): an RFCOMM socket to the RF
 * head's address (stubs/standins.properties) gets an RfHead on its other end; a connect to any
 * other address fails as no device answers. Bonding with a device succeeds and lists it among the
 * adapter's bonded devices until the bond is removed. Registered for all runs in robolectric.properties.
 */
package com.pririrex.host;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.pririrex.nativelayer.NativeLayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class HostBluetoothDevice extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice m_device;

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowBluetoothSocket link = Shadow.extract(socket);
        Properties settings = NativeLayer.settings();
        if (m_device.getAddress().equalsIgnoreCase(settings.getProperty("rfHeadAddress"))) {
            Thread head = new Thread(new RfHead(link.getOutputStreamSink(), link.getInputStreamFeeder(), settings), "RF head");
            head.setDaemon(true);
            head.start();
        } else {
            link.setConnectException(new IOException("read failed, socket might closed or timeout"));
            // Robolectric's socket throws that exception on connect once it is closed
            socket.close();
        }
        return socket;
    }

    @Implementation
    protected boolean createBond() {
        return bond(BluetoothDevice.BOND_BONDED);
    }

    @Implementation
    protected boolean removeBond() {
        return bond(BluetoothDevice.BOND_NONE);
    }

    private boolean bond(int state) {
        setBondState(state);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>(adapter.getBondedDevices());
        if (state == BluetoothDevice.BOND_BONDED) {
            bonded.add(m_device);
        } else {
            bonded.remove(m_device);
        }
        ((ShadowBluetoothAdapter) Shadow.extract(adapter)).setBondedDevices(bonded);
        return true;
    }
}
