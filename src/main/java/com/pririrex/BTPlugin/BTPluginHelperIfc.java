/*
 * Callbacks through which BTHelper reports connect status and auto-discovered devices to its
 * owner.
 */
package com.pririrex.BTPlugin;

import android.bluetooth.BluetoothDevice;

public interface BTPluginHelperIfc
{
    void onConnectCB (int status);
    /**
     * Called on the main thread after BTHelper has saved this list for address lookups.
     */
    void btDiscoveryCb (BluetoothDevice[] devices);
}
