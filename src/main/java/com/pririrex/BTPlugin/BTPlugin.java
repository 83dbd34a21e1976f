/*
 * Lets a Cordova web UI drive a Bluetooth link to an RF head: execute dispatches five action
 * strings and stores the caller's CallbackContext in a field, so the asynchronous callbacks that
 * BTHelper makes later (onConnectCB, btDiscoveryCb) can answer the right JavaScript call. The
 * connect and init flows record a start time in m_rfHeadPowerOnTimer and ask BTHelper to connect.
 * While a device-off result keeps arriving within 10 seconds of that time, onConnectCB waits one
 * second and retries. Discovery records m_discoveryRetryTimer and keeps restarting while no device
 * is found, for up to 2 minutes. The cancel action sets the cancelled flags so that pending
 * callbacks are dropped. When Bluetooth is off during init, a system enable request is raised, and
 * init resumes through the state receiver once the adapter reports STATE_ON.
 */
package com.pririrex.BTPlugin;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.pririrex.BTPlugin.BTHelper.BTPluginStatusCodes;
import com.pririrex.bluetoothadapter.BTAdapter.BTResultCodes;
import com.pririrex.bluetoothadapter.BTAdapterException;
import com.pririrex.securitysubsystem.RfHeadEncryption;
import com.pririrex.vvlogger.VVLogger;

import java.io.UnsupportedEncodingException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BTPlugin extends CordovaPlugin implements BTPluginHelperIfc {

    /**
     * Shared logger; warning and error calls pass TAG, a message and a result code rendered as a
     * string.
     */
    private static final VVLogger VV_LOGGER = new VVLogger();
    /**
     * Fetched lazily on the first execute call and reused afterwards; both BTHelper and
     * RfHeadEncryption are obtained with it.
     */
    private Context m_context = null;
    private static final String TAG = "PGAP_BTPLUGIN";

    /**
     * Each context is stored by execute and read later by the asynchronous callbacks. The init and
     * connect contexts exclude each other: execute clears one when it sets the other, and
     * onConnectCB checks m_connectCbContext first.
     */
    private CallbackContext m_initBTCbContext = null;
    private CallbackContext m_discoverCbContext = null;
    private CallbackContext m_connectCbContext = null;

    // action that can be invoked
    private static final String ACTION_INIT_BT_COMM = "pgap_initBTComm";
    /**
     * These strings must match the action names sent from the JavaScript side; any other name gets
     * the "No action" error.
     */
    private static final String ACTION_SET_QR_CODE = "pgap_setQRCode";
    private static final String ACTION_DISCOVER_DEVICES = "pgap_discoverDevices";
    private static final String ACTION_CONNECT_TO_RF_HEAD = "pgap_connectWithRFHead";
    private static final String ACTION_CANCEL_RETRY_TIMER = "pgap_cancelRetryTimer";

    /**
     * Created through BTHelper.getInstance with this plugin as the listener, which is how
     * connection and discovery results reach onConnectCB and btDiscoveryCb.
     */
    private BTHelper m_btHelper = null;
    private RfHeadEncryption m_rfHeadEncryption = null;
    /**
     * Start times in epoch milliseconds from System.currentTimeMillis. A value of 0 or -1 means no
     * timer is running, and onConnectCB treats any value <= 0 that way.
     */
    private long m_discoveryRetryTimer = -1;
    private long m_rfHeadPowerOnTimer = -1;

    /**
     * Retry window for device-off results. With BT_WAIT_TIME of 1000 ms between attempts, it
     * allows at most about ten reconnect attempts, fewer if each attempt itself takes time.
     */
    private static final int BT_POWER_ON_RF_HEAD_TIMEOUT = 10000;    // 10 seconds
    /**
     * Discovery is restarted after each empty result until this much time has passed since
     * pgap_discoverDevices stamped m_discoveryRetryTimer.
     */
    private static final int BT_DISCOVERY_RETRY_TIMEOUT_IN_MILLIS = 120000;  // 2 Minutes

    /**
     * Request codes for startActivityForResult, matched again in onActivityResult. Only
     * BT_INIT_BT_ENABLE_REQUEST is passed by turnBTOn.
     */
    private static final int BT_RF_HEAD_STATUS_ENABLE_REQUEST = 1;
    private static final int BT_INIT_BT_ENABLE_REQUEST = 2;
    /**
     * Volatile, so a cancel written by execute is seen by whichever thread runs onConnectCB,
     * including the check made right after its one-second sleep.
     */
    private volatile boolean m_rfHeadPowerOnTimerCancelled = false;
    private boolean m_discoveryRetryTimerCancelled = false;
    /**
     * Set by turnBTOn and consumed by m_btStateChangeReceiver; together with m_initBTRequested
     * they decide whether a STATE_ON event resumes the init flow.
     */
    private boolean m_bluetoothTurnOnRequested = false;
    private static final int BT_WAIT_TIME = 1000;	// 1 second
    private boolean m_initBTRequested = false;

    private static final String BLUETOOTH_TURNED_OFF = "BLUETOOTH_TURNED_OFF";
    private static final String READER_NOT_CONFIGURED = "READER_NOT_CONFIGURED";
    private static final String READER_CONFIGURED_BUT_NOT_FOUND = "READER_CONFIGURED_BUT_NOT_FOUND";
    private static final String READER_CONFIGURED_AND_FOUND = "READER_CONFIGURED_AND_FOUND";

    /**
     * Returns true when the action is recognised and accepted; the actual outcome usually reaches
     * callbackContext later, from the helper callbacks. A missing array element in data throws
     * JSONException out of this method.
     */
    @Override
    public boolean execute(String action, JSONArray data,
                           CallbackContext callbackContext) throws JSONException {

        VV_LOGGER.logDebug(TAG, "Action received from UI :" + action);
        // The application context rather than the activity is kept, so the long-lived helper
        // singletons do not hold on to an activity.
        if (m_context == null) {
            m_context = cordova.getActivity().getApplicationContext();
        }

        boolean result = false;

        if (m_context == null) {
            VV_LOGGER.logError(
                    TAG,
                    "PhoneGap plugin execute() failed  due to context null",
                    "" + BTResultCodes.BT_ERROR_SYSTEM_ERROR.getValue());
            sendSystemError(callbackContext,
                    BTResultCodes.BT_ERROR_SYSTEM_ERROR.name());
            return result;
        }

        try {
            // The helper is created once; a BTAdapterException's message reaches the UI as
            // "Execution failed : <message>" through sendSystemError.
            if (m_btHelper == null) {
                m_btHelper = BTHelper.getInstance(m_context, this);
            }
            if (m_btHelper == null) {
                VV_LOGGER.logError(TAG, "BTHelper instance is null",
                        "" + BTResultCodes.BT_ERROR_SYSTEM_ERROR.getValue());
                sendSystemError(callbackContext,
                        BTResultCodes.BT_ERROR_SYSTEM_ERROR.name());
                return false;
            }
        } catch (BTAdapterException bte) {
            sendSystemError(callbackContext, bte.getMessage());
            return false;
        }

        // The encryption singleton is needed only by the QR code action, but it is resolved up
        // front for every action.
        if (m_rfHeadEncryption == null) {
            m_rfHeadEncryption = RfHeadEncryption.getInstance(m_context);
        }

        // Init clears the cancel flag and the connect context, so onConnectCB routes its results
        // to m_initBTCbContext.
        if (ACTION_INIT_BT_COMM.equals(action)) {
            VV_LOGGER.logDebug(TAG, "ACTION_INIT_BT_COMM started");
            m_rfHeadPowerOnTimerCancelled = false;
            m_connectCbContext = null;
            result = true;
            VV_LOGGER.logInfo(TAG, "Initialize BT");
            m_initBTCbContext = callbackContext;
            pgap_initialize();
        } else if (ACTION_DISCOVER_DEVICES.equals(action)) {
            // Clearing the cancelled flag re-enables btDiscoveryCb, which otherwise returns early
            // after a previous cancel.
            m_discoveryRetryTimerCancelled = false;
            result = true;
            m_discoverCbContext = callbackContext;
            pgap_discoverDevices();
            VV_LOGGER.logInfo(TAG, "BT Discover devices started");
        } else if (ACTION_CONNECT_TO_RF_HEAD.equals(action)) {
            m_rfHeadPowerOnTimerCancelled = false;
            result = true;
            // data[0] is the device address and may be empty to reuse the stored device; data[1]
            // is read as the predefined-address flag.
            String deviceAddress = data.getString(0);
            boolean isPredefinedAddress = data.getBoolean(1);
            m_connectCbContext = callbackContext;
            // Clearing the init context makes m_connectCbContext the only target for onConnectCB
            // results of this attempt.
            m_initBTCbContext = null;
            pgap_connectWithRfHead(deviceAddress, isPredefinedAddress);
            VV_LOGGER.logInfo(TAG, "BT Connection to RF Head started");
        } else if (ACTION_SET_QR_CODE.equals(action)) {
            VV_LOGGER.logDebug(TAG, "Set QR code action");
            result = true;
            String strQrcode = data.getString(0);
            // Set before the try block because both failure branches report the same invalid-QR
            // status to the UI.
            int errorCode = BTPluginStatusCodes.BT_ERROR_INVALID_QR_CODE
                    .getValue();

            try {
                // The QR text is handed to the encryption subsystem as its UTF-8 bytes; a
                // SecurityException from it means the code was rejected.
                m_rfHeadEncryption.setQrCode(strQrcode.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException uex) {
                VV_LOGGER.logError(TAG,
                        "UnsupportedEncodingException in ACTION_SET_QR_CODE: "
                                + uex.getMessage(), ""
                                + BTResultCodes.BT_ERROR_GENERAL_ERROR
                                .getValue());
                callbackContext.error(Integer.toString(errorCode));
                return false;
            } catch (com.pririrex.securitysubsystem.SecurityException sex) {
                VV_LOGGER.logError(TAG,
                        "SecurityException in ACTION_SET_QR_CODE: "
                                + sex.getMessage(), ""
                                + BTResultCodes.BT_ERROR_GENERAL_ERROR
                                .getValue());
                callbackContext.error(Integer.toString(errorCode));
                return false;
            }
            // Success is sent only when setQrCode returned without throwing.
            callbackContext.success();
        } else if (ACTION_CANCEL_RETRY_TIMER.equals(action)) {

            // Cancel disconnects first, then zeroes the timers and raises both flags; after that,
            // onConnectCB and btDiscoveryCb return early and forget their contexts instead of
            // answering the UI.
            m_btHelper.disconnectWithRFHead();

            // Stop all the timers initiated once user has clicked on cancel
            // button, just to so that
            // we will ignore all the callbacks received once trying to connect
            // and device fail to retrieved

            m_rfHeadPowerOnTimer = 0;
            m_rfHeadPowerOnTimerCancelled = true;
            m_discoveryRetryTimerCancelled = true;
            m_discoveryRetryTimer = 0;

            result = true;
            callbackContext.success();
        } else {
            // Unknown actions return false, which Cordova treats as an unhandled action, besides
            // the explicit error callback.
            result = false;
            callbackContext.error("Execution failed : No action");
        }

        return result;
    }

    /**
     * A non-empty address is persisted and marked for pairing before connecting; an empty or null
     * address skips that and connects to whatever BTHelper already holds. If storing fails, the
     * connect context gets BT_ERROR_INVALID_PARAM and no connection is tried.
     */
    private void pgap_connectWithRfHead(String address,
                                        boolean isPreDefinedAddress) {

        VV_LOGGER.logDebug(TAG, "Start of BT connection initiated: " + address);

        if (address != null && address.length() > 0) {
            boolean result = m_btHelper.storeBTDevice(address);
            if (result == false) {
                VV_LOGGER.logWarn(TAG,
                        "Unable to store device details. Cannot proceed for connection",
                        "" + BTResultCodes.BT_ERROR_RECOVERABLE.getValue());
                m_connectCbContext.error(BTResultCodes.BT_ERROR_INVALID_PARAM
                        .getValue());
                return;
            } else {
                m_btHelper.saveDeviceToPair(address);
            }
        }

        // Stamped before connecting, so the first device-off result in onConnectCB falls inside
        // the 10-second retry window.
        m_rfHeadPowerOnTimer = System.currentTimeMillis();

        m_btHelper.connectWithRFHead();
    }

    /**
     * Reconnects to the stored device when its address is a valid Bluetooth address. Otherwise it
     * reports BT_ERROR_NO_DEVICES_FOUND to the init context as {"result": code}, keeping the
     * callback alive.
     */
    private void pgap_initBTComm() {

        VV_LOGGER.logDebug(TAG, "Start of BT Comm initiated");

        String storedAddress = m_btHelper.getStoredDevice();

        VV_LOGGER.logDebug(TAG, "Stored BT Device is:" + storedAddress);

        // Only the last 17 characters are kept; for example, a stored value of length 25 becomes
        // substring(8), its final 17 characters.
        if (storedAddress != null && !storedAddress.isEmpty()) {
            // keep only the trailing 17-character Bluetooth address
            storedAddress = storedAddress.substring(storedAddress.length()
                    - 17);
        }

        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        // checkBluetoothAddress returns false for null and needs the colon-separated form with
        // uppercase hex, so a null or malformed stored value takes the error branch.
        if (BluetoothAdapter.checkBluetoothAddress(storedAddress)) {
            BluetoothDevice btDevice = btAdapter.getRemoteDevice(storedAddress);
            VV_LOGGER.logDebug(TAG, "pgap_initBTComm: got BT device");
            m_btHelper.saveBTDeviceToPair(btDevice);

            // Same timer stamp as pgap_connectWithRfHead, so device-off retries also apply to the
            // init flow.
            m_rfHeadPowerOnTimer = System.currentTimeMillis();

            m_btHelper.connectWithRFHead();
        } else {
            VV_LOGGER.logDebug(TAG, "pgap_initBTComm: No valid BT device stored.");

            JSONObject resultJSON = new JSONObject();
            try {
                resultJSON
                        .put("result",
                                BTResultCodes.BT_ERROR_NO_DEVICES_FOUND
                                        .getValue());
            } catch (JSONException e) {
                VV_LOGGER.logWarn(
                        TAG,
                        "JSONException " + e.getMessage(),
                        ""
                                + BTResultCodes.BT_ERROR_RECOVERABLE
                                .getValue());
            }

            PluginResult pluginResult = new PluginResult(
                    PluginResult.Status.ERROR, resultJSON);
            // Keeping the callback means the same JavaScript init call can still receive later
            // results, such as a success after another attempt.
            pluginResult.setKeepCallback(true);

            m_initBTCbContext.sendPluginResult(pluginResult);
        }

    }

    /**
     * With no adapter, it reports a system error on the init context. Otherwise it registers the
     * state receiver and either asks the user to enable Bluetooth or goes straight to
     * pgap_initBTComm.
     */
    @SuppressWarnings("static-access")
    private void pgap_initialize() {

        VV_LOGGER.logDebug(TAG, "pgap_initialize invoked");

        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter == null) {
            VV_LOGGER.logError(TAG,
                    "PhoneGap initialization failed due to invalid adapter ",
                    "" + BTResultCodes.BT_ERROR_SYSTEM_ERROR.getValue());
            sendSystemError(m_initBTCbContext,
                    BTResultCodes.BT_ERROR_SYSTEM_ERROR.name());
        } else {

            IntentFilter mStateFilter = new IntentFilter(
                    BluetoothAdapter.ACTION_STATE_CHANGED);
            // The receiver is what continues init after the user enables Bluetooth, so it must be
            // registered before turnBTOn is called.
            cordova.getActivity().registerReceiver(m_btStateChangeReceiver,
                    mStateFilter);
            if (!btAdapter.isEnabled()) {
                VV_LOGGER.logWarn(TAG, "Bluetooth not enabled", ""
                        + BTResultCodes.BT_ERROR_RECOVERABLE.getValue());
                // The flow pauses here; pgap_initBTComm runs later from m_btStateChangeReceiver on
                // STATE_ON, or the init context gets a host-Bluetooth-off error from
                // onActivityResult.
                turnBTOn(ACTION_INIT_BT_COMM);
            } else {
                VV_LOGGER.logDebug(TAG, "Init BT Communication started");
                pgap_initBTComm();
            }
        }
    }

    private void pgap_discoverDevices() {

        VV_LOGGER.logInfo(TAG, "Start of Device discovery initiated");
        // The timer is set before discovery starts, so btDiscoveryCb measures its 2-minute window
        // from this first request, not from each restart.
        m_discoveryRetryTimer = System.currentTimeMillis();
        m_btHelper.startDeviceDiscovery();
    }

    /**
     * Routes each connection result to the connect context if set, else to the init context. If
     * neither is set, the result is ignored. Success codes are reported as
     * BT_SESSION_CREATE_SUCCESS, a session-create failure as the invalid-QR status, and device-off
     * results are retried inside the 10-second window.
     */
    @Override
    public void onConnectCB(int result) {

        VV_LOGGER.logDebug(TAG, "onConnectCB: " + result);
        // After a cancel, both contexts are dropped, so no further result, including one from a
        // retry already in flight, is sent to the UI.
        if (m_rfHeadPowerOnTimerCancelled == true) {
            VV_LOGGER.logDebug(TAG, "onConnectCB: Already cancelled");

            m_connectCbContext = null;
            m_initBTCbContext = null;

            return;
        }

        // Depends on the callback context, callback will be given to
        // ACTION_INIT_BT_COMM or ACTION_CONNECT_TO_RF_HEAD
        // For ACTION_CONNECT_TO_RF_HEAD, callback context used is
        // m_connectCbContext element
        // For ACTION_INIT_BT_COMM, callback context used is m_initBTCbContext
        // element.
        if (m_connectCbContext != null) {
            VV_LOGGER
                    .logDebug(TAG,
                            "onConnectCB: m_connectCbContext will be used for callbacks");
            // BT_CONNECTION_SUCCESS and BT_SESSION_CREATE_SUCCESS are both reported as
            // BT_SESSION_CREATE_SUCCESS. Zeroing the timer means a later device-off result is
            // reported rather than retried.
            if (BTResultCodes.BT_CONNECTION_SUCCESS.getValue() == result) {
                VV_LOGGER.logInfo(TAG, "BT Connection is successful");

                m_rfHeadPowerOnTimer = 0;
                sendPluginResult(true,
                        BTPluginStatusCodes.BT_SESSION_CREATE_SUCCESS
                                .getValue(), m_connectCbContext);

            } else if (BTResultCodes.BT_ERROR_SESSION_CREATE_FAILED.getValue() == result) {
                VV_LOGGER.logError(TAG, "Session key failed", ""
                        + BTResultCodes.BT_ERROR_SYSTEM_ERROR.getValue());
                // A failed session key is reported as an invalid QR code, since the session
                // depends on the QR code set through ACTION_SET_QR_CODE.
                sendPluginResult(false,
                        BTPluginStatusCodes.BT_ERROR_INVALID_QR_CODE
                                .getValue(), m_connectCbContext);
            } else if (BTResultCodes.BT_SESSION_CREATE_SUCCESS.getValue() == result) {
                VV_LOGGER.logInfo(TAG, "Session key established");

                m_rfHeadPowerOnTimer = 0;
                sendPluginResult(true,
                        BTPluginStatusCodes.BT_SESSION_CREATE_SUCCESS
                                .getValue(), m_connectCbContext);
            } else if (BTResultCodes.BT_ERROR_DEVICE_OFF.getValue() == result) {
                // A timer value <= 0 means no attempt is being timed (never stamped, already
                // completed or cancelled), so device-off is reported at once as a bare error code.
                if (m_rfHeadPowerOnTimer <= 0) {
                    VV_LOGGER.logError(TAG, "Received error :" + result, ""
                            + BTResultCodes.BT_ERROR_SYSTEM_ERROR.getValue());
                    m_connectCbContext.error(result);
                } else {
                    // Example: the timer was stamped at t=1000 and the callback runs at t=7500,
                    // giving a difference of 6500, which is under 10000, so it sleeps and
                    // reconnects. At t=11500 the difference is 10500, so it gives up with
                    // BT_ERROR_LINK_KEY_OBSELETE.
                    long timeDiff = System.currentTimeMillis()
                            - m_rfHeadPowerOnTimer;

                    if (BT_POWER_ON_RF_HEAD_TIMEOUT > timeDiff) {

                        try {
                            // The sleep blocks the thread that delivered this callback for one
                            // second before the next attempt.
                            Thread.sleep(BT_WAIT_TIME);
                        } catch (InterruptedException ie) {
                            VV_LOGGER
                                    .logError(
                                            TAG,
                                            "InterruptedException " + ie.getMessage(),
                                            ""
                                                    + BTResultCodes.BT_ERROR_SYSTEM_ERROR
                                                    .getValue());
                        }

                        // A cancel during the sleep ends the retries.
                        if (!m_rfHeadPowerOnTimerCancelled) {
                            m_btHelper.connectWithRFHead();
                        }
                    } else {
                        // Zeroing the timer ends the retry sequence, so any further device-off
                        // result goes through the immediate-error branch.
                        m_rfHeadPowerOnTimer = 0;
                        sendPluginResult(
                                false,
                                BTResultCodes.BT_ERROR_LINK_KEY_OBSELETE
                                        .getValue(), m_connectCbContext);
                    }
                }
            } else {
                VV_LOGGER.logError(TAG, "Reporting error : " + result, ""
                        + BTResultCodes.BT_ERROR_SYSTEM_ERROR.getValue());
                // Codes not matched above are forwarded unchanged as an error with the callback
                // kept.
                sendPluginResult(false, result, m_connectCbContext);
            }
        } else if (m_initBTCbContext != null) {
            VV_LOGGER
                    .logDebug(TAG,
                            "onConnectCB: m_initBTCbContext will be used for callbacks");
            if (BTResultCodes.BT_CONNECTION_SUCCESS.getValue() == result) {
                VV_LOGGER.logInfo(TAG, "BT Connection is successful");
                m_rfHeadPowerOnTimer = 0;
                sendPluginResult(true,
                        BTPluginStatusCodes.BT_SESSION_CREATE_SUCCESS
                                .getValue(), m_initBTCbContext);
            } else if (BTResultCodes.BT_ERROR_SESSION_CREATE_FAILED.getValue() == result) {
                VV_LOGGER.logError(TAG, "Session key failed", ""
                        + BTResultCodes.BT_ERROR_SYSTEM_ERROR.getValue());

                JSONObject resultJSON = new JSONObject();
                try {
                    resultJSON
                            .put("result",
                                    BTPluginStatusCodes.BT_ERROR_INVALID_QR_CODE
                                            .getValue());
                } catch (JSONException e) {
                    VV_LOGGER.logWarn(
                            TAG,
                            "JSONException " + e.getMessage(),
                            ""
                                    + BTResultCodes.BT_ERROR_RECOVERABLE
                                    .getValue());
                }

                PluginResult pluginResult = new PluginResult(
                        PluginResult.Status.ERROR, resultJSON);
                pluginResult.setKeepCallback(true);

                m_initBTCbContext.sendPluginResult(pluginResult);

            } else if (BTResultCodes.BT_SESSION_CREATE_SUCCESS.getValue() == result) {
                VV_LOGGER.logInfo(TAG, "Session key established");
                m_rfHeadPowerOnTimer = 0;
                sendPluginResult(true,
                        BTPluginStatusCodes.BT_SESSION_CREATE_SUCCESS
                                .getValue(), m_initBTCbContext);
            } else if (BTResultCodes.BT_ERROR_DEVICE_OFF.getValue() == result) {
                // Same timer rule as the connect path, but the immediate error is sent with
                // error(), which does not keep the callback.
                if (m_rfHeadPowerOnTimer <= 0) {
                    VV_LOGGER.logError(TAG, "Received error :" + result, ""
                            + BTResultCodes.BT_ERROR_SYSTEM_ERROR.getValue());
                    JSONObject resultJSON = new JSONObject();
                    try {
                        resultJSON.put("result", result);
                    } catch (JSONException e) {
                        VV_LOGGER.logWarn(
                                TAG,
                                "JSONException " + e.getMessage(),
                                ""
                                        + BTResultCodes.BT_ERROR_RECOVERABLE
                                        .getValue());
                    }
                    m_initBTCbContext.error(resultJSON);
                } else {
                    long timeDiff = System.currentTimeMillis()
                            - m_rfHeadPowerOnTimer;

                    if (BT_POWER_ON_RF_HEAD_TIMEOUT > timeDiff) {

                        try {
                            Thread.sleep(BT_WAIT_TIME);
                        } catch (InterruptedException ie) {
                            VV_LOGGER
                                    .logError(
                                            TAG,
                                            "InterruptedException " + ie.getMessage(),
                                            ""
                                                    + BTResultCodes.BT_ERROR_SYSTEM_ERROR
                                                    .getValue());
                        }

                        // A cancel during the sleep ends the retries.
                        if (!m_rfHeadPowerOnTimerCancelled) {
                            m_btHelper.connectWithRFHead();
                        }
                    } else {
                        // On timeout, the init path reports BT_RF_HEAD_CONNECTION_TIMER_EXPIRED,
                        // whereas the connect path reports a link-key code.
                        m_rfHeadPowerOnTimer = 0;
                        JSONObject resultJSON = new JSONObject();
                        try {
                            resultJSON
                                    .put("result",
                                            BTPluginStatusCodes.BT_RF_HEAD_CONNECTION_TIMER_EXPIRED
                                                    .getValue());
                        } catch (JSONException e) {
                            VV_LOGGER.logWarn(
                                    TAG,
                                    "JSONException " + e.getMessage(),
                                    ""
                                            + BTResultCodes.BT_ERROR_RECOVERABLE
                                            .getValue());
                        }

                        PluginResult pluginResult = new PluginResult(
                                PluginResult.Status.ERROR, resultJSON);
                        pluginResult.setKeepCallback(true);

                        m_initBTCbContext.sendPluginResult(pluginResult);
                    }
                }
            } else {
                // Any other result is sent as {"result": code} with the callback kept, so later
                // attempts can still report.
                JSONObject resultJSON = new JSONObject();
                try {
                    resultJSON.put("result", result);
                } catch (JSONException e) {
                    VV_LOGGER.logWarn(
                            TAG,
                            "JSONException " + e.getMessage(),
                            ""
                                    + BTResultCodes.BT_ERROR_RECOVERABLE
                                    .getValue());
                }

                PluginResult pluginResult = new PluginResult(
                        PluginResult.Status.ERROR, resultJSON);
                pluginResult.setKeepCallback(true);

                m_initBTCbContext.sendPluginResult(pluginResult);
            }
        }
    }

    /**
     * Called by BTHelper with each discovery round's devices. A cancel drops the result. An empty
     * round retries within 2 minutes. Otherwise it connects to the stored device when one applies,
     * stores and connects to a single new device, or returns the list to the UI.
     */
    @Override
    public void btDiscoveryCb(BluetoothDevice[] devices) {

        VV_LOGGER.logDebug(TAG, "btDiscoveryCb: " + (devices == null ? 0 : devices.length));
        if (m_btHelper == null) {
            try {
                m_btHelper = BTHelper.getInstance(m_context, this);
            } catch (BTAdapterException e) {
                VV_LOGGER.logWarn(TAG,
                        "Could not create BTHelper instance", ""
                                + BTResultCodes.BT_ERROR_SYSTEM_ERROR
                                .getValue());
            }
        }
        // Once cancelled, the discovery context is forgotten, and any later rounds are ignored
        // until a new discover action clears the flag.
        if (m_discoveryRetryTimerCancelled == true) {
            VV_LOGGER.logDebug(TAG, "Discovery retry timer cancelled");

            m_discoverCbContext = null;

            return;
        }

        BluetoothDevice preConfiguredDevice = null;

        String storedAddress = m_btHelper.getStoredDevice();
        VV_LOGGER.logDebug(TAG, "Stored Address is : " + storedAddress);

        // Resolves the stored address into a device; both branches with devices found below depend
        // on whether this is non-null.
        preConfiguredDevice = m_btHelper
                .getBTDeviceFromAddress(storedAddress);

        // Example: discovery started at t=0. An empty round at t=90000 is under 120000, so a
        // keep-callback NO_DEVICES_FOUND is sent and discovery restarts. An empty round at
        // t=125000 unregisters the receivers and sends the final power-on-timer-expired error.
        if (devices == null || devices.length == 0) {

            long curTime = System.currentTimeMillis();

            long timeDiff = curTime - m_discoveryRetryTimer;

            if (BT_DISCOVERY_RETRY_TIMEOUT_IN_MILLIS > timeDiff) {
                PluginResult result = new PluginResult(PluginResult.Status.ERROR,
                        BTResultCodes.BT_ERROR_NO_DEVICES_FOUND.getValue());
                // The kept callback lets the UI show each empty round while still waiting for the
                // final outcome of the same call.
                result.setKeepCallback(true);
                m_discoverCbContext
                        .sendPluginResult(result);
                m_btHelper.startDeviceDiscovery();
            } else {
                m_btHelper.unregisterReceivers();
                m_discoverCbContext
                        .error(BTPluginStatusCodes.BT_RF_HEAD_POWER_ON_TIMER_EXPIRED
                                .getValue());
            }

        } else if (devices.length == 1) {
            // With exactly one device found, a resolvable stored device is connected even though
            // it is not checked against the discovered one.
            if (preConfiguredDevice != null) {
                // Discovered one device, make an attempt to connect to the
                // stored device
                m_btHelper.saveBTDeviceToPair(preConfiguredDevice);

                m_rfHeadPowerOnTimer = System.currentTimeMillis();

                m_btHelper.connectWithRFHead();
            } else {
                // If no BT device is stored yet, save the discovered one and
                // then try to connect
                if (m_btHelper.isDeviceBlank(storedAddress)) {
                    m_btHelper.saveBTDeviceToPair(devices[0]);

                    // The address is persisted before connecting, so later init calls find it
                    // through getStoredDevice.
                    boolean result = m_btHelper.storeBTDevice(devices[0]
                            .getAddress());

                    if (result == false) {
                        VV_LOGGER.logWarn(TAG,
                                "Unable to store device details. Cannot proceed for connection",
                                "" + BTResultCodes.BT_ERROR_RECOVERABLE
                                        .getValue());
                        m_discoverCbContext
                                .error(BTResultCodes.BT_ERROR_INVALID_PARAM
                                        .getValue());
                    } else {

                        m_rfHeadPowerOnTimer = System.currentTimeMillis();
                        m_btHelper.connectWithRFHead();
                    }

                } else {
                    // A device is stored but was not resolved, report the
                    // discovered list
                    JSONArray jsArray = arrayToJSONArray(devices);
                    // The list goes to the UI as [[name, address]], so the user can pick one and
                    // call the connect action with that address.
                    m_discoverCbContext.success(jsArray);
                }
            }
        } else {
            // Discovered more than one device

            if (preConfiguredDevice != null
                    && m_btHelper.isDevicePresent(devices, preConfiguredDevice) == true) {

                m_btHelper.saveBTDeviceToPair(preConfiguredDevice);

                m_rfHeadPowerOnTimer = System.currentTimeMillis();

                m_btHelper.connectWithRFHead();

            } else {
                // Stored device is not among the discovered ones, report the
                // discovered list

                JSONArray jsArray = arrayToJSONArray(devices);

                m_discoverCbContext.success(jsArray);

            }
        }
    }

    /**
     * @brief This function will be used to request the user to turn
     *        bluetooth on
     */
    private void turnBTOn(String action) {

        VV_LOGGER.logDebug(TAG, "turnBTOn method invoked");
        Intent enableBtIntent = new Intent(
                BluetoothAdapter.ACTION_REQUEST_ENABLE);
        cordova.setActivityResultCallback(this);
        m_bluetoothTurnOnRequested = true;
        if (action.equalsIgnoreCase(ACTION_INIT_BT_COMM)) {
            cordova.getActivity().startActivityForResult(enableBtIntent,
                    BT_INIT_BT_ENABLE_REQUEST);
            m_initBTRequested = true;
        }
    }

    /**
     * Only a refusal needs handling here. An accepted request is continued by
     * m_btStateChangeReceiver when the adapter reports STATE_ON.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        VV_LOGGER.logDebug(TAG,
                "onActivityResult: requestCode: " + requestCode
                        + " , resultCode: " + resultCode);
        // Check for the intent requested and result accordingly
        if (BT_RF_HEAD_STATUS_ENABLE_REQUEST == requestCode) {
            if (Activity.RESULT_OK != resultCode) {
                // User has either turned off or some error has occured, let's
                // capture that here
                m_initBTRequested = false;
            }
        } else if (BT_INIT_BT_ENABLE_REQUEST == requestCode) {
            if (Activity.RESULT_OK != resultCode) {
                // User has either turned off or some error has occured, let's
                // capture that here
                JSONObject resultJSON = new JSONObject();
                try {
                    resultJSON.put("result",
                            BTPluginStatusCodes.BT_ERROR_HOST_BLUETOOTH_OFF
                                    .getValue());
                } catch (JSONException e) {
                    VV_LOGGER.logWarn(
                            TAG,
                            "JSONException " + e.getMessage(),
                            ""
                                    + BTResultCodes.BT_ERROR_RECOVERABLE
                                    .getValue());
                }

                // Sent with error(), which does not keep the callback. The context is then
                // cleared, and m_initBTRequested is reset so a later STATE_ON does not resume
                // init.
                m_initBTCbContext.error(resultJSON);
                m_initBTCbContext = null;
                m_initBTRequested = false;
            }
        }

    }

    /**
     * @brief This will be used to send the callback to the caller
     * @param result
     * @param resultCode
     * @param cbContext
     * @return void
     */
    private void sendPluginResult(boolean result, int resultCode,
                                  CallbackContext cbContext) {
        PluginResult pluginResult = new PluginResult(getPluginStatus(result),
                resultCode);
        pluginResult.setKeepCallback(true);
        cbContext.sendPluginResult(pluginResult);
    }

    /**
     * @brief This will be used to map a success flag to the plugin result
     *        status
     * @param success
     * @return PluginResult.Status
     */
    private PluginResult.Status getPluginStatus(boolean success) {

        if (success) {
            return PluginResult.Status.OK;
        } else {
            return PluginResult.Status.ERROR;
        }
    }

    /**
     * @brief This will be used to create JSON Array of name and address of
     *        the given devices
     * @param devices
     * @return JSONArray
     */
    private JSONArray arrayToJSONArray(BluetoothDevice[] devices) {

        JSONArray jsArray = new JSONArray();

        if (devices != null) {
            for (int i = 0; i < devices.length; i++) {
                try {

                    if (devices[i] != null) {
                        JSONArray deviceStr = new JSONArray();
                        deviceStr.put(0, devices[i].getName());
                        deviceStr.put(1, devices[i].getAddress());
                        jsArray.put(i, deviceStr);
                    }
                } catch (JSONException e) {
                    // A failed put is only logged; the pair is left out and the loop continues
                    // with the next device.
                    VV_LOGGER.logWarn(
                            TAG,
                            "JSONException " + e.getMessage(),
                            ""
                                    + BTResultCodes.BT_ERROR_RECOVERABLE
                                    .getValue());
                }
            }
        }

        return jsArray;

    }

    /**
     * @Brief This is used to listen for bluetooth adapter state changes
     */
    private BroadcastReceiver m_btStateChangeReceiver = new BroadcastReceiver() {
        @SuppressWarnings("static-access")
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                VV_LOGGER.logInfo(TAG, "Bluetooth state changed");
                // ERROR is the default when the state extra is missing, so such an intent matches
                // none of the branches below.
                final int bluetoothState = intent.getIntExtra(
                        BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                VV_LOGGER.logInfo(TAG, "Bluetooth state = " + bluetoothState);
                // Only a turn-on requested by turnBTOn resumes init. Both flags are reset, so
                // later STATE_ON events from other sources are only logged.
                if (m_bluetoothTurnOnRequested == true
                        && bluetoothState == BluetoothAdapter.STATE_ON) {
                    if (m_initBTRequested == true) {
                        m_initBTRequested = false;
                        pgap_initBTComm();
                    }
                    m_bluetoothTurnOnRequested = false;
                } else if (bluetoothState == BluetoothAdapter.STATE_ON) {
                    VV_LOGGER.logInfo(TAG, "Bluetooth Turned on");
                } else if (bluetoothState == BluetoothAdapter.STATE_OFF) {
                    VV_LOGGER.logInfo(TAG, "Bluetooth turned off");
                }
            }
        }
    };

    /**
     * @param errMsg
     * @return void
     * @Brief This is used to system error with correct status code
     */
    private void sendSystemError(CallbackContext cbContext, String errMsg) {

        if (errMsg.equalsIgnoreCase(BTResultCodes.BT_ERROR_SYSTEM_ERROR
                .name())) {
            cbContext.error(BTResultCodes.BT_ERROR_SYSTEM_ERROR.name());
        } else {
            cbContext.error("Execution failed : " + errMsg);
        }
    }

}
