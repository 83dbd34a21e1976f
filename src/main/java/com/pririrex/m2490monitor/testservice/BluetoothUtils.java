/*
 * Static helpers that find, pair, unpair and list Bluetooth devices, acting only on those whose
 * names begin with "Reader" or "RFH_". The unpair and list helpers read the adapter's bonded set
 * on the calling thread. The pair and discover helpers run BTAdapter's btaAutoDiscover inside an
 * AsyncTask and return before it finishes. Pairing and unpairing end in two private helpers that
 * check the name prefix and call removeBond or createBond through reflection. Results appear only
 * in the log; no public method returns a status.
 */
package com.pririrex.m2490monitor.testservice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.AsyncTask;

import com.pririrex.bluetoothadapter.BTAdapter;
import com.pririrex.bluetoothadapter.BTAdapterException;
import com.pririrex.vvlogger.VVLogger;

import java.lang.reflect.Method;
import java.util.Set;

/**
 * Helper class to deal with bluetooth related operations.
 * This is using in tests.
 */
public class BluetoothUtils
{
    private final static String TAG = "VirtualVega:BluetoothUtils";
    /**
     * Name prefixes both private helpers check case sensitively; a device whose name starts with
     * neither is never paired or unbonded here.
     */
    private final static String PRIRIREX_RF_HEAD_PREFIX = "Reader";
    private final static String PRIRIREX_RF_HEAD_PREFIX_OLD = "RFH_";
    private static VVLogger m_vvLogger = new VVLogger();

    /**
     * Private constructor: the class is used only through its static methods.
     */
    private BluetoothUtils() { }

    /**
     * Remove all Bonded RF Heads
     * @param context
     * @param value Not required
     */
    public static void removeAllBondedRfHeads(final Context context, String value)
    {
        m_vvLogger.logDebug(TAG, "In removeBondedRfHeads()");

        Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        // A null or empty bonded set ends the call after an info log.
        if (pairedDevices == null || pairedDevices.size() == 0)
        {
            m_vvLogger.logInfo(TAG, "No bonded/paired RF Head found.");
            return;
        }

        for(BluetoothDevice device: pairedDevices)
        {
            // Each bonded device goes to the private helper, so only those passing its prefix
            // check are unbonded; context and value are not read.
            removeBondedRfHead(device);
        }
    }

    /**
     * Remove the specified RF Head if it is already bonded
     * @param context
     * @param value RF HEad Name
     */
    public static void removeBondedRfHead(final Context context, String value)
    {
        m_vvLogger.logDebug(TAG, "In removeBondedRfHeads()");

        // A null name returns at once, before the adapter is queried.
        if (value == null)
        {
            return;
        }

        Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        if (pairedDevices == null || pairedDevices.size() == 0)
        {
            m_vvLogger.logInfo(TAG, "No bonded/paired RF Head found.");
            return;
        }

        for(BluetoothDevice device: pairedDevices)
        {
            // A device must match the name ignoring case and then pass the helper's case-sensitive
            // prefix check: value "reader01" unbonds a device named "Reader01" but not one named
            // "READER01".
            if (value.equalsIgnoreCase(device.getName()))
            {
                removeBondedRfHead(device);
            }
        }
    }

    /**
     * Remove the specified RF Head from the device's bonded list.
     * @param device
     */
    private static void removeBondedRfHead(BluetoothDevice device)
    {
        m_vvLogger.logDebug(TAG, "In removeBondedRfHead(BluetoothDevice)");

        try
        {
            // A device with no name throws NullPointerException here, which the catch logs, so
            // that device is skipped without stopping the caller's loop.
            if (device.getName().startsWith(PRIRIREX_RF_HEAD_PREFIX) ||
                    device.getName().startsWith(PRIRIREX_RF_HEAD_PREFIX_OLD))
            {
                m_vvLogger.logInfo(TAG, "Removing bonded Rf Head: " + device.getName());
                // removeBond is not part of BluetoothDevice's public API, so it is looked up by
                // reflection; a missing method or failed invoke is only logged.
                Method m = device.getClass().getMethod("removeBond", (Class[]) null);
                m.invoke(device, (Object[]) null);
            }
        }
        catch (Exception e)
        {
            m_vvLogger.logError(TAG, e.getMessage());
        }
    }

    /**
     * Pair all RF HEads
     * @param context
     * @param value Not required. Can pass null
     */
    public static void pairAllRfHeads(final Context context, String value)
    {
        m_vvLogger.logDebug(TAG, "In pairRfHead()");

        // Discovery and pairing run on an AsyncTask background thread, so this method returns
        // immediately; context is captured for the BTAdapter.
        AsyncTask<String, Void, Void> task = new AsyncTask<String, Void, Void>()
        {
            @Override
            protected Void doInBackground(String... params)
            {
                try
                {
                    BTAdapter btAdapter = new BTAdapter(context, BluetoothAdapter.getDefaultAdapter());
                    // Any discovery the adapter is already running is cancelled before the
                    // BTAdapter search starts.
                    BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                    BluetoothDevice devices[] = btAdapter.btaAutoDiscover();
                    if (devices == null || devices.length == 0)
                    {
                        // A null or empty discovery result ends the task with only an error log.
                        m_vvLogger.logError(TAG, "No devices discovered");
                        return null;
                    }

                    // Found RF Head. Check if it is already paired.
                    for (BluetoothDevice device : devices)
                    {
                        // Already bonded devices are only logged; the 2-second pause follows each
                        // pairing request, so five unbonded devices take at least ten seconds.
                        if (device.getBondState() == BluetoothDevice.BOND_BONDED)
                        {
                            m_vvLogger.logInfo(TAG, "RF Head is already bonded: " + device.getName());
                        }
                        else
                        {
                            m_vvLogger.logInfo(TAG, "Pairing RF Head: " + device.getName());
                            pairRfHead(device);
                            try
                            {
                                Thread.sleep(2000);
                            }
                            catch (InterruptedException e)
                            {
                                // An interrupted pause is printed and the loop moves on to the
                                // next device.
                                e.printStackTrace();
                            }
                        }
                    }
                }
                catch (BTAdapterException btAdaptorEx)
                {
                    // A BTAdapterException ends the whole run, leaving any devices not yet reached
                    // unpaired.
                    btAdaptorEx.printStackTrace();
                    m_vvLogger.logError(TAG, "Exception in pairRfHead()");
                }
                return null;
            }
        };
        task.execute();
    }

    /**
     * Discover and Pair RF Head with the given RF Head name.
     * @param context
     * @param value RF Head Name of the RF Head to pair.
     */
    public static void pairRfHead(final Context context, String value)
    {
        m_vvLogger.logDebug(TAG, "In pairRfHead()");

        // Without a name, nothing is discovered or paired.
        if (value == null)
        {
            m_vvLogger.logDebug(TAG, "RF Head name is not given");
            return;
        }

        // Copied into a final local so the anonymous task can read it.
        final String rfHeadName = value;
        AsyncTask<String, Void, Void> task = new AsyncTask<String, Void, Void>()
        {
            @Override
            protected Void doInBackground(String... params)
            {
                try
                {
                    BTAdapter btAdapter = new BTAdapter(context, BluetoothAdapter.getDefaultAdapter());
                    BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                    BluetoothDevice devices[] = btAdapter.btaAutoDiscover();
                    if (devices == null || devices.length == 0)
                    {
                        m_vvLogger.logError(TAG, "No devices discovered");
                        return null;
                    }

                    // Look for the RF Head with the given name.
                    for (BluetoothDevice device : devices)
                    {
                        m_vvLogger.logInfo(TAG, "Checking with RF Head: " + device.getName());
                        // A discovered device with no name doesn't match.
                        if (rfHeadName.equalsIgnoreCase(device.getName()))
                        {
                            m_vvLogger.logInfo(TAG, "Pairing RF Head: " + device.getName());
                            pairRfHead(device);
                            // Only the first matching device is passed on, and the private helper
                            // may still skip it if its name lacks a known prefix.
                            break;
                        }
                    }
                }
                catch (BTAdapterException btAdaptorEx)
                {
                    btAdaptorEx.printStackTrace();
                    m_vvLogger.logError(TAG, "Exception in pairRfHead()");
                }
                return null;
            }
        };
        task.execute();
    }

    /**
     * Helper method which invokes Bluetooth API to pair the given RF Head.
     * @param device
     */
    private static void pairRfHead(BluetoothDevice device)
    {
        m_vvLogger.logDebug(TAG, "In pairRfHead(BluetoothDevice)");

        try
        {
            if (device.getName().startsWith(PRIRIREX_RF_HEAD_PREFIX) ||
                    device.getName().startsWith(PRIRIREX_RF_HEAD_PREFIX_OLD))
            {
                // createBond is invoked reflectively; it starts pairing without waiting for it to
                // finish, and its return value is discarded.
                Method m = device.getClass().getMethod("createBond", (Class[]) null);
                m.invoke(device, (Object[]) null);
            }
        }
        catch (Exception e)
        {
            m_vvLogger.logError(TAG, e.getMessage());
        }
    }

    /**
     * Print list of all bonded RF heads.
     * @param context
     * @param value Not used. Can pass null
     */
    public static void listBondedRfHeads(final Context context, String value)
    {
        m_vvLogger.logDebug(TAG, "In listBondedRfHeads()");

        // Runs on the calling thread and only reads the bonded set; every bonded device is logged,
        // whatever its name.
        Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        if (pairedDevices == null || pairedDevices.size() == 0)
        {
            m_vvLogger.logInfo(TAG, "No bonded/paired RF Head found.");
            return;
        }

        m_vvLogger.logInfo(TAG, "Bonded RF Heads are:");
        for(BluetoothDevice device: pairedDevices)
        {
            m_vvLogger.logInfo(TAG,"\t " + "Name='" + device.getName() + "' addr='" + device.getAddress() + "'");
        }
    }

    /**
     * Automatically discover RF Head using Bluetooth APIs.
     * @param context
     * @param value Not required
     */
    public static void discoverRfHeads(final Context context, String value)
    {
        m_vvLogger.logDebug(TAG, "In discoverRfHeads()");

        AsyncTask<String, Void, Void> task = new AsyncTask<String, Void, Void>()
        {
            @Override
            protected Void doInBackground(String... params)
            {
                try
                {
                    BTAdapter btAdapter = new BTAdapter(context, BluetoothAdapter.getDefaultAdapter());
                    // Every returned device is logged with its name and address, with no prefix
                    // filter.
                    BluetoothDevice devices[] = btAdapter.btaAutoDiscover();
                    if (devices == null || devices.length == 0)
                    {
                        m_vvLogger.logError(TAG, "No devices discovered");
                        return null;
                    }

                    m_vvLogger.logInfo(TAG, "Discovered RF Heads are:");
                    for(BluetoothDevice device: devices)
                    {
                        m_vvLogger.logInfo(TAG,"\t " + "Name='" + device.getName() + "' addr='" + device.getAddress() + "'");
                    }
                }
                catch (BTAdapterException btAdaptorEx)
                {
                    btAdaptorEx.printStackTrace();
                    m_vvLogger.logError(TAG, "Exception in pairRfHead()");
                }
                return null;
            }
        };
        task.execute();
    }
}
