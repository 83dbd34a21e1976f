package com.pririrex.BTPlugin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.pririrex.bluetoothadapter.BTAdapter;
import com.pririrex.bluetoothadapter.BTAdapterException;
import com.pririrex.vvlogger.VVLogger;

/**
 * Singleton class for BTHelper
 *
 */
public class BTHelper implements BTAdapter.BTConnectCB
{
    private static final String TAG = "PGAP_BTPLUGIN";
    private static final String BT_SHARED_PREFERENCE = "BT_SHARED_PREFERENCE";
    private static final String BT_STORED_DEVICE = "BT_STORED_DEVICE";
    private static final int BT_DISCONNECT_HANDLE = 0;
    public static final int BT_MAC_ADDRESS_LENGTH = 17;

    private static BTHelper s_BTHelperInstance  = null;
    private static final VVLogger VV_LOGGER = new VVLogger();
    private BTAdapter      m_btAdapter        = null;
    private BTPluginHelperIfc   m_btPluginHelper        = null;
    private BluetoothDevice[]   m_btDevices            = null;
    private Context m_context = null;

    private BTHelper (Context context, BTPluginHelperIfc btPluginHelper) throws BTAdapterException
    {
        m_context = context;
        m_btPluginHelper    = btPluginHelper;
        // The BTAdapter is built on the platform default adapter and may throw BTAdapterException,
        // in which case no instance is stored and the next getInstance call tries again.
        m_btAdapter         = new BTAdapter(context, BluetoothAdapter.getDefaultAdapter());
        m_btDevices         = null;
    }

    /**
     * Function to return the singleton instance of this class
     * @param context
     * @param btPluginHelper
     * @return
     * @throws BTAdapterException
     */
    public static BTHelper getInstance (Context context, BTPluginHelperIfc btPluginHelper) throws BTAdapterException
    {
        // The first caller's context and plugin helper are kept for the life of the process. Later
        // calls ignore their arguments and return the existing instance, and creation is not
        // synchronized.
        if (s_BTHelperInstance == null)
        {
            VV_LOGGER.logDebug(TAG, "Creating New Instance of BTHelper");
            s_BTHelperInstance = new BTHelper(context, btPluginHelper);
        }
        else
        {
            VV_LOGGER.logDebug(TAG, "BTHelper Instance exists already. Returning Same Instance");
        }

        return s_BTHelperInstance;
    }

    /**
     * This function is used to create and execute the Async task in order to perform Bluetooth auto-discovery.
     */
    public void startDeviceDiscovery()
    {
        VV_LOGGER.logDebug(TAG, "startDeviceDiscovery invoked");
        AutoDiscoverTask discoverTask   = new AutoDiscoverTask();
        discoverTask.execute();
    }

    /**
     * Wrapper function to store the MAC address of the selected device
     * @param deviceAddr
     */
    public boolean storeBTDevice(String deviceAddr)
    {
        boolean retStatus = false;
        // The address is written to a private preferences file of its own. commit writes
        // synchronously and its result is returned, so false means either the preferences or
        // editor were unavailable or the write failed.
        SharedPreferences sp = m_context.getSharedPreferences(BT_SHARED_PREFERENCE, Context.MODE_PRIVATE);
        if (sp == null)
        {
            VV_LOGGER.logDebug(TAG, "shared preferences is null");
        }
        else
        {
            SharedPreferences.Editor editor = sp.edit();
            if (editor == null)
            {
                VV_LOGGER.logDebug(TAG, "Shared preferences editor is null");
            }
            else
            {
                editor.putString(BT_STORED_DEVICE, deviceAddr);
                boolean commitStatus = editor.commit();
                retStatus = commitStatus;
            }
        }

        return retStatus;
    }

    /**
     * Wrapper function to look up the selected device by its address and save it for pairing
     * @param deviceAddr
     */
    public void saveDeviceToPair(String deviceAddr)
    {
        VV_LOGGER.logDebug(TAG, "saveDeviceToPair: "+deviceAddr);
        BluetoothDevice btDevice = getBTDeviceFromAddress(deviceAddr);
        if (btDevice != null)
        {
            saveBTDeviceToPair(btDevice);
        }
    }

    /**
     * Function to save the selected device for pairing
     * @param btDevice
     */
    public void saveBTDeviceToPair(BluetoothDevice btDevice)
    {
        VV_LOGGER.logDebug(TAG, "saveBTDeviceToPair ");
        if (btDevice != null)
        {
            m_btAdapter.btaSaveDeviceToPair(btDevice);
        }
    }

    /**
     * Function to retrieve the MAC address of most recently stored device
     * @return most recently stored device address or empty string
     */
    public String getStoredDevice()
    {
        String retVal = "";
        SharedPreferences sp = m_context.getSharedPreferences(BT_SHARED_PREFERENCE, Context.MODE_PRIVATE);
        if (sp == null)
        {
            VV_LOGGER.logDebug(TAG, "shared preferences is null");
        }
        else
        {
            try
            {
                // A value stored under this key with another type throws ClassCastException. It is
                // logged and the empty default is kept.
                retVal = sp.getString(BT_STORED_DEVICE, "");
            }
            catch (ClassCastException e)
            {
                VV_LOGGER.logDebug(TAG, "Class cast exception: "+e.getMessage());
            }

            // Values shorter than a full 17-character address, including the empty default, are
            // reported as no stored device, so callers only have to test for the empty string.
            retVal = (BT_MAC_ADDRESS_LENGTH > retVal.length()) ? "" : retVal;
        }

        return retVal;
    }

    /**
     * Function to check whether the Bluetooth address of the previously paired device is
     * currently blank.
     * @param storedDeviceAddrStr
     * @return
     */
    public boolean isDeviceBlank(String storedDeviceAddrStr)
    {
        boolean retVal = false;
        // A null address counts as not blank, so only the exact empty string returns true.
        if (storedDeviceAddrStr != null)
        {
            retVal = storedDeviceAddrStr.equals("");
        }
        return retVal;
    }

    /**
     * Function to check whether the Bluetooth address of the previously paired device is
     * found in the auto-discovered device list.
     * @param btDevices The array of auto-discovered devices
     * @param storedDevice The previously paired Bluetooth device
     * @return
     */
    public boolean isDevicePresent(BluetoothDevice[]btDevices, BluetoothDevice storedDevice)
    {
        boolean retVal = false;

        if ((btDevices != null) && (storedDevice != null))
        {
            int index = 0;
            for (index = 0; index < btDevices.length; index++)
            {
                // Addresses here are compared case-sensitively, unlike getBTDeviceFromAddress. A
                // null entry in btDevices would throw.
                if (btDevices[index].getAddress().equals(storedDevice.getAddress()))
                {
                    retVal = true;
                    break;
                }
            }
        }

        return retVal;
    }

    /**
     * Interface used to get connect status from BTAdapter.
     * @param status
     */
    @Override
    public void onConnectCB(int status)
    {
        VV_LOGGER.logDebug(TAG, "on BT Connect callback");
        m_btPluginHelper.onConnectCB(status);
    }

    /**
     * Wrapper function to call the btaConnectWithRFHead function of the
     * BTAdapter.
     * @return completion status.
     */
    public int connectWithRFHead()
    {
        VV_LOGGER.logDebug(TAG, "connectWithRFHead invoked");
        // This object is passed as the connect callback, so the status arrives in onConnectCB and
        // is forwarded to the plugin helper.
        return m_btAdapter.btaConnectWithRFHead(this);
    }

    /**
     * Wrapper function to call the btaDisconnectFromRfHead function of
     * the BTAdapter.
     * @return completion status.
     */
    public int disconnectWithRFHead()
    {
        VV_LOGGER.logDebug(TAG, "disconnectWithRFHead invoked");
        // Disconnect always uses handle 0.
        return m_btAdapter.btaDisconnectFromRfHead(BT_DISCONNECT_HANDLE);
    }

    public void unregisterReceivers()
    {
        m_btAdapter.unregisterReceivers();
    }

    public int getRfheadBatteryLevel()
    {
        return m_btAdapter.getRfheadBatteryLevel();
    }

    public int getRfheadFirmwareVersionMajor()
    {
        return m_btAdapter.getRfheadFirmwareVersionMajor();
    }

    public int getRfheadExecutingMode()
    {
        return m_btAdapter.getExecutingImageType();
    }

    public int getRfheadFirmwareVersionMinor()
    {
        return m_btAdapter.getRfheadFirmwareVersionMinor();
    }

    public int getRfheadFirmwarePlatformID()
    {
        return m_btAdapter.getRfheadFirmwarePlatformID();
    }

    public BluetoothDevice getBTDeviceFromAddress(String btAddress)
    {
        VV_LOGGER.logDebug(TAG, "getBTDeviceFromAddress invoked with Address: "+btAddress);
        BluetoothDevice deviceToConnect = null;

        if ((btAddress != null) && (!btAddress.isEmpty()))
        {
            //
            // Only use the last 17 characters in case the MAC address has
            // the device alias prefix.
            //
            int startIndex = Math.max(0, btAddress.length() - BT_MAC_ADDRESS_LENGTH);
            btAddress = btAddress.substring(startIndex);
            // The device list is only filled once an auto-discovery task has finished, so before
            // that every lookup returns null.
            if (m_btDevices != null)
            {
                int i = 0;
                VV_LOGGER.logDebug(TAG, "getBTDeviceFromAddress: List of auto-discovered BT devices");
                BluetoothDevice arrBTdevices[] = m_btDevices;
                if (arrBTdevices != null)
                {
                    for (i = 0; i < arrBTdevices.length; i++)
                    {
                        if ((arrBTdevices[i] != null) && (arrBTdevices[i].getAddress() != null))
                        {
                            // Addresses are matched without regard to case, so "aa:bb:..." finds a
                            // device reported as "AA:BB:...". The first match wins.
                            if (arrBTdevices[i].getAddress().equalsIgnoreCase(btAddress))
                            {
                                deviceToConnect = arrBTdevices[i];
                                break;
                            }
                        }
                    }
                }
            }
            else
            {
                VV_LOGGER.logDebug(TAG, "getBTDeviceFromAddress: device list is null");
            }
        }

        return deviceToConnect;
    }

    /**
     * Class to handle Bluetooth auto-discovery
     */
    private class AutoDiscoverTask extends AsyncTask<Void, Void, BluetoothDevice[]>
    {
        protected BluetoothDevice[] doInBackground(Void... arg0)
        {
            VV_LOGGER.logDebug(TAG, "AutoDiscoverTask doInBackground");
            // Discovery runs off the UI thread because btaAutoDiscover returns the device array
            // directly and may block until the scan is done.
            BluetoothDevice ret[] = m_btAdapter.btaAutoDiscover();
            return ret;
        }

        protected void onPostExecute(BluetoothDevice [] BTDeviceList)
        {
            super.onPostExecute(BTDeviceList);
            VV_LOGGER.logDebug(TAG, "AutoDiscoverTask onPostExecute ");
            BluetoothDevice tempList[]   = BTDeviceList;
            // The discovered list is cached before the plugin callback runs, so a lookup made from
            // inside btDiscoveryCb already sees the new devices. Each discovery replaces the
            // previous list entirely, even with null.
            m_btDevices         = tempList;
            m_btPluginHelper.btDiscoveryCb(tempList);
        }
    }

    /**
     * These enums are used internal for the Bluetooth Plugin
     */
    public static enum BTPluginStatusCodes
    {
        BT_ERROR_NO_QRCODE_FOUND              (-20),
        BT_ERROR_INVALID_QR_CODE              (-21),
        BT_SESSION_CREATE_SUCCESS             (-22),
        BT_ERROR_HOST_BLUETOOTH_OFF           (-23),
        BT_RF_HEAD_POWER_ON_TIMER_EXPIRED     (-24),
        BT_RF_HEAD_CONNECTION_TIMER_EXPIRED   (-30);

        private int value;

        BTPluginStatusCodes(int status)
        {
            value = status;
        }

        public int getValue()
        {
            return value;
        }
    }

}
