/*
 * Part of the host (Robolectric stands in for Android's Bluetooth): discovery finds the RF head
 * named in stubs/standins.properties and then finishes, as Android announces them by broadcast.
 * Registered for all runs in robolectric.properties.
 */
package com.pririrex.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.pririrex.nativelayer.NativeLayer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.Properties;

@Implements(BluetoothAdapter.class)
public class HostBluetoothAdapter extends ShadowBluetoothAdapter {
    @RealObject
    private BluetoothAdapter m_adapter;

    @Implementation
    protected boolean startDiscovery() {
        super.startDiscovery();
        Properties settings = NativeLayer.settings();
        BluetoothDevice head = m_adapter.getRemoteDevice(settings.getProperty("rfHeadAddress"));
        shadowOf(head).setName(settings.getProperty("rfHeadName"));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, head).putExtra(BluetoothDevice.EXTRA_NAME, head.getName()));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        return true;
    }
}
