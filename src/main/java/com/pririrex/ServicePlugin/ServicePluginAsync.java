/*
 * Bridges a Cordova web UI to the bound ServiceController service. execute maps each UI action
 * name to a step and stores that action's callback, then either sends a request through the
 * service's Messenger or starts a background task. Replies from the service arrive in mHandler,
 * keyed by an action and a status string, and are turned into plugin results on the stored
 * callbacks. Startup runs bind, connect, self test, then the web socket server. Pre-interrogation
 * chains TC service start, a firmware check bounded by two seconds, a battery check, a network
 * check, auto ID and the device app, and shared flags carry auto ID, cancel, pause and timeout
 * state between these steps.
 */
package com.pririrex.ServicePlugin;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.view.WindowManager;

import com.pririrex.BTPlugin.BTHelper;
import com.pririrex.bluetoothadapter.BTAdapter;
import com.pririrex.bluetoothadapter.BTAdapterException;
import com.pririrex.networkadapter.NWConstants;
import com.pririrex.networkadapter.NWProxy;
import com.pririrex.networkadapter.NWUtility;
import com.pririrex.servicecontroller.ServiceController;
import com.pririrex.softwareupdate.SoftwareUpdateAdapter;
import com.pririrex.vvlogger.VVLogger;

import java.util.Date;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin that bridges the UI actions and the ServiceController service.
 */
public class ServicePluginAsync extends CordovaPlugin implements NWProxy.NWProxyUploadCB, 
                                                                 SelfTest.ISelfTestResult,
                                                                 SoftwareUpdateAdapter.IRfHeadFWUpdateProgress {
    
    private static final VVLogger VV_LOGGER = new VVLogger();
    private static final String TAG = "PGAP_SERVICE_PLUGIN";
    /**
     * Messenger to the bound service, set in onServiceConnected and cleared on disconnect. While
     * it is null, pgap_sendMessage logs and drops every request, so no service step can start
     * before the connection exists.
     */
    private Messenger m_outMessenger = null;
    /**
     * Refreshed from the Cordova activity's application context at the start of every execute
     * call. Handler replies, background tasks and dialogs read it later, so they rely on at least
     * one execute having run first.
     */
    private Context m_context = null;
    /**
     * Callback of pgap_startServices. It receives the service connect and disconnect events, the
     * self-test result and every web socket server status, each sent with keepCallback so the same
     * callback can be reused.
     */
    private CallbackContext m_startServiceCallbackContext = null;
    /**
     * Callback of pgap_preInterrogate, shared by the whole pre-interrogation chain. TC service,
     * firmware check, battery, network, auto ID and device app results all go here. Intermediate
     * steps keep it open, while error() calls close it on the JavaScript side.
     */
    private CallbackContext m_preInterrogateCbContext = null;
    private CallbackContext m_stopSvcCbContext = null;
    private CallbackContext m_networkUploadCbContext = null;
    private CallbackContext m_cancelAutoIdCbContext = null;
    private CallbackContext m_cancelNetworkUploadCbContext = null;
    private CallbackContext m_cancelNetworkUploadWaitCbContext = null;
    private CallbackContext m_lastTransmissionCbContext = null;
    private CallbackContext m_appUpdateCbContext = null;
    private CallbackContext m_firmwareUpdateBackCbContext = null;
    private CallbackContext m_firmwareUpdateCbContext = null;   
    private CallbackContext m_resetOrientation = null; 
    private CallbackContext m_webSocketStatusContext = null; 
    /**
     * Static, so a stop callback registered through one plugin instance is the one sendStopEvent
     * uses on every instance, until a later pgap_onStop replaces it.
     */
    private static CallbackContext m_onStopRegisterCbContext = null;
    
    /**
     * Makes pgap_stopServices in execute send the stopServices request only the first time. Later
     * stop actions still get an immediate success.
     */
    private boolean m_stopServiceCalled = false;
    /**
     * Set from the first argument of pgap_updatePauseState. When true, the developer-options check
     * shows no dialog and may end the process, and a finished firmware update is reported as
     * COMPLETE_AND_BACKGROUND instead of continuing with the battery check.
     */
    private boolean m_isPaused = false;
    /**
     * Set by FirmwareCheckTimer.onFinish once the two-second limit passes. RFHeadSelfTestThread
     * reads it to report a timeout instead of the firmware status. It is reset to false right
     * before each new timer starts.
     */
    private boolean m_isTimeoutOccurred = false;

    private FirmwareCheckTimer m_firmwareCheckTimer = null;

    /**
     * Tick interval and total length, in milliseconds, of the firmware check timer. Only the total
     * matters, because onTick does nothing: a check that returns after 2.5 s is reported as a
     * timeout, one after 1.2 s is not.
     */
    private static final long INTERVAL = 1000;
    private static final long TIMER_2_SEC = 2000;
    private static final String UDI_NUMBER = "AndroidUDI";
    private static final String UDI_NUMBER_VALUE = "udiNumber";
	
    /**
     * m_isAutoIdRunning is true from the startAutoId request until any auto ID or cancel reply
     * arrives. pgap_cancelAutoId uses it to choose between asking the service to cancel and
     * answering AUTO_ID_CANNOT_BE_CANCELLED.
     */
    private boolean m_isAutoIdRunning = false;
    /**
     * Set by every cancel request. A value still true when the network check succeeds makes it
     * skip auto ID and report AUTO_ID_CANCELLED instead. It is cleared by that path, by a
     * cancelAutoId reply and by any startTCService reply.
     */
    private boolean m_isAutoIdCancelRequested = false;
    
    private SelfTest m_selfTest = null;
    private SoftwareUpdateAdapter m_swUpdateAdapter = null;
    
    private AssetManager m_assetManager = null;
    private NWProxy m_networkProxy = null;
    /**
     * Credentials and certificate read after a successful auto ID. pgap_startNetworkUpload passes
     * them to the upload and then clears both fields, so a second upload without a new auto ID
     * passes nulls.
     */
    private byte[] m_credentials = null;
    private String m_certificate = null;
    private static final String LAST_TRANSMISSION_DATE_STATUS = "lastSuccessfulTransmissionDate";
    
    private AlertDialog m_alertDialog = null;
    private AlertDialog m_devOptionAlertDialog = null;
    private AlertDialog.Builder devOptionAlertDialogBuilder = null;
    
    private static final String ENROLLLINK_SUPPORTED = "EnrollLinkSupported";
    private static final String ENROLLLINK_SUPPORTED_FLAG = "flag";
    private static final String MDT_ANDROID_APP_MODEL = "MDTAndroidAppModel";
    private static final String MDT_ANDROID_APP_MODEL_NUMBER = "number";
    
    private static final String PUSH_NOTIFICATIONS_SUPPORTED = "PushNotificationsSupported";
    private static final String PUSH_NOTIFICATIONS_SUPPORTED_FLAG = "flag";
    
    private static final String PUSH_NOTIFICATIONS_REGION_SUPPORTED = "RegionCode";
    private static final String PUSH_NOTIFICATIONS_REGION_SUPPORTED_FLAG = "regionCode";
	
    private static final String ACTION_KEY = "action";
    /**
     * CERTIFICATE_END_INCREMENT equals the 25-character length of END_CERTIFICATE_TAG. Adding it
     * to the tag's start index gives the index just past the tag, which
     * fetchCredentialsAndCertificate uses as the cut point.
     */
    private static final String END_CERTIFICATE_TAG = "-----END CERTIFICATE-----";
    private static final int CERTIFICATE_END_INCREMENT = 25;
    
   /**
    * Connection to the ServiceController service
    */
   private ServiceConnection connection = new ServiceConnection() {
        // The messenger must be set before the self test starts, because a passing self test calls
        // selfTestResultCb, and that sends startWebplugin and resetDeviceApps through
        // m_outMessenger. SERVICE_STARTED is kept open so the self-test and web socket results can
        // follow on the same callback.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            m_outMessenger = new Messenger(service);
            VV_LOGGER.logDebug(TAG, "Service connected.");
            
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK,
                    "SERVICE_STARTED");
            pluginResult.setKeepCallback(true);
            m_startServiceCallbackContext.sendPluginResult(pluginResult);
            
            // Do the Virtual Vega Compatibility Checks 
            m_selfTest.doApplicationSelfTest();
        }

        // Clearing the messenger makes later requests drop with a log line instead of reaching a
        // dead service. SERVICE_FAILED goes to the start callback, which stays open.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            VV_LOGGER.logDebug(TAG, "Service Disconnected.");
            m_outMessenger = null;
                        
            PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR,
                    "SERVICE_FAILED");
            pluginResult.setKeepCallback(true);
            m_startServiceCallbackContext.sendPluginResult(pluginResult);
        }
    };
    
   /**
    * This enum defines the Actions passed from UI to ServicePlugin Async class
    */
    private enum ActionStates {
        /**
         * Each constant must match an action string sent by the UI exactly, because execute
         * resolves the string with valueOf. A string with no match throws
         * IllegalArgumentException, which execute catches, so it returns false.
         */
        pgap_preInterrogate,
        pgap_startServices,
        pgap_stopServices,
        pgap_resetDeviceApps,
        pgap_startNetworkUpload,
        pgap_updateNeeded,
        pgap_updateFirmware,
        pgap_backBtn,
        pgap_getLastTransmissionDate,
        pgap_cancelAutoIdNDUpload,
        pgap_cancelNetworkUpload,
        pgap_cancelNetworkUploadWait,
        pgap_updatePauseState,
        pgap_resetOrientation,        
        pgap_backBtnDismissDialog,
        pgap_onStop,
        pgap_setScreenTimeoutDisable,
        pgap_registerWebSocketClientStatusCB,
        pgap_getEnrollLinkSupported,
        pgap_getAppModelNumber,
        pgap_displayDeniedPermissions,
        ;    
    }
    
   /**
    * This enum defines the messages passed as bundle between Service Plugin class and Controller Class
    */
   private enum HandlerMessageStates {
        /**
         * Names of the "action" values in the service's reply bundles, resolved with valueOf in
         * handleMessage. Most also appear as request strings in pgap_sendMessage, which
         * additionally sends resetDeviceApps, a name not listed here.
         */
        startAutoId,
        cancelAutoId,
        cancelNWUploadWait,
        startDeviceApp,
        startWebplugin,
        startTCService,
        stopServices,
        webSocketClientStatus,
        ;    
   }
   
   /**
    * This enum defines the network upload callback states
    */
   private enum NetworkUploadStates {
       /**
        * Names must match the status strings that NWProxy passes to progressUploadCb, which
        * resolves them with valueOf. Any other string is logged as an error and ignored.
        */
       uploadStarted,
       uploadProgress,
       uploadError,
       uploadComplete,
       ;
   }
   
   /**
    * This enum defines the firmware Update Progress callback states
    */
   private enum FirmwareUpdateStates
   {
       /**
        * Mirrors the adapter's progress states by name. onFirmwareUpdateProgressCb converts with
        * valueOf(state.toString()), so every state name the adapter reports must also exist here.
        */
       FIRMWARE_UPDATE_STARTED,
       FIRMWARE_UPDATE_PROGRESS,
       FIRMWARE_UPDATE_ERROR,
       FIRMWARE_UPDATE_CONNECTION_LOST,
       FIRMWARE_UPDATE_CONNECTION_RESTORED,
       FIRMWARE_UPDATE_COMPLETE,
       FIRMWARE_COPYNOTTRUSTED_APP_UPDATE_REQUIRED,
       ;
   }
   
   /**
    * This enum defines the string resource names used by the dialogs
    */
   public enum DialogBoxStringConstants
   {
       /**
        * Each constant holds the name of a string resource. The dialog code resolves these names
        * at run time with getIdentifier, with STRING_RESOURCE_MSG supplying the resource type
        * "string".
        */
       APP_UPDATE_DIALOG_TITLE("update_dialog_title"),
       APP_UPDATE_DIALOG_MSG("update_dialog_msg"),
       APP_UPDATE_EXIT_BUTTON_MSG("cancel_button_msg"),
       APP_UPDATE_UPDATE_BUTTON_MSG("update_button_msg"),
       APP_UPDATE_OK_BUTTON_MSG("fwupdate_dialog_button_msg"),
       FW_UPDATE_DIALOG_TITLE("fwupdate_dialog_title"),
       FW_UPDATE_DIALOG_MSG("fwupdate_dialog_msg"),
       DEVELOPER_OPTIONS_DIALOG_TITLE_STRING("DEVELOPER_OPTIONS_DIALOG_TITLE_STRING"),
       DEVELOPER_OPTIONS_DIALOG_TEXT_STRING("DEVELOPER_OPTIONS_DIALOG_TEXT_STRING"),
       DEVELOPER_OPTIONS_DIALOG_BUTTON_CANCEL_STRING("DEVELOPER_OPTIONS_DIALOG_BUTTON_CANCEL_STRING"),
       DEVELOPER_OPTIONS_DIALOG_BUTTON_SETTINGS_STRING("DEVELOPER_OPTIONS_DIALOG_BUTTON_SETTINGS_STRING"),
       PERMISSIONS_REQUIRED_DIALOG_TITLE_STRING("permissions_required_dialog_title_string"),
       PERMISSIONS_REQUIRED_DIALOG_TEXT_STRING_1("permissions_required_dialog_text_string_1"),
       PERMISSIONS_REQUIRED_DIALOG_TEXT_STRING_2("permissions_required_dialog_text_string_2"),
       PERMISSIONS_REQUIRED_DIALOG_TEXT_STRING_3("permissions_required_dialog_text_string_3"),
       PERMISSIONS_REQUIRED_DIALOG_CLOSE_STRING("permissions_required_dialog_close_string"),
       STRING_RESOURCE_MSG("string"),
       ;
       
       private String value = null;
       
       private DialogBoxStringConstants(String value)
       {
           this.value = value;
       }
       
       @Override
       public String toString()
       {
           // Returns the resource name rather than the constant name. getIdentifier calls depend
           // on this, since the constant name and the resource name differ for most entries.
           return value;
       }
   }
   
   /**
    * This enum defines the rf head battery states
    */
   private enum RfHeadBatteryLevel {
       /**
        * Numeric battery levels. Only RF_HEAD_BATTERY_LOW, value 2, is compared against the
        * reading in CheckBatteryStateThread.
        */
       RF_HEAD_BATTERY_LOW(2),
       RF_HEAD_BATTERY_MEDIUM(1),
       RF_HEAD_BATTERY_HIGH(0),
       ;
       
       private int value = 0;
       
       private RfHeadBatteryLevel(int value)
       {
           this.value = value;
       }
       
       private int getValue()
       {
           return value;
       }
   }
   
   /**
    * Defines the handler for listening to the messages passed from Service Controller
    */
   private Handler mHandler = new Handler() {
        
        // Runs on the looper of the thread that built the plugin, so every reply from the service
        // is handled in order on that thread. The reply's "action" selects the step and its
        // "statusMessage" selects the outcome. Error outcomes call error() on the stored callback,
        // while progress and success outcomes keep the callback open.
        @Override
        public void handleMessage(Message message) {
            
            Bundle data = message.getData();
            if(data != null)
            {
                try
                {
                    // the action value of the message data bundle is the enum state value
                    String statusMessage = data.getString("action");
                    // An action name with no matching enum constant throws
                    // IllegalArgumentException. That exception is caught at the end of this
                    // method, so an unknown reply is only logged.
                    HandlerMessageStates currentState = HandlerMessageStates.valueOf(statusMessage);
                    PluginResult pluginResult;
                    switch(currentState)
                    {
                        case startAutoId:
                            String autoIdStatus = data.getString("statusMessage");
                            if(autoIdStatus.equalsIgnoreCase("AUTO_ID_STARTED"))
                            {
                                VV_LOGGER.logDebug(TAG, "Auto ID Initiated");
                                pluginResult = new PluginResult(PluginResult.Status.OK,
                                        "AUTO_ID_STARTED");
                                pluginResult.setKeepCallback(true);
                                m_preInterrogateCbContext.sendPluginResult(pluginResult);
                            }
                            else if(autoIdStatus.equalsIgnoreCase("AUTO_ID_COMPLETED"))
                            {
                                VV_LOGGER.logInfo(TAG, "Auto ID Completed - Succesfully");
                                // Credentials and certificate are read before the UI hears
                                // AUTO_ID_COMPLETED, so they are in place for a network upload it
                                // may start. Clearing the running flag before the device app
                                // request ends the window in which a cancel is forwarded to the
                                // service.
                                fetchCredentialsAndCertificate();
                                pluginResult = new PluginResult(PluginResult.Status.OK,
                                        "AUTO_ID_COMPLETED");
                                pluginResult.setKeepCallback(true);
                                m_preInterrogateCbContext.sendPluginResult(pluginResult);
                                m_isAutoIdRunning = false;
                                //Start Device App Task
                                pgap_sendMessage("startDeviceApp");
                            }
                            else if(autoIdStatus.equalsIgnoreCase("ERROR_AUTO_ID_FAIL"))
                            {
                                m_isAutoIdRunning = false;
                                VV_LOGGER.logWarn(TAG, "Auto ID Completed - Failed:Auto ID execution error",
                                        "2316");

                                // Several distinct failures (general fail, memory allocation,
                                // telemetry connection, run fail, device path and unknown status)
                                // all report ERRORS_AUTO_ID with the catastrophic code, so the UI
                                // cannot tell them apart. If the JSON cannot be built, the break
                                // leaves the callback without any result.
                                JSONObject jsObject = createJSONObject("ERRORS_AUTO_ID", SelfTest.CATASTROPHIC_ERROR);
                                if(jsObject == null)
                                {
                                    VV_LOGGER.logError(TAG, "Auto ID execution error", "2316");
                                    break;
                                }

                                m_preInterrogateCbContext.error(jsObject);
                            }
                            else if(autoIdStatus.equalsIgnoreCase("ERROR_AUTO_ID_UNSUPPORTED_DEVICE_FOUND"))
                            {
                                m_isAutoIdRunning = false;
                                VV_LOGGER.logWarn(TAG, "Auto ID Completed - Failed:Unsupported device found error",
                                        "8239");
                                
                                JSONObject jsObject = createJSONObject(
                                        "ERROR_AUTO_ID_UNSUPPORTED_DEVICE_FOUND", SelfTest.UNSUPPORTED_DEVICE_ERROR);
                                if(jsObject == null)
                                {
                                    VV_LOGGER.logError(TAG, "Auto ID Completed - Failed:Unsupported device found error",
                                            "8239");
                                    break;
                                }

                                m_preInterrogateCbContext.error(jsObject);    
                            }
                            else if(autoIdStatus.equalsIgnoreCase("ERROR_RF_HEAD_BATTERIES_LOW"))
                            {
                                m_isAutoIdRunning = false;
                                VV_LOGGER.logError(TAG, "Auto ID RF Head Battery Low Error ", "3253");

                                JSONObject jsObject = createJSONObject("ERROR_RF_HEAD_BATTERIES_LOW", SelfTest.BATTERY_LOW_ERROR);
                                if(jsObject == null)
                                {
                                    VV_LOGGER.logError(TAG, "Auto ID RF head Battery low", "3253");
                                    break;
                                }

                                m_preInterrogateCbContext.error(jsObject);
                            }
                            else if(autoIdStatus.equalsIgnoreCase("ERROR_AUTOID_BLUETOOTHLOST"))
                            {
                                 m_isAutoIdRunning = false;
                                VV_LOGGER.logError(TAG, "Auto ID RF Head Bluetooth Lost", "3269");

                                JSONObject jsObject = createJSONObject("ERROR_AUTOID_BLUETOOTHLOST", SelfTest.BLUETOOTH_LOST_ERROR);
                                if(jsObject == null)
                                {
                                    VV_LOGGER.logError(TAG, "Auto ID RF Head Bluetooth Lost", "3269");
                                    break;
                                }
                                m_preInterrogateCbContext.error(jsObject);
                            }
                            else if(autoIdStatus.equalsIgnoreCase("ERROR_AUTO_ID_MULTIPLE_DEVICES_FOUND"))
                            {
                                m_isAutoIdRunning = false;
                                VV_LOGGER.logDebug(TAG, 
                                        "Auto ID unsupported device found error "
                                        + "ERROR_AUTO_ID_MULTIPLE_DEVICES_FOUND");

                                VV_LOGGER.logInfo(TAG, "Auto ID Completed - Multiple Devices found");

                                // Multiple devices is reported with value 0 rather than a SelfTest
                                // error code. Like the other failures it still goes through
                                // error(), which ends the pre-interrogation callback.
                                JSONObject jsObject = createJSONObject(
                                        "ERROR_AUTO_ID_MULTIPLE_DEVICES_FOUND", 0);
                                if(jsObject == null)
                                {
                                    VV_LOGGER.logInfo(TAG, "Auto ID Completed - Multiple Devices Found");
                                    break;
                                }

                                m_preInterrogateCbContext.error(jsObject);
                            }
                            else if(autoIdStatus.equalsIgnoreCase("ERROR_AUTO_ID_NO_DEVICE_FOUND"))
                            {
                                m_isAutoIdRunning = false;
                                VV_LOGGER.logDebug(TAG, 
                                        "Auto ID No device Found found error "
                                        + "ERROR_AUTO_ID_NO_DEVICE_FOUND");

                                VV_LOGGER.logError(TAG, "Auto ID Completed - No device found", "3517");

                                JSONObject jsObject = createJSONObject(
                                        "ERROR_AUTO_ID_NO_DEVICE_FOUND", SelfTest.NO_DEVICE_FOUND_ERROR);
                                if(jsObject == null)
                                {
                                    VV_LOGGER.logError(TAG, "Auto ID Completed - No device found", "3517");
                                    break;
                                }

                                m_preInterrogateCbContext.error(jsObject);
                            }
                            else if(autoIdStatus.equalsIgnoreCase("ERROR_AUTOID_MEMORY_ALLOCATION_FAILED"))
                            {
                                m_isAutoIdRunning = false;
                                VV_LOGGER.logError(TAG, "Auto ID execution error: "
                                        + "ERROR_AUTOID_MEMORY_ALLOCATION_FAILED",
                                        "2316");
                                JSONObject jsObject = createJSONObject("ERRORS_AUTO_ID", SelfTest.CATASTROPHIC_ERROR);
                                if(jsObject == null)
                                {
                                    VV_LOGGER.logDebug(TAG, "Unable to create json object for sending autoid");
                                    break;
                                }
                                m_preInterrogateCbContext.error(jsObject);
                            }
                            else if(autoIdStatus.equalsIgnoreCase("ERROR_INIT_TELEMETRY_CONNECTION_FAILED"))
                            {
                                m_isAutoIdRunning = false;
                                VV_LOGGER.logError(TAG, "Auto ID execution error: "
                                        + "ERROR_INIT_TELEMETRY_CONNECTION_FAILED",
                                        "2316");
                                JSONObject jsObject = createJSONObject("ERRORS_AUTO_ID", SelfTest.CATASTROPHIC_ERROR);
                                if(jsObject == null)
                                {
                                    VV_LOGGER.logDebug(TAG, "Unable to create json object for sending autoid");
                                    break;
                                }
                                m_preInterrogateCbContext.error(jsObject);
                            }
                            else if(autoIdStatus.equalsIgnoreCase("ERROR_AUTO_ID_RUN_FAIL"))
                            {
                                m_isAutoIdRunning = false;
                                VV_LOGGER.logError(TAG, "Auto ID execution error: "
                                        + "ERROR_AUTO_ID_RUN_FAIL",
                                        "2316");
                                JSONObject jsObject = createJSONObject("ERRORS_AUTO_ID", SelfTest.CATASTROPHIC_ERROR);
                                if(jsObject == null)
                                {
                                    VV_LOGGER.logDebug(TAG, "Unable to create json object for sending autoid");
                                    break;
                                }
                                m_preInterrogateCbContext.error(jsObject);
                            }
                            else if(autoIdStatus.equalsIgnoreCase("ERROR_AUTO_ID_FAIL_DEVPATH"))
                            {
                                m_isAutoIdRunning = false;
                                VV_LOGGER.logError(TAG, "Auto ID execution error: "
                                        + "ERROR_AUTO_ID_FAIL_DEVPATH",
                                        "2316");
                                JSONObject jsObject = createJSONObject("ERRORS_AUTO_ID", SelfTest.CATASTROPHIC_ERROR);
                                if(jsObject == null)
                                {
                                    VV_LOGGER.logDebug(TAG, "Unable to create json object for sending autoid");
                                    break;
                                }
                                m_preInterrogateCbContext.error(jsObject);
                            }
                            else
                            {
                                // Any status not matched above is treated as auto ID never having
                                // started, and is reported as the catastrophic ERRORS_AUTO_ID.
                                m_isAutoIdRunning = false;
                                VV_LOGGER.logError(TAG, "Auto ID not started", "2316");
                                JSONObject jsObject = createJSONObject("ERRORS_AUTO_ID", SelfTest.CATASTROPHIC_ERROR);
                                if(jsObject == null)
                                {
                                    VV_LOGGER.logDebug(TAG, "Unable to create json object for sending autoid");
                                    break;
                                }
                                m_preInterrogateCbContext.error(jsObject);
                            }
                            break;
                        // Both auto ID flags are cleared whatever the cancel outcome, so a later
                        // pre-interrogation starts clean. The two recognised outcomes are sent
                        // with keepCallback. Any other status sends nothing.
                        case cancelAutoId:
                            m_isAutoIdRunning = false;
                            m_isAutoIdCancelRequested = false;
                            String cancelAutoIDStatus = data.getString("statusMessage");
                            if(cancelAutoIDStatus.equalsIgnoreCase("AUTO_ID_CANCEL_FAILED"))
                            {
                                VV_LOGGER.logDebug(TAG, "Auto id cancel failed to initiate");
                                pluginResult = new PluginResult(PluginResult.Status.ERROR,
                                        "AUTO_ID_CANCEL_FAILED");
                                pluginResult.setKeepCallback(true);
                                m_cancelAutoIdCbContext.sendPluginResult(pluginResult);
                            }
                            else if(cancelAutoIDStatus.equalsIgnoreCase("AUTO_ID_CANCELLED"))
                            {                                
                                VV_LOGGER.logInfo(TAG, "Auto ID Cancel Succeeded");
                                pluginResult = new PluginResult(PluginResult.Status.OK,
                                        "AUTO_ID_CANCELLED");
                                pluginResult.setKeepCallback(true);
                                m_cancelAutoIdCbContext.sendPluginResult(pluginResult);
                            }
                            break;
                            
                        // Only NETWORK_UPLOAD_WAIT_CANCELLED produces a result. Other statuses for
                        // this action are ignored without logging.
                        case cancelNWUploadWait:
                            String cancelNwUploadStatus = data.getString("statusMessage");
                            if (cancelNwUploadStatus.equalsIgnoreCase("NETWORK_UPLOAD_WAIT_CANCELLED"))
                            {
                                VV_LOGGER.logInfo(TAG, "Network upload wait Cancelled Succeeded");
                                pluginResult = new PluginResult(PluginResult.Status.OK,
                                        "NETWORK_UPLOAD_WAIT_CANCELLED");
                                pluginResult.setKeepCallback(true);
                                m_cancelNetworkUploadWaitCbContext.sendPluginResult(pluginResult);
                            }
                            break;
                            
                        // Every device app status reaches the pre-interrogation callback with
                        // keepCallback, including failures. Any unrecognised status is reported as
                        // ERROR_DEVICE_APP_FAILED.
                        case startDeviceApp:
                            String deviceAppStatus = data.getString("statusMessage");
                            if (deviceAppStatus.equalsIgnoreCase("DEVICE_APP_STARTED")) {
                                VV_LOGGER.logDebug(TAG, "Device app initiated");
                                pluginResult = new PluginResult(PluginResult.Status.OK,
                                        "DEVICE_APP_STARTED");
                                pluginResult.setKeepCallback(true);
                                m_preInterrogateCbContext.sendPluginResult(pluginResult);
                            }
                            else if (deviceAppStatus.equalsIgnoreCase("DEVICE_APP_COMPLETED"))                    
                            {
                                VV_LOGGER.logDebug(TAG, "Device app started ");
                                pluginResult = new PluginResult(PluginResult.Status.OK,
                                        "DEVICE_APP_COMPLETED");
                                pluginResult.setKeepCallback(true);
                                m_preInterrogateCbContext.sendPluginResult(pluginResult);
                            }
                            else if (deviceAppStatus.equalsIgnoreCase("ERROR_DEVICE_APP_FAILED"))                    
                            {
                                VV_LOGGER.logDebug(TAG, "Device app started ");
                                pluginResult = new PluginResult(PluginResult.Status.ERROR,
                                        "ERROR_DEVICE_APP_FAILED");
                                pluginResult.setKeepCallback(true);
                                m_preInterrogateCbContext.sendPluginResult(pluginResult);
                            }
                            else 
                            {
                                VV_LOGGER.logDebug(TAG, "Device app not started ");
                                pluginResult = new PluginResult(PluginResult.Status.ERROR,
                                        "ERROR_DEVICE_APP_FAILED");
                                pluginResult.setKeepCallback(true);
                                m_preInterrogateCbContext.sendPluginResult(pluginResult);
                            }
                            break;
                        
                        // Web socket server statuses go to the start-services callback, not the
                        // pre-interrogation one. Any unrecognised status is reported as
                        // ERROR_WEB_SOCKET_SERVICE_FAILED.
                        case startWebplugin:
                            String websocketStatus = data.getString("statusMessage");
                            if (websocketStatus.equalsIgnoreCase("WEB_SOCKET_SERVER_STARTED")) 
                            {
                                VV_LOGGER.logDebug(TAG, "Web socket server initiated");
                                pluginResult = new PluginResult(PluginResult.Status.OK,
                                        "WEB_SOCKET_SERVER_STARTED");
                                pluginResult.setKeepCallback(true);
                                m_startServiceCallbackContext.sendPluginResult(pluginResult);
                            }
                            else if (websocketStatus.equalsIgnoreCase("WEB_SOCKET_SERVER_COMPLETED"))                    
                            {
                                VV_LOGGER.logDebug(TAG, "Web socket server completed ");
                                pluginResult = new PluginResult(PluginResult.Status.OK,
                                        "WEB_SOCKET_SERVER_COMPLETED");
                                pluginResult.setKeepCallback(true);
                                m_startServiceCallbackContext.sendPluginResult(pluginResult);
                            }
                            else if (websocketStatus.equalsIgnoreCase("ERROR_WEB_SOCKET_SERVICE_FAILED"))                    
                            {                                
                                VV_LOGGER.logError(TAG, "Web socket server failed ", "2316");
                                pluginResult = new PluginResult(PluginResult.Status.ERROR,
                                        "ERROR_WEB_SOCKET_SERVICE_FAILED");
                                pluginResult.setKeepCallback(true);
                                m_startServiceCallbackContext.sendPluginResult(pluginResult);
                            }
                            else 
                            {                                
                                VV_LOGGER.logError(TAG, "Web socket server failed ", "2316");
                                pluginResult = new PluginResult(PluginResult.Status.ERROR,
                                        "ERROR_WEB_SOCKET_SERVICE_FAILED");
                                pluginResult.setKeepCallback(true);
                                m_startServiceCallbackContext.sendPluginResult(pluginResult);
                            }
                            break;
                            
                        case startTCService:  
                            
                            // Any TC service reply resets both auto ID flags. A cancel requested
                            // before this point is forgotten, while one requested afterwards is
                            // still honoured by the network check.
                            m_isAutoIdCancelRequested = false;
                            m_isAutoIdRunning = false;
                            
                            String tcServiceStatus = data.getString("statusMessage");
                            if (tcServiceStatus.equalsIgnoreCase("TC_SERVICE_STARTED")) {
                                VV_LOGGER.logDebug(TAG, "TC service started");
                                pluginResult = new PluginResult(PluginResult.Status.OK,
                                        "TC_SERVICE_STARTED");
                                pluginResult.setKeepCallback(true);
                                m_preInterrogateCbContext.sendPluginResult(pluginResult);
                            }
                            else if (tcServiceStatus.equalsIgnoreCase("TC_SERVICE_COMPLETED"))                    
                            {
                                VV_LOGGER.logDebug(TAG, "TC service completed ");
                                pluginResult = new PluginResult(PluginResult.Status.OK,
                                        "TC_SERVICE_COMPLETED");
                                pluginResult.setKeepCallback(true);
                                m_preInterrogateCbContext.sendPluginResult(pluginResult);
                                // TC service is up, move further with the firmware check

                                VV_LOGGER.logDebug(TAG, "Starting RF Head Test Thread. ");
                                // The two-second timer starts just before the firmware
                                // compatibility task. Whichever finishes first decides the outcome
                                // in RFHeadSelfTestThread.onPostExecute, which reports a timeout
                                // if onFinish has already set the flag.
                                m_firmwareCheckTimer = new FirmwareCheckTimer(
                                        TIMER_2_SEC, INTERVAL);
                                m_isTimeoutOccurred = false;
                                m_firmwareCheckTimer.start();
                                RFHeadSelfTestThread rfHeadTest = new RFHeadSelfTestThread( );
                                rfHeadTest.execute();
                            }
                            else if (tcServiceStatus.equalsIgnoreCase("ERROR_TC_SERVICE_FAILED"))                    
                            {                                
                                VV_LOGGER.logError(TAG, "TC service failed ", "2316");
                                pluginResult = new PluginResult(PluginResult.Status.ERROR,
                                        "ERROR_TC_SERVICE_FAILED");
                                pluginResult.setKeepCallback(true);
                                m_preInterrogateCbContext.sendPluginResult(pluginResult);
                            }
                            else 
                            {                                
                                VV_LOGGER.logError(TAG, "TC service failed ", "2316");
                                pluginResult = new PluginResult(PluginResult.Status.ERROR,
                                        "ERROR_TC_SERVICE_FAILED");
                                pluginResult.setKeepCallback(true);
                                m_preInterrogateCbContext.sendPluginResult(pluginResult);
                            }
                            break;
                        case stopServices:
                            String stopServiceStatus = data.getString("statusMessage");
                            
                            // On STOP_SERVICE_COMPLETED the service is stopped and this app's own
                            // process is killed, so nothing after this line runs. Other stop
                            // statuses are ignored.
                            if(stopServiceStatus.equalsIgnoreCase("STOP_SERVICE_COMPLETED"))
                            {
                                VV_LOGGER.logInfo(TAG, "Stop service completed");
                                Intent intent = new Intent(m_context, ServiceController.class);
                                VV_LOGGER.logInfo(TAG, "All threads are stopped.. Application exiting.. ");
                                m_context.stopService(intent);
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }
                            
                            break;
                            
                        case webSocketClientStatus:
                            String webSocketClientStatus = data.getString("statusMessage");
                            // Only the status text "4" produces a result, reported as
                            // WEB_SOCKET_CLIENT_CLOSED on the callback registered by
                            // pgap_registerWebSocketClientStatusCB. If nothing is registered yet,
                            // the event is dropped with a warning.
                            if(webSocketClientStatus == null)
                            {
                                VV_LOGGER.logWarn(TAG, "webSocketClientStatus should not be null");
                                break;
                            }
                            if(webSocketClientStatus.equalsIgnoreCase("4"))
                            {
                                VV_LOGGER.logInfo(TAG, "Web Socket Client CLOSED detected");
                                pluginResult = new PluginResult(PluginResult.Status.OK,
                                                    "WEB_SOCKET_CLIENT_CLOSED");
                                pluginResult.setKeepCallback(true);
                                
                                if(m_webSocketStatusContext == null)
                                {
                                    VV_LOGGER.logWarn(TAG, "webSocketStatusContext should not be null");
                                    break;
                                }
                                else
                                {
                                m_webSocketStatusContext.sendPluginResult(pluginResult);
                                }
                            }
                            
                            break;
                            
                        default:
                            VV_LOGGER.logDebug(TAG, "handleMessage failed due to"
                                    + "invalid message received");
                            break;

                    }
                }
                catch(IllegalArgumentException iae)
                {
                    VV_LOGGER.logDebug(TAG, "handleMessage failed due to"
                            + "invalid state of message received");
                }
            }
        }
    };
    
    /* (non-Javadoc)
     * @see org.apache.cordova.CordovaPlugin#execute(java.lang.String, org.json.JSONArray, org.apache.cordova.CallbackContext)
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
            throws JSONException {
        
        // Cordova entry point for every UI action. Returns true once the action has been
        // dispatched; results arrive later on the stored callbacks. It returns false, which
        // Cordova treats as an unrecognised action, when the context or assets are missing or the
        // action name does not match ActionStates.
        boolean retValue = false;
        m_context = this.cordova.getActivity().getApplicationContext();

        if(m_context == null)
        {
            VV_LOGGER.logError(TAG, "Incorrect cordova context", "2316");
            return false;
        }

        m_assetManager = m_context.getAssets();
        if(m_assetManager == null) 
        {
            VV_LOGGER.logError(TAG, "Incorrect assets", "2316");
            return false;
        }

        VV_LOGGER.logDebug(TAG, "Action received from UI :" + action);
        try
        {
           // valueOf throws for any name without a matching constant. The catch below turns that
           // into a warning and a false return.
           ActionStates currentState = ActionStates.valueOf(action);

           switch (currentState)
             {
                case pgap_startServices:
                    // The developer-options check runs before the start callback is stored and the
                    // service is bound. It may send its own result on the same callback, and it
                    // may end the process from its dialog buttons.
                    checkUSBDebugger(callbackContext);
                    m_startServiceCallbackContext = callbackContext;
                    m_swUpdateAdapter = SoftwareUpdateAdapter.getInstance(m_context, m_assetManager);
                    m_selfTest = new SelfTest(m_context, m_assetManager, this);
                    pgap_startServices();
                    retValue = true;
                    break;
                
                case pgap_displayDeniedPermissions:
                	showPermissionsRequiredDialog();
                	retValue = true;                    
                    break;
                    
                case pgap_preInterrogate:
                    m_preInterrogateCbContext = callbackContext;
                    pgap_preInterrogate();
                    retValue = true;
                    break;

                case pgap_stopServices:
                    m_stopSvcCbContext = callbackContext;
                    // Repeated stop actions send only one stopServices request to the service.
                    // Each of them is still answered with success right away, without waiting for
                    // the service to finish.
                    if(!m_stopServiceCalled)
                    {
                        m_stopServiceCalled = true;
                        pgap_stopServices();
                    }
                    m_stopSvcCbContext.success();
                    retValue = true;
                    break;

                case pgap_resetDeviceApps:
                    pgap_resetDeviceApps();
                    retValue = true;
                    break;

                case pgap_startNetworkUpload:
                    checkUSBDebugger(callbackContext);
                    m_networkUploadCbContext = callbackContext;
                    // Upload with the credentials and certificate read after auto ID, then drop them
                    m_networkProxy = new NWProxy((ServiceController.m_RFHeadSerialNumber));
                    m_networkProxy.NWM_uploadPKGAsync(m_context, this, m_credentials, m_certificate);
                    m_credentials = null;
                    m_certificate = null;
                    retValue = true;
                    break;
                
                case pgap_cancelAutoIdNDUpload:
                    m_cancelAutoIdCbContext = callbackContext;
                    pgap_cancelAutoId();
                    retValue = true;
                    break;

                case pgap_updateNeeded:
                    m_appUpdateCbContext = callbackContext;
                    // m_selfTest is created only in pgap_startServices, so this action expects the
                    // services to have been started first. The update status is reported through
                    // selfTestResultCb.
                    m_selfTest.checkApplicationUpdateStatus();
                    retValue = true;
                    break;

                case pgap_cancelNetworkUpload:
                    m_cancelNetworkUploadCbContext = callbackContext;
                    pgap_cancelNetworkUpload();
                    retValue = true;
                    break;
                    
                case pgap_cancelNetworkUploadWait:
                    m_cancelNetworkUploadWaitCbContext = callbackContext;
                    pgap_cancelNetworkUploadWait();
                    retValue = true;
                    break;
                    
                case pgap_backBtn:
                    m_firmwareUpdateBackCbContext = callbackContext;
                    pgap_backBtn();
                    retValue = true;
                    break;
                    
                case pgap_backBtnDismissDialog:
                    dismissBackBtnDialog();
                    retValue = true;
                    break;
                    
                case pgap_updateFirmware:
                    m_firmwareUpdateCbContext = callbackContext;
                    pgap_updateRFHeadFirmWare();
                    retValue = true;
                    break;
                    
                case pgap_updatePauseState:
                    // The pause flag is stored before the developer-options check because that
                    // check reads it. Storing true while the developer-options dialog is showing
                    // makes the check kill the process.
                    m_isPaused = args.getBoolean(0);
                    checkUSBDebugger(callbackContext);
                    retValue = true;
                    break;
                
                case pgap_getLastTransmissionDate:
                    m_lastTransmissionCbContext = callbackContext;
                    pgap_getLastTransmissionDate();
                    retValue = true;
                    break;
                    
                case pgap_resetOrientation:
                    m_resetOrientation = callbackContext;
                    pgap_resetOrientation();
                    retValue = true;
                    break;
                    
                case pgap_onStop:
                    // Stores the callback only, with no immediate result. sendStopEvent later
                    // sends an OK result on it with keepCallback.
                    m_onStopRegisterCbContext = callbackContext;
                    retValue = true;
                    break;
                
                case pgap_setScreenTimeoutDisable:
                    boolean isScreenTimeOutDisabled =  args.getBoolean(0);
                    if(true == isScreenTimeOutDisabled)
                    {
                        pgap_disableSleepMode();
                    }
                    else
                    {
                        pgap_enableSleepMode();
                    }
                    retValue = true;
                    break;
                    
                case pgap_registerWebSocketClientStatusCB:
                    VV_LOGGER.logDebug(TAG, "pgap_registerWebSocketClientStatusCB case:");
                    m_webSocketStatusContext = callbackContext;
                    // Stores the callback before registering with the service, so a client status
                    // that arrives right away has a callback to go to.
                    ServiceController.registerWebSocketStatusObserver();
                    retValue = true;
                    break;
                    
                case pgap_getEnrollLinkSupported:
                    pgap_getEnrollLinkSupported(callbackContext);
                    retValue = true;
                    break;
                    
                case pgap_getAppModelNumber:
                    pgap_getAppModelNumber(callbackContext);
                    retValue = true;
                    break;
                    
                default:
                    VV_LOGGER.logWarn(TAG, "execute failed due to" + "invalid action received",
                            "2337");
                    break;
            }
        }
        catch(IllegalArgumentException iae)
        {
            VV_LOGGER.logWarn(TAG, "execute failed due to" + "invalid action received",
                    "2316");
        }
        return retValue;
    }
    
    /**
     * Sends an OK with keepCallback on the registered stop callback, so the same callback can
     * receive further stop events. If nothing is registered, it only logs a warning.
     */
    public void sendStopEvent() {
        VV_LOGGER.logDebug(TAG, "sendStopEvent invoked");
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
        pluginResult.setKeepCallback(true);
        if(m_onStopRegisterCbContext != null)
        {
            m_onStopRegisterCbContext.sendPluginResult(pluginResult);
        }
        else
        {
            VV_LOGGER.logWarn(TAG, "m_onStopRegisterCbContext is NULL: ", "2316");
        }
    }
 
    /**
     * Binds to ServiceController with a Messenger over mHandler placed in the intent, giving the
     * service a reply channel before any request is sent. BIND_AUTO_CREATE creates the service if
     * it is not running. The connection result arrives in onServiceConnected or
     * onServiceDisconnected.
     */
    private void pgap_startServices() {
        
        VV_LOGGER.logDebug(TAG, "Start of service initiated");

        try
        {           
            if(m_context == null || mHandler == null)
            {   
                VV_LOGGER.logError(TAG, "PhoneGap: startServices failed due to "
                        + "invalid m_context or mHandler",
                        "2316");
                return;
            }
            final Intent intent = new Intent(m_context, ServiceController.class);
            Messenger outMessenger = new Messenger(mHandler);
            
            intent.putExtra("messengerKey", outMessenger);
            
            if(intent == null || outMessenger == null)
            {
                VV_LOGGER.logError(TAG, "PhoneGap: startServices failed due to "
                        + "invalid Intent or Messenger",
                        "2316");
                return;
            }

            // A SecurityException from binding is caught and logged. In that case the start
            // callback never receives a result.
            m_context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            
        }
        catch(SecurityException securityException)
        {
            VV_LOGGER.logError(TAG, "SecurityException inside pgap_startServices", "2316");
        }
    }

    /**
     * Begins pre-interrogation by asking the service for the TC service. The handler's
     * startTCService case continues the chain when TC_SERVICE_COMPLETED arrives.
     */
    private void pgap_preInterrogate() {

        VV_LOGGER.logDebug(TAG, "Start of pre-interrogation initiated");
        pgap_sendMessage("startTCService");

    }

    /**
     * The service replies with a stopServices action; on STOP_SERVICE_COMPLETED the handler stops
     * the service and ends the process. The dialogs call this directly, so the m_stopServiceCalled
     * guard in execute does not cover them.
     */
    private void pgap_stopServices() {
        
        VV_LOGGER.logDebug(TAG, "Stop service initiated");
        pgap_sendMessage("stopServices");
    }

    private void pgap_resetDeviceApps() {
        
        VV_LOGGER.logDebug(TAG, "reset Device Apps initiated");
        pgap_sendMessage("resetDeviceApps");
    }
    
    /**
     * The cancel flag is set in both branches. When auto ID is not running, the flag stays set and
     * a later successful network check consumes it, skipping auto ID and reporting
     * AUTO_ID_CANCELLED on the same cancel callback.
     */
    private void pgap_cancelAutoId() {

        VV_LOGGER.logDebug(TAG, "pgap_cancelAutoIdAndUpload initiated");
        m_isAutoIdCancelRequested = true;
        if(m_isAutoIdRunning)
        {
            VV_LOGGER.logDebug(TAG, "Auto Id execution running");
            pgap_sendMessage("cancelAutoId");
        }
        else
        {
            VV_LOGGER.logDebug(TAG, "Auto Id execution already completed");
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, 
                    "AUTO_ID_CANNOT_BE_CANCELLED");
            pluginResult.setKeepCallback(true);
            m_cancelAutoIdCbContext.sendPluginResult(pluginResult);
        }
    }
    
    /**
     * Shows a cancelable dialog whose OK button dismisses it and completes the back-button
     * callback with success. The dialog is kept in m_alertDialog so pgap_backBtnDismissDialog can
     * close it from the UI.
     */
    private void pgap_backBtn()
    {
        VV_LOGGER.logDebug(TAG, "pgap_backBtn initiated");
        Resources resources = m_context.getResources();
        if(resources == null)
        {
            VV_LOGGER.logError(TAG, "PhoneGap: back button failed due to"
                    + " invalid resources",
                    "2316");
            return;
        }
        
        // getIdentifier returns 0 when no string resource has that name, and getString(0) then
        // throws. These resources must be present in the app package.
        int dialogTitleId = resources.getIdentifier(DialogBoxStringConstants.FW_UPDATE_DIALOG_TITLE.toString(),
                DialogBoxStringConstants.STRING_RESOURCE_MSG.toString(),
                m_context.getPackageName());
        int dialogMsgId = resources.getIdentifier(DialogBoxStringConstants.FW_UPDATE_DIALOG_MSG.toString(),
                DialogBoxStringConstants.STRING_RESOURCE_MSG.toString(),
                m_context.getPackageName());
        
        int okButtonId = resources.getIdentifier(DialogBoxStringConstants.APP_UPDATE_OK_BUTTON_MSG.toString(),
                DialogBoxStringConstants.STRING_RESOURCE_MSG.toString(),
                m_context.getPackageName());
        
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.cordova.getActivity());
        
        alertDialogBuilder.setTitle
                (m_context.getString(dialogTitleId));
        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_info);
        alertDialogBuilder
                .setMessage(m_context.getString(dialogMsgId))
                .setCancelable(true)
                .setPositiveButton(okButtonId,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            m_firmwareUpdateBackCbContext.success();
                    }
                });

        m_alertDialog = alertDialogBuilder.create();
        m_alertDialog.show();
    }
    
    /**
     * Dismisses only the dialog stored by pgap_backBtn. Update and permission dialogs are held in
     * local variables and are not affected.
     */
    private void dismissBackBtnDialog()
    {
        VV_LOGGER.logDebug(TAG, "dismissBackBtnDialog invoked");
        if(m_alertDialog != null)
        {
            m_alertDialog.dismiss();
        }
    }
    
    /**
     * Cancellation is cooperative: only a flag is set on the running upload. The outcome comes
     * back through progressUploadCb as uploadError with USER_ABORTED or UPLOAD_CANNOT_CANCEL. If
     * no upload is running, nothing is sent to the cancel callback.
     */
    private void pgap_cancelNetworkUpload() {

        VV_LOGGER.logDebug(TAG, "pgap_cancelNetworkUpload invoked");
        if(m_networkProxy != null && m_networkProxy.isUploadRunning())
        {
            m_networkProxy.setCanceled(true);
        }
    }

    /**
     * The service answers with a cancelNWUploadWait action, handled in mHandler.
     */
    private void pgap_cancelNetworkUploadWait() {
        
        VV_LOGGER.logDebug(TAG, "pgap_cancelNetworkUpload invoked");
        
        pgap_sendMessage("cancelNWUploadWait");

    }
    
    /**
     * Builds a Message whose bundle carries the request under "messageRequest". replyTo points at
     * mHandler, so the service can send each reply back there. A null request, a missing messenger
     * or a RemoteException are logged and the request is dropped, with no result sent to any
     * callback.
     */
    private void pgap_sendMessage(String serviceString) {
        
        VV_LOGGER.logDebug(TAG, "Sending message :" + serviceString);
        
        if(serviceString == null)
        {
            VV_LOGGER.logError(TAG, "PhoneGap: sendMessage failed due to "
                    + "null message",
                    "2316");
            return;
        }
        try
        {                
            Message msg = Message.obtain();
            Bundle bundle = new Bundle();
            if(msg != null && bundle != null)
            {
                bundle.putString("messageRequest", serviceString);
                msg.setData(bundle);
                msg.replyTo = new Messenger(mHandler);
                if (m_outMessenger == null)
                {
                    VV_LOGGER.logDebug(TAG, "pgap_sendMessage failed due to invalid m_outMessenger");
                }
                else
                {
                    m_outMessenger.send(msg);
                }
            }
            else
            {
                VV_LOGGER.logError(TAG, "PhoneGap: sendMessage failed due to "
                        + "null Message or Bundle",
                        "2316");
            }
        }
        catch (RemoteException e)
        {
           VV_LOGGER.logError(TAG, "Remote Exception" + e.getMessage(), "2316");
        }
    }
        
    /**
     * Reads the RF head battery level over Bluetooth in the background, then decides on the main
     * thread how pre-interrogation continues. The firmware status passed in chooses between asking
     * the UI to update firmware and going on to the network check.
     */
    private class CheckBatteryStateThread extends AsyncTask<Void, Integer, Integer>
    {
        private Integer m_rfHeadStatus = SoftwareUpdateAdapter.FIRMWARE_UP_TO_DATE;
        CheckBatteryStateThread(Integer rfHeadStatus)
        {
            m_rfHeadStatus = rfHeadStatus;
        }
              
        @Override
        protected Integer doInBackground(Void... params) 
        {
            VV_LOGGER.logDebug(TAG, "CheckBatteryStateThread started");
            BTHelper btHelper;
            //default battery status is BT_BATTERY_LEVEL_INVALID
            int iBatteryStatus = BTAdapter.BTBatteryLevel.BT_BATTERY_LEVEL_INVALID.getValue() ;
            try
            {
                // If the Bluetooth helper throws, the reading stays at BT_BATTERY_LEVEL_INVALID.
                // That value falls into the invalid-state branch of onPostExecute, which stops the
                // TC service.
                btHelper = BTHelper.getInstance(m_context, null);
                iBatteryStatus = btHelper.getRfheadBatteryLevel();                      
            }
            catch(BTAdapterException bluetoothException)
            {
                VV_LOGGER.logWarn(TAG, "CheckBatteryStateThread failed due to" 
                        + " BTAdapterException",
                        "2316");
            }
            return iBatteryStatus;
        }
        
        
        @Override
        protected void onPostExecute(Integer iBatteryStatus)
        {
            super.onPostExecute(iBatteryStatus);
            VV_LOGGER.logInfo(TAG, "Battery Status is " + iBatteryStatus);                   
            VV_LOGGER.logDebug(TAG, "Received Battery Status as - onPostExecute "+ iBatteryStatus); 
            
            // Pre-interrogation goes on only when the batteries are not low:
            // either a firmware update is requested or the network check follows
            
            if ( RfHeadBatteryLevel.RF_HEAD_BATTERY_LOW.getValue() == iBatteryStatus ) {
                VV_LOGGER.logError(TAG, "RF head batteries are low", "3253");
                // Low batteries stop the TC service and end pre-interrogation with
                // ERROR_RF_HEAD_BATTERIES_LOW. A reading equal to the adapter's medium level
                // continues. Any other reading ends with RF_HEAD_BATTERIES_INVALID_STATE and the
                // catastrophic code.
                ServiceController.stopTCService();
                JSONObject jsObject = createJSONObject("ERROR_RF_HEAD_BATTERIES_LOW", SelfTest.BATTERY_LOW_ERROR); 
                if(jsObject == null)
                {
                    VV_LOGGER.logError(TAG, "progressUploadCb failed due"
                            + " to invalid jsObject",
                            "2316");
                }
                else
                {
                    m_preInterrogateCbContext.error(jsObject); 
                }
            }
            else if (BTAdapter.BTBatteryLevel.BT_BATTERY_LEVEL_MEDIUM.getValue() == iBatteryStatus ) {
                VV_LOGGER.logDebug(TAG, "RF head batteries are not low");
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, 
                            "RF_HEAD_BATTERIES_NOT_LOW");
                pluginResult.setKeepCallback(true);
                m_preInterrogateCbContext.sendPluginResult(pluginResult);
                // With firmware needing an update, UPDATE_FIRMWARE is sent as an ERROR status with
                // keepCallback, so the UI can start the update and the callback stays open. A
                // finished update re-enters this task with FIRMWARE_UP_TO_DATE, which leads to the
                // network check.
                if ( m_rfHeadStatus == SoftwareUpdateAdapter.FIRMWARE_UPDATE_REQUIRED )
                {
                    VV_LOGGER.logDebug(TAG, "Batteries are not low and firmware update is required");
                    JSONObject jsObject = createJSONObject("UPDATE_FIRMWARE", 0);
                    if ( jsObject == null )
                    {
                        VV_LOGGER.logError(TAG, "FW_UPDATE_REQUIRED", "2316");
                    }
                    else
                    {
                        PluginResult firmwarePluginResult = new PluginResult(PluginResult.Status.ERROR, jsObject);
                        firmwarePluginResult.setKeepCallback(true);
                       m_preInterrogateCbContext.sendPluginResult(firmwarePluginResult);
                    }
                }
                else if ( SoftwareUpdateAdapter.FIRMWARE_UP_TO_DATE == m_rfHeadStatus )
                {
                    VV_LOGGER.logDebug(TAG, "RF Batteries are not low, RF Head FW is also upto date. Now proceeding to checkwifi/cellular and proceed");
                   // The developer-options check is repeated before the network check, using the
                   // pre-interrogation callback for its own result.
                   checkUSBDebugger(m_preInterrogateCbContext);
                    pgap_checkWifiNetworkAvailable();
                }
                
            }
            else{
                VV_LOGGER.logError(TAG, "Batteries state is invalid", "2316");
                ServiceController.stopTCService();
                JSONObject jsObject = createJSONObject("RF_HEAD_BATTERIES_INVALID_STATE", SelfTest.CATASTROPHIC_ERROR);
                if(jsObject == null)
                {
                    VV_LOGGER.logError(TAG, "JSONObject creation failed", "2316");
                    return;
                }
                m_preInterrogateCbContext.error(jsObject);                   
            }

        }
    }
    
    /**
     * Runs on the looper of the thread that creates it, the handler's thread, so onFinish does not
     * overlap onPostExecute of the firmware check task. Only onFinish has an effect.
     */
    private class FirmwareCheckTimer extends CountDownTimer {
        
        public FirmwareCheckTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }
        
        @Override
        public void onFinish() {
            // Marks the firmware check as timed out
            VV_LOGGER.logDebug(TAG, "FirmwareCheckTimer onFinish invoked");
            m_isTimeoutOccurred = true;
        }
        
        @Override
        public void onTick(long millisUntilFinished) {
        }
    };
    
    /**
     * Asks the software update adapter whether RF head firmware and app are compatible.
     * doInBackground returns null if the self test or the adapter is missing. onPostExecute
     * cancels the timer first, then reports a timeout or acts on the status.
     */
    private class RFHeadSelfTestThread extends AsyncTask<Void, Void, Integer>
    {
        @Override
        protected Integer doInBackground(Void... params) 
        {
            int rfHeadStatus = 0;
            VV_LOGGER.logDebug(TAG, "RFHeadSelfTestThread started");
            if (null == m_selfTest)
            {
                VV_LOGGER.logError(TAG, "RFHeadSelfTestThread failed to "
                        + "execute due to invalid m_selfTest",
                        "2316");
                return null;
            }
            else if (null == m_swUpdateAdapter)
            {
                VV_LOGGER.logError(TAG, "RFHead SelfTest Thread failed to null sw updater", 
                        "2316");
                return null;                
            }
            else
            {
                // This call blocks the worker thread. If it takes longer than TIMER_2_SEC, the
                // result is discarded in favour of FIRMWARE_UPDATE_TIMEOUT.
                rfHeadStatus = m_swUpdateAdapter.checkForFirmwareCompatibility();
            }
            
            return rfHeadStatus;
            
        }
        
        @Override
        protected void onPostExecute(Integer rfHeadStatus)
        {
            super.onPostExecute(rfHeadStatus);
            
            // Cancelling before reading the timeout flag stops a late onFinish from changing the
            // outcome after this point.
            m_firmwareCheckTimer.cancel();
            if (m_isTimeoutOccurred)
            {
                JSONObject jsObject = createJSONObject("FIRMWARE_UPDATE_TIMEOUT", NWConstants.GENERAL_COMMUNICATION_TIMEOUT);
                if(jsObject == null)
                {
                    VV_LOGGER.logError(TAG, "RFHeadSelfTestThread failed due"
                            + " to invalid jsObject",
                            "2316");
                }
                else if (null == m_preInterrogateCbContext)
                {
                    VV_LOGGER.logError(TAG, "RFHead SelfTest Thread failed due to" 
                            + " invalid callback context",
                            "2316");
                }
                else
                {
                    m_preInterrogateCbContext.error(jsObject);
                }
            }
            else 
            {
                // Firmware update required and firmware up to date both go on to the battery check
                // with the status carried along. App update required, general, file read and
                // native errors stop the TC service instead. A status matching none of these sends
                // nothing.
                if (rfHeadStatus == SoftwareUpdateAdapter.FIRMWARE_UPDATE_REQUIRED)
                {
                    VV_LOGGER.logInfo(TAG, "Firmware update required");
                    pgap_checkBatteryStatus(rfHeadStatus);
                }
                else if(rfHeadStatus == SoftwareUpdateAdapter.APP_UPDATE_REQUIRED)
                {
                    VV_LOGGER.logDebug(TAG, "Inside RFHeadSelfTestThread and app update is required");
                    // The TC service is stopped before the dialog is shown, because every dialog
                    // button ends in pgap_stopServices and only the update button also opens the
                    // store.
                    ServiceController.stopTCService();
                    showUpdateDialog(true);
                }
                else if(rfHeadStatus == SoftwareUpdateAdapter.FIRMWARE_UPDATE_GENERAL_ERROR)
                {
                    ServiceController.stopTCService();
                    VV_LOGGER.logDebug(TAG, "Inside RFHeadSelfTestThread and FIRMWARE_UPDATE_GENERAL_ERROR occured");
                    JSONObject jsObject = createJSONObject(
                            SoftwareUpdateAdapter.FirmwareUpdateProgressStates.FIRMWARE_UPDATE_ERROR_MSG.toString(), 
                            SoftwareUpdateAdapter.FIRMWARE_UPDATE_GENERAL_ERROR);
                    if(jsObject == null)
                    {
                        VV_LOGGER.logError(TAG, "FirmwareUpdateProgressCb failed due"
                                + " to invalid jsObject",
                                "2316");
                    }
                    else
                    {
                        m_preInterrogateCbContext.error(jsObject);
                    }
                }
                else if(rfHeadStatus == SoftwareUpdateAdapter.FILE_READ_ERROR)
                {
                    ServiceController.stopTCService();
                    VV_LOGGER.logDebug(TAG, "Inside RFHeadSelfTestThread and FILE_READ_ERROR occured");
                    JSONObject jsObject = createJSONObject(
                            SoftwareUpdateAdapter.FirmwareUpdateProgressStates.FIRMWARE_UPDATE_ERROR_MSG.toString(), 
                            SoftwareUpdateAdapter.FILE_READ_ERROR);
                    if(jsObject == null)
                    {
                        VV_LOGGER.logError(TAG, "FirmwareUpdateProgressCb failed due"
                                + " to invalid jsObject",
                                "2316");
                    }
                    else
                    {
                        m_preInterrogateCbContext.error(jsObject);
                    }
                }
                else if(rfHeadStatus == SoftwareUpdateAdapter.FIRMWARE_UPDATE_NATIVE_ERROR)
                {
                    ServiceController.stopTCService();
                    VV_LOGGER.logDebug(TAG, "Inside RFHeadSelfTestThread and FIRMWARE_UPDATE_NATIVE_ERROR occured");
                    JSONObject jsObject = createJSONObject(
                            SoftwareUpdateAdapter.FirmwareUpdateProgressStates.FIRMWARE_UPDATE_ERROR_MSG.toString(), 
                            SoftwareUpdateAdapter.FIRMWARE_UPDATE_NATIVE_ERROR);                
                    if(jsObject == null)
                    {
                        VV_LOGGER.logError(TAG, "FirmwareUpdateProgressCb failed due"
                                + " to invalid jsObject",
                                "2316");
                    }
                    else
                    {
                        m_preInterrogateCbContext.error(jsObject);
                    }
                }
                else if(rfHeadStatus == SoftwareUpdateAdapter.FIRMWARE_UP_TO_DATE)
                {
                    VV_LOGGER.logDebug(TAG, "Inside RFHeadSelfTestThread and firmware is up to date");
                    // FIRMWARE_UP_TO_DATE is sent as a keep-alive OK, then the battery check runs.
                    // With this status, a good battery leads to the network check.
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, SoftwareUpdateAdapter.FIRMWARE_UP_TO_DATE);
                    pluginResult.setKeepCallback(true);
                    m_preInterrogateCbContext.sendPluginResult(pluginResult);
                    // Continue according to the battery state
                    VV_LOGGER.logInfo(TAG, "Firmware is up to date. Check battery status ");
                    pgap_checkBatteryStatus(rfHeadStatus);                    
                }
            }
        }
    }
    
    /**
     * Reads the last transmission date from the self test in the background. A value is sent as an
     * OK result with keepCallback. A null, including a missing self test, is reported as an error
     * carrying the catastrophic code.
     */
    private class LastTransmissionDateThread extends AsyncTask<Void, Void, String>
    {
                
        @Override
        protected String doInBackground(Void... params) 
        {
            VV_LOGGER.logDebug(TAG, "LastTransmissionDateThread started");
            String lastTransmissionDate = null;
            if (null == m_selfTest)
            {
                VV_LOGGER.logDebug(TAG, "LastTransmissionDateThread failed to "
                        + "execute due to invalid m_selfTest");
                return null;
            }
            else
            {
                lastTransmissionDate = m_selfTest.getLastTransmissionDate();
            }
            return lastTransmissionDate;
            
        }
        
        @Override
        protected void onPostExecute(String lastTransmissionDate)
        {
            super.onPostExecute(lastTransmissionDate);               
            VV_LOGGER.logDebug(TAG, "LastTransmissionDate is :" +lastTransmissionDate);                   
            if(lastTransmissionDate != null) {

                JSONObject jsObject = null;
                try {
                    jsObject = new JSONObject();
                    jsObject.put("status", LAST_TRANSMISSION_DATE_STATUS);
                    jsObject.put("value", lastTransmissionDate);                    
                } catch (JSONException jsonException) {
                    VV_LOGGER.logError(TAG, "import createJSONObject failed due to JSONException",
                            "2316");
                }
                // If the JSON put fails, jsObject may be partly filled, and it is still sent as an
                // OK result.
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsObject);
                pluginResult.setKeepCallback(true);
                m_lastTransmissionCbContext.sendPluginResult(pluginResult);
            }
            else
            {
                JSONObject jsObject = createJSONObject(
                        LAST_TRANSMISSION_DATE_STATUS, 
                        SelfTest.CATASTROPHIC_ERROR);
                if(jsObject == null)
                {
                    VV_LOGGER.logDebug(TAG, "LastTransmissionDateThread failed due to invalid jsObject");
                }
                else
                {
                    m_lastTransmissionCbContext.error(jsObject);
                }
            }
        }
    }
    
    /**
     * Runs the RF head firmware update in the background, with this plugin as the progress
     * listener, so onFirmwareUpdateProgressCb receives start, progress and completion while it
     * runs. onPostExecute handles only the three error statuses; success is reported by the
     * progress callback.
     */
    private class UpdateFirmwareThread extends AsyncTask<Void, Void, Integer>
    {
              
        @Override
        protected Integer doInBackground(Void... params) 
        {
            VV_LOGGER.logInfo(TAG, "Firmware Check Started");
            VV_LOGGER.logDebug(TAG, "UpdateFirmwareThread started");
            if (null == m_selfTest)
            {
                VV_LOGGER.logDebug(TAG, "UpdateFirmwareThread failed to "
                        + "execute due to invalid m_selfTest");
                return null;
            }
            else
            {
                return m_swUpdateAdapter.updateRFHeadFirmware(ServicePluginAsync.this);
            }
            
        }
        
        @Override
        protected void onPostExecute(Integer status)
        {
            super.onPostExecute(status);
            
            VV_LOGGER.logDebug(TAG, "Firmware update has been completed and returned :" +status);
            
            // Each error status stops the TC service and ends the firmware update callback with
            // FIRMWARE_UPDATE_ERROR_MSG and the status code. Other return values send nothing
            // here.
            if(status == SoftwareUpdateAdapter.FILE_READ_ERROR)
            {
                VV_LOGGER.logError(TAG, "Upload error occurred while firmware updating", 
                        "8009");
                ServiceController.stopTCService();
                JSONObject jsObject = createJSONObject(
                        SoftwareUpdateAdapter.FirmwareUpdateProgressStates.FIRMWARE_UPDATE_ERROR_MSG.toString(), 
                        SoftwareUpdateAdapter.FILE_READ_ERROR);
                if(jsObject == null)
                {
                    VV_LOGGER.logError(TAG, "FirmwareUpdateProgressCb failed due"
                            + " to invalid jsObject",
                            "2316");
                }
                else
                {
                    m_firmwareUpdateCbContext.error(jsObject);
                }
            }
            else if(status == SoftwareUpdateAdapter.FIRMWARE_UPDATE_GENERAL_ERROR)
            {
                VV_LOGGER.logDebug(TAG, "Upload error occurred while firmware updating");
                ServiceController.stopTCService();
                JSONObject jsObject = createJSONObject(
                        SoftwareUpdateAdapter.FirmwareUpdateProgressStates.FIRMWARE_UPDATE_ERROR_MSG.toString(), 
                        SoftwareUpdateAdapter.FIRMWARE_UPDATE_GENERAL_ERROR);
                if(jsObject == null)
                {
                    VV_LOGGER.logError(TAG, "FirmwareUpdateProgressCb failed due"
                            + " to invalid jsObject",
                            "2316");
                }
                else
                {
                    m_firmwareUpdateCbContext.error(jsObject);
                }
            }
            else if(status == SoftwareUpdateAdapter.FIRMWARE_UPDATE_NATIVE_ERROR)
            {
                ServiceController.stopTCService();
                VV_LOGGER.logDebug(TAG, "Upload error occurred while firmware updating");
                JSONObject jsObject = createJSONObject(
                        SoftwareUpdateAdapter.FirmwareUpdateProgressStates.FIRMWARE_UPDATE_ERROR_MSG.toString(), 
                        SoftwareUpdateAdapter.FIRMWARE_UPDATE_NATIVE_ERROR);
                if(jsObject == null)
                {
                    VV_LOGGER.logError(TAG, "FirmwareUpdateProgressCb failed due"
                            + " to invalid jsObject",
                            "2316");
                }
                else
                {
                    m_firmwareUpdateCbContext.error(jsObject);
                }
            }
        }
    }
    
    /**
     * Posts showUpdateDialog(false) to the main looper, since dialogs must be built on the UI
     * thread and the firmware progress callback may arrive on a worker thread. It is called with
     * run() directly, so only the post happens on the caller's thread.
     */
    private class ApplicationUpdateDialogThread implements Runnable
    {
        Handler mAppHandler = new Handler(Looper.getMainLooper());        
        
        @Override
        public void run()
        {
            mAppHandler.post(new Runnable() 
            {
                @Override
                public void run() {
                    showUpdateDialog(false);
                }
            });
        }
    }
    
    /**
     * Asks the self test which network is usable. On WiFi or cellular it starts auto ID unless a
     * cancel is pending. On a weak signal or no network it stops the TC service and ends
     * pre-interrogation with an error.
     */
    private class CheckWifiOrNetworkThread extends AsyncTask<Void, Void, Integer>
    {     
        @Override
        protected Integer doInBackground(Void... params) 
        {
            VV_LOGGER.logDebug(TAG, "CheckWifiOrNetworkThread started");
            // The default, WIFI_NO_NETWORKS_AVAILABLE, is also returned when the self test is
            // missing, so that case lands in the no-network branch.
            int networkAvailable = NWConstants.WIFI_NO_NETWORKS_AVAILABLE;
            if (null == m_selfTest)
            {
                VV_LOGGER.logDebug(TAG, "CheckWifiOrNetworkThread failed to "
                        + "execute due to invalid m_selfTest");
                return networkAvailable;
            }
            else
            {
                networkAvailable = m_selfTest.getNetworkStatus();
            }
            return networkAvailable;
                       
        }
        
        @Override
        protected void onPostExecute(Integer networkStatus)
        {
            super.onPostExecute(networkStatus);
            
            switch(networkStatus)
            {
                // Cellular falls through into the WiFi case on purpose, so both share the success
                // path. The WiFi-only log line is guarded by a second check inside.
                case NWConstants.CELLULAR_SERVICE_AVAILABLE:
                    {
                        VV_LOGGER.logInfo(TAG, "Network available is: Cellular");
                    }
                case NWConstants.WIFI_SERVICE_AVAILABLE:
                    {
                        if(networkStatus == NWConstants.WIFI_SERVICE_AVAILABLE)
                        {
                            VV_LOGGER.logInfo(TAG, "Network available is: WiFi");
                        }
                        VV_LOGGER.logDebug(TAG, "Wifi or Cellular Network is available");
                        PluginResult pluginResult = new PluginResult
                            (PluginResult.Status.OK, "CELLULAR_OR_WIFI_AVAILABLE");
                        pluginResult.setKeepCallback(true);
                        m_preInterrogateCbContext.sendPluginResult(pluginResult);
                        //start AutoId only if its cancellation was not requested
                        VV_LOGGER.logInfo(TAG, "Starting AUTOID");
                        // Setting the running flag before sending startAutoId lets a cancel
                        // arriving during auto ID be forwarded to the service.
                        if(!m_isAutoIdCancelRequested)
                        {
                            m_isAutoIdRunning = true;
                            //start auto id thread;
                            pgap_sendMessage("startAutoId");
                        }
                        else
                        {
                            // A pending cancel is consumed here: the flag is cleared, the TC
                            // service is stopped, and the cancel callback gets AUTO_ID_CANCELLED
                            // with keepCallback instead of auto ID starting.
                            m_isAutoIdCancelRequested = false;
                            VV_LOGGER.logInfo(TAG, "Auto ID Cancel Succeeded");
                            ServiceController.stopTCService();
                            PluginResult pluginResult1 = new PluginResult(PluginResult.Status.OK,
                                    "AUTO_ID_CANCELLED");
                            pluginResult1.setKeepCallback(true);
                            m_cancelAutoIdCbContext.sendPluginResult(pluginResult1);
                        }
                        break;
                    }
                    case NWConstants.WIFI_SIGNAL_IS_WEAK:
                        {
                            VV_LOGGER.logDebug(TAG,"Wifi signal is weak");
                            ServiceController.stopTCService();
                            JSONObject jsObject = createJSONObject("WIFI_SIGNAL_WEAK", NWConstants.WIFI_SIGNAL_IS_WEAK);
                            if(jsObject == null)
                            {
                                VV_LOGGER.logDebug(TAG, "jsObject is null");
                            }
                            else
                            {
                                m_preInterrogateCbContext.error(jsObject);
                            }
                            break;
                        }
                // Every other status, including no network, is reported as
                // CELLULAR_OR_WIFI_NOT_AVAILABLE with the no-networks code, after the TC service
                // is stopped.
                default:
                {
                    VV_LOGGER.logDebug(TAG,"Wifi or Network is not available");
                    ServiceController.stopTCService();
                    JSONObject jsObject = createJSONObject("CELLULAR_OR_WIFI_NOT_AVAILABLE", NWConstants.WIFI_NO_NETWORKS_AVAILABLE);
                    if(jsObject == null)
                    {
                        VV_LOGGER.logDebug(TAG, "jsObject is null");
                    }
                    else
                    {
                        m_preInterrogateCbContext.error(jsObject);
                    }
                }
            }
        }
    }
    /**
     * Starts a battery check that carries the firmware status, which decides the next step. It is
     * called from the firmware check task and after a foreground firmware update completes.
     */
    private void pgap_checkBatteryStatus(Integer rfHeadStatus)
    {        
        CheckBatteryStateThread checkBatteryThread = new CheckBatteryStateThread(rfHeadStatus);
        if(checkBatteryThread == null)
        {
            VV_LOGGER.logError(TAG, "PhoneGap: checkBatteryStatus  failed due "
                    + "to null CheckBatteryStateThread",
                    "2316");
        }
        else
        {
           checkBatteryThread.execute();
        }
    }
    private void pgap_getLastTransmissionDate()
    {
        try
        {
            LastTransmissionDateThread transmissionDateThread = new LastTransmissionDateThread();
            if(transmissionDateThread == null)
            {
                VV_LOGGER.logError(TAG, "PhoneGap: getLastTransmissionDate "
                        + " failed due to null LastTransmissionDateThread",
                        "2316");
                return;
            }

            // Runs on the thread pool rather than the default serial executor, so this lookup does
            // not wait behind a firmware update or another serial task. A new task object is made
            // on each call, because an AsyncTask can run only once.
            transmissionDateThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        }
        catch(IllegalStateException ise)
        {
            VV_LOGGER.logError(TAG, "Failed to create LastTransmissionDateThread object", "2316");
        }
    }
    
    /**
     * Starts the firmware update task. Its progress goes to onFirmwareUpdateProgressCb and its
     * errors to the firmware update callback.
     */
    private void pgap_updateRFHeadFirmWare()
    {
        UpdateFirmwareThread updateFWThread = new UpdateFirmwareThread( );
        if(updateFWThread == null)
        {
            VV_LOGGER.logError(TAG, "PhoneGap: updateRFHeadFirmWare  failed due "
                    + "to null UpdateFirmwareThread",
                    "2316");
        }
        else
        {
           updateFWThread.execute();
        }
    }
    
    /**
     * Starts the network check, the last step before auto ID. Only CheckBatteryStateThread calls
     * it, after a non-low battery reading and up-to-date firmware.
     */
    private void pgap_checkWifiNetworkAvailable()
    {
        CheckWifiOrNetworkThread checkWifiThread = new CheckWifiOrNetworkThread();
        if(checkWifiThread == null)
        {
            VV_LOGGER.logError(TAG, "PhoneGap: checkWifiNetworkAvailable  failed due "
                    + "to null CheckWifiOrNetworkThread",
                    "2316");
        }
        else
        {
           checkWifiThread.execute();
        }
    }
    
    private void pgap_disableSleepMode()
    {
        VV_LOGGER.logDebug(TAG, "In pgap_disableSleepMode");
        // Window flags must be changed on the UI thread, and Cordova does not call execute on it,
        // so the change is posted with runOnUiThread. FLAG_KEEP_SCREEN_ON stops the screen from
        // timing out while this activity's window is visible.
        this.cordova.getActivity().runOnUiThread(new Runnable(){
             @Override
             public void run() {
                 cordova.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
             }
          });
    }
    
    private void pgap_enableSleepMode()
    {
        VV_LOGGER.logDebug(TAG, "In pgap_enableSleepMode");
        this.cordova.getActivity().runOnUiThread(new Runnable(){
            @Override
            public void run() {
                // Clears the keep-screen-on flag on the UI thread, so the system screen timeout
                // applies again.
                cordova.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
         });
    }
    
    /**
     * Reads the credentials and certificate stored under the app's files directory after auto ID.
     * The certificate bytes become a String with the platform default charset, and anything after
     * the end tag is cut off. A null result leaves the field null, which the next upload passes
     * on.
     */
    private void fetchCredentialsAndCertificate() {
        
        VV_LOGGER.logDebug(TAG, "Reading credentials");
        String iDirectory = m_context
                .getFilesDir().getPath();
        m_credentials = ServiceController.getCarelinkCredentials(iDirectory);
        
        if (m_credentials != null) {
            VV_LOGGER.logDebug(TAG, "GetCareLinkCredentialFromRFHead Success");
        } else {
            VV_LOGGER.logDebug(TAG, "GetCareLinkCredentialFromRFHead Error");
        }

        VV_LOGGER.logDebug(TAG, "Reading certificate");
        byte[] certificate = ServiceController.getCarelinkCertificate(iDirectory);
        m_certificate = (certificate != null) ? new String(certificate) : null;           
        if (m_certificate != null) {
            try {
                VV_LOGGER.logDebug(TAG, "Certificate Data Length is : "
                                        + m_certificate.length());
                // Example: with the end tag found at index 1200, the cut is substring(0, 1225),
                // which keeps the whole tag and drops trailing data. Without the tag, the full
                // text is kept.
                int index = m_certificate.indexOf(END_CERTIFICATE_TAG);
                VV_LOGGER.logDebug(TAG, "Certificate end index is : " + index);
                if (index != -1) {
                    index = index + CERTIFICATE_END_INCREMENT;
                    m_certificate = m_certificate.substring(0, index);
                    VV_LOGGER.logDebug(TAG,
                                            "GetCareLinkCertificateFromRFHead Success");
                } else {
                    VV_LOGGER.logDebug(TAG, "Certificate end tag not found");
                }
            } catch (IndexOutOfBoundsException ie) {
                VV_LOGGER.logError(TAG, "Error : " + ie.getMessage(), "2316");
            }
        } else {
            VV_LOGGER.logDebug(TAG, "GetCareLinkCertificateFromRFHead is NULL");
        }
    }
    
    /**
     * NWProxy's upload listener. The status names a NetworkUploadStates constant and the value is
     * its number. Started and progress go out as keep-alive OK results on the upload callback.
     * Errors are split between the cancel and upload callbacks. Completion records the time and
     * ends the upload callback with success.
     */
    @Override
    public void progressUploadCb(String status, int value) {                  
        
        VV_LOGGER.logDebug(TAG, "progressUploadCb invoked");
        // Null or blank statuses are ignored before valueOf, which would otherwise throw for them.
        if(status == null || status.trim().length() == 0)
        {
            return;
        }
        
        try
        {
            NetworkUploadStates networkUploadState = NetworkUploadStates.valueOf(status);           
            
            switch (networkUploadState)
            {
                case uploadStarted:
                {               
                    VV_LOGGER.logInfo(TAG, "Network upload started");
                    JSONObject uploadStartedStatusObject = createJSONObject(status, value);
                    if(uploadStartedStatusObject == null)
                    {
                        VV_LOGGER.logDebug(TAG, "progressUploadCb failed due"
                                + " to invalid uploadStartedStatusObject");
                        break;
                    }

                    PluginResult uploadStartedPluginResult = new PluginResult(PluginResult.Status.OK, 
                            uploadStartedStatusObject);
                    uploadStartedPluginResult.setKeepCallback(true);

                    m_networkUploadCbContext.sendPluginResult(uploadStartedPluginResult);
                    break;
                }
                case uploadProgress:
                {

                    JSONObject uploadProgressStatusObject = createJSONObject(status, value);
                    if(uploadProgressStatusObject == null)
                    {
                        VV_LOGGER.logDebug(TAG, "progressUploadCb failed due"
                                + " to invalid uploadProgressStatusObject");
                        break;
                    }

                    PluginResult uploadProgresssPluginResult = 
                            new PluginResult(PluginResult.Status.OK, 
                            uploadProgressStatusObject);
                    uploadProgresssPluginResult.setKeepCallback(true);
                    m_networkUploadCbContext.sendPluginResult(uploadProgresssPluginResult);
                    
                    break;
                }
                case uploadError:
                {
                    VV_LOGGER.logDebug(TAG, "Network upload error occurred while uploading");
                    JSONObject uploadErrorStatusObject = createJSONObject(status, value);
                    if(uploadErrorStatusObject == null)
                    {
                        VV_LOGGER.logDebug(TAG, "progressUploadCb failed due"
                                + " to invalid uploadErrorStatusObject");
                        break;
                    }

                    // Cancel results go to the cancel callback, other errors to the upload callback
                   if(value == NWConstants.USER_ABORTED)
                    {
                        // USER_ABORTED answers the cancel request with OK and UPLOAD_CANNOT_CANCEL
                        // answers it with ERROR, both kept open. The upload callback gets nothing
                        // in these two cases. Any other error value ends the upload callback with
                        // error().
                        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, 
                                uploadErrorStatusObject);
                        pluginResult.setKeepCallback(true);
                        m_cancelNetworkUploadCbContext.sendPluginResult(pluginResult);
                    }
                    else if(value == NWConstants.UPLOAD_CANNOT_CANCEL)
                    {
                        PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR,
                                uploadErrorStatusObject);
                        pluginResult.setKeepCallback(true);
                        m_cancelNetworkUploadCbContext.sendPluginResult(pluginResult);
                    }
                   else
                   {
                       m_networkUploadCbContext.error(uploadErrorStatusObject);
                   }
                    break;
                }
                case uploadComplete:
                {
                    VV_LOGGER.logInfo(TAG, "Network upload success");
                    // Stores the completion time as epoch milliseconds under
                    // "last_transmission_date" in the private VIRTUAL_VEGA_PREFERENCES file.
                    // commit() writes synchronously, so the value is saved before the UI hears of
                    // the success.
                    Date nowDate = new Date();
                    Long currentDateMillis = nowDate.getTime();
                    SharedPreferences sharedPreferences = m_context.getSharedPreferences(
                            "VIRTUAL_VEGA_PREFERENCES", Context.MODE_PRIVATE);
                    if(sharedPreferences == null)
                    {
                        VV_LOGGER.logDebug(TAG, "progressUploadCb failed due to invalid preferences");
                        break;
                    }

                    SharedPreferences.Editor  editor = sharedPreferences.edit();
                    editor.putLong("last_transmission_date", 
                            currentDateMillis);

                    //Apply and commit changes
                    editor.commit();
                    
                    JSONObject jsObject = createJSONObject(status, value);
                    if(jsObject == null)
                    {
                        VV_LOGGER.logDebug(TAG, "progressUploadCb failed due to invalid jsObject");
                        break;
                    }
                    m_networkUploadCbContext.success(jsObject);
                    break;
                }
                default:
                    VV_LOGGER.logDebug(TAG, "progressUploadCb failed due to invalid state");
                    break;
            }
        }
        catch(IllegalArgumentException iae)
        {
            VV_LOGGER.logError(TAG, "progressUploadCb failed due to"
                    + " IllegalArgumentException", 
                    "2316");
        }
    }
    
    // Common code to get JSONObject from the status value and actual value	
	private JSONObject createJSONObject(String status, int value) {
                
        // Builds the {"status", "value"} pair used by almost every result in this class. It
        // returns null only if a put throws JSONException, and every caller checks for null and
        // skips sending in that case.
        VV_LOGGER.logDebug(TAG, "Inside createJSONObject method");
		JSONObject jsObject = null;
		try {
			jsObject = new JSONObject();
			jsObject.put("status", status);
			jsObject.put("value", value);
		} catch(JSONException jsonException) {
			VV_LOGGER.logError(TAG, "import createJSONObject failed due to JSONException",
			        "2316");
		}
		return jsObject;
	}
	
	private void pgap_resetOrientation(){  
	    // Lets the user rotate the screen freely again
	    cordova.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);  
	}
	
    /**
     * Progress listener for UpdateFirmwareThread. Each state becomes a JSON status on the firmware
     * update callback: started, progress and connection restored as keep-alive OK, connection lost
     * as keep-alive ERROR, and update error as a final error. Completion depends on the pause
     * flag.
     */
    @Override
    public void onFirmwareUpdateProgressCb(SoftwareUpdateAdapter.FirmwareUpdateProgressStates state, int value) {
        
        VV_LOGGER.logDebug(TAG, "onFirmwareUpdateProgressCb invoked");
        // valueOf throws IllegalArgumentException for a state name with no matching local
        // constant. Nothing in this method catches it.
        FirmwareUpdateStates firmwareUpdateState = FirmwareUpdateStates.valueOf(state.toString());
        switch(firmwareUpdateState)
        {
            case FIRMWARE_UPDATE_STARTED:
                {
                    VV_LOGGER.logDebug(TAG, "Firmware update is started");
                    JSONObject fwUpdateStartedStatus = createJSONObject(state.toString(), value);
                    if (fwUpdateStartedStatus == null) {
                        VV_LOGGER.logError(TAG, "FirmwareUpdateProgress CallBack failed " +
                                "due to fwUpdate Started Status null", 
                                "8218");
                        break;
                    }
                    PluginResult fwUpdateStartedPluginResult = 
                            new PluginResult(PluginResult.Status.OK, fwUpdateStartedStatus);
                    fwUpdateStartedPluginResult.setKeepCallback(true);
                    m_firmwareUpdateCbContext.sendPluginResult(fwUpdateStartedPluginResult);
                    break;
                }
            case FIRMWARE_UPDATE_PROGRESS:
                {
                    VV_LOGGER.logDebug(TAG, new StringBuilder().append("Firmware update is in progress:").append(value).toString());
                    JSONObject fwProgressStatus = createJSONObject(state.toString(), value);
                    if(fwProgressStatus == null){  
                        VV_LOGGER.logError(TAG, "FirmwareUpdateProgress CallBack failed " +
                                "due to fwProgress Status null", 
                                "8218");
                        break;
                    }

                    PluginResult fwUpdateProgressPluginResult = 
                            new PluginResult(PluginResult.Status.OK, fwProgressStatus);
                    fwUpdateProgressPluginResult.setKeepCallback(true);
                    m_firmwareUpdateCbContext.sendPluginResult(fwUpdateProgressPluginResult);
                    break;
                }
            case FIRMWARE_UPDATE_ERROR:
                {
                    VV_LOGGER.logDebug(TAG, "Upload error occurred while firmware updating");
                    // An update error stops the TC service before ending the firmware callback
                    // with error(). Pre-interrogation does not continue after this.
                    ServiceController.stopTCService();
                    JSONObject fwErrorStatus = createJSONObject(state.toString(), value);
                    if(fwErrorStatus == null)
                    {
                        VV_LOGGER.logError(TAG, "FirmwareUpdateProgress CallBack failed " +
                                "due to fwError Status null", 
                                "8218");
                        break;
                    }

                    m_firmwareUpdateCbContext.error(fwErrorStatus);

                    break;
                }
            case FIRMWARE_UPDATE_CONNECTION_LOST:
                {
                    VV_LOGGER.logDebug(TAG, "Firmware Update interrupted due to BT Connection Lost");
                    JSONObject fwConnLostStatus = createJSONObject(state.toString(), value);
                    if(fwConnLostStatus == null){
                        VV_LOGGER.logError(TAG, "FirmwareUpdateProgress CallBack failed " +
                                "due to fwConnLost Status null", 
                                "8218");
                        break;
                    }
                    // A lost connection is sent as ERROR with keepCallback, so the same callback
                    // can still receive CONNECTION_RESTORED, progress or completion.
                    PluginResult fwConnLostPluginResult = new PluginResult(PluginResult.Status.ERROR, fwConnLostStatus);
                    fwConnLostPluginResult.setKeepCallback(true);
                    m_firmwareUpdateCbContext.sendPluginResult(fwConnLostPluginResult);
                    break;
                }
            case FIRMWARE_UPDATE_CONNECTION_RESTORED:
                {
                    VV_LOGGER.logDebug(TAG, "The BT Connection Has been Restored during Firmware Update");
                    JSONObject fwConnRestoredStatus = createJSONObject(state.toString(), value);
                    if(fwConnRestoredStatus == null)
                    {
                        VV_LOGGER.logError(TAG, "FirmwareUpdateProgress CallBack failed " +
                                "due to fwConnRestored Status null", 
                                "8218");
                        break;
                    }

                    PluginResult fwConnRestoredPluginResult = 
                            new PluginResult(PluginResult.Status.OK, fwConnRestoredStatus);
                    fwConnRestoredPluginResult.setKeepCallback(true);
                    m_firmwareUpdateCbContext.sendPluginResult(fwConnRestoredPluginResult);
                    break;
                }
            case FIRMWARE_UPDATE_COMPLETE:
                {
                    VV_LOGGER.logDebug(TAG, "Firmware upload success");
                    // If the app is paused when the update finishes, the TC service is stopped and
                    // COMPLETE_AND_BACKGROUND is sent with keepCallback instead of resuming
                    // pre-interrogation.
                    if(true == m_isPaused)
                    {
                        /* Firmware update finished while the app is in background:
                         * stop the TC service and report the background completion.
                        */ 
                        VV_LOGGER.logDebug(TAG, "Firmware update succesfully completed in the background.");
                        ServiceController.stopTCService();
                        JSONObject fwUpdateCompleteStatus = 
                                createJSONObject("COMPLETE_AND_BACKGROUND", 0);
                        if(fwUpdateCompleteStatus == null)
                        {
                            VV_LOGGER.logDebug(TAG, "Firmware Update completed and is in Background");
                            break;
                        }
                        PluginResult fwUpdateCompletePluginResult =
                                new PluginResult(PluginResult.Status.OK, fwUpdateCompleteStatus);
                        fwUpdateCompletePluginResult.setKeepCallback(true);
                        m_firmwareUpdateCbContext.sendPluginResult(fwUpdateCompletePluginResult);
                    }
                    else
                    {
                        VV_LOGGER.logDebug(TAG, "Firmware update succesfully completed in the foreground.");
                        JSONObject jsObject = createJSONObject(state.toString(), value);
                        if(jsObject == null)
                        {
                            VV_LOGGER.logDebug(TAG, "FirmwareUpdateProgressCb failed due to invalid jsObject");
                            break;
                        }
                        m_firmwareUpdateCbContext.success(jsObject);
                        // In the foreground, success ends the firmware callback and
                        // pre-interrogation resumes at the battery check with FIRMWARE_UP_TO_DATE.
                        // With a good battery, that leads to the network check and auto ID.
                        pgap_checkBatteryStatus(SoftwareUpdateAdapter.FIRMWARE_UP_TO_DATE);
                    }
                    break;
                }
                case FIRMWARE_COPYNOTTRUSTED_APP_UPDATE_REQUIRED:
                {
                    VV_LOGGER.logDebug(TAG, "Firmware Copy Not Trusted , Application Update Required");
                    // Shows the non-cancelable app update dialog, whose single OK button stops the
                    // services.
                    ApplicationUpdateDialogThread AppupdateDialogThread = new ApplicationUpdateDialogThread();
                    AppupdateDialogThread.run();                
                    break;
                }
                default:
                    break;
        }
    }
    
    /**
     * dialogType true builds a cancelable dialog with update and exit buttons, used when the self
     * test or firmware check finds an app update. false builds a non-cancelable dialog with one OK
     * button. Every path that closes it calls pgap_stopServices, except an update button press for
     * which the store did not open.
     */
    private void showUpdateDialog(boolean dialogType)
    {
        int dialogTitleId = 0;
        int dialogMsgId = 0;
        int updateButtonId = 0;
        int exitButtonId = 0;
        int okButtonId = 0;
        
        Resources resources = m_context.getResources();
        if(resources == null)
        {
            VV_LOGGER.logError(TAG, "Show AppUpdate Dialog failed due to invalid resources",
            		"2316");
            return;
        }
        
        dialogTitleId = resources.getIdentifier(
                DialogBoxStringConstants.APP_UPDATE_DIALOG_TITLE.toString(),
                DialogBoxStringConstants.STRING_RESOURCE_MSG.toString(),
                m_context.getPackageName());
        dialogMsgId = resources.getIdentifier(DialogBoxStringConstants.APP_UPDATE_DIALOG_MSG.toString(),
                DialogBoxStringConstants.STRING_RESOURCE_MSG.toString(),
                m_context.getPackageName());
        // Only the button IDs for the chosen dialog type are resolved. The others stay 0 and are
        // never passed to getString.
        if(dialogType)
        {
            updateButtonId = resources.getIdentifier(
                    DialogBoxStringConstants.APP_UPDATE_UPDATE_BUTTON_MSG.toString(),
                    DialogBoxStringConstants.STRING_RESOURCE_MSG.toString(),
                    m_context.getPackageName());
            exitButtonId = resources.getIdentifier(
                    DialogBoxStringConstants.APP_UPDATE_EXIT_BUTTON_MSG.toString(),
                    DialogBoxStringConstants.STRING_RESOURCE_MSG.toString(),
                    m_context.getPackageName());
        }
        else
        {
            okButtonId = resources.getIdentifier(DialogBoxStringConstants.APP_UPDATE_OK_BUTTON_MSG.toString(),
                    DialogBoxStringConstants.STRING_RESOURCE_MSG.toString(),
                    m_context.getPackageName());
        }
        
        AlertDialog.Builder aDBuilder = new AlertDialog.Builder(this.cordova.getActivity());
        
        aDBuilder.setTitle
        (m_context.getString(dialogTitleId));
        aDBuilder.setIcon(android.R.drawable.ic_dialog_info);
        aDBuilder.setMessage(m_context.getString(dialogMsgId));
        
        if(dialogType)
        {
            VV_LOGGER.logInfo(TAG,"Application Self Test Completed - App Update available.");
            aDBuilder
            .setCancelable(true)
            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    //Need to stop service
                    pgap_stopServices();
                }
            })
            .setPositiveButton(m_context.getString(updateButtonId).toString(),new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog,int id)
                {
                    // The services are stopped only when the store page actually opened. Otherwise
                    // the button does nothing further.
                    boolean isStarted = m_swUpdateAdapter.navigateToPlayStore(m_context.getPackageName());
                    if(isStarted)
                    {
                        pgap_stopServices();
                    }
                }
            })
            .setNegativeButton(m_context.getString(exitButtonId).toString(),new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog,int id)
                {
                    pgap_stopServices();
                }
            });
        }
        else
        {
            aDBuilder.setCancelable(false)
                    .setPositiveButton(m_context.getString(okButtonId).toString(),
                            new DialogInterface.OnClickListener()
                    {
                                @Override
                                public void onClick(DialogInterface dialog,int id)
                                {
                                    pgap_stopServices();
                                }
                    });
        }
        
        // A local variable, not the field of the same name, so pgap_backBtnDismissDialog cannot
        // dismiss this dialog.
        AlertDialog m_alertDialog = aDBuilder.create();
        m_alertDialog.show();
    }

    /**
     * Receives the application self-test result started in onServiceConnected. On
     * PLATFORM_COMPATIBILITY_CHECK_SUCCEEDED it asks the service to start the web socket server
     * and reset device apps. On APP_UPDATES_AVAILABLE it shows the update dialog. In every case
     * the result is forwarded unchanged to the start-services callback.
     */
    @Override
    public void selfTestResultCb(PluginResult pluginResult) {
        
        VV_LOGGER.logDebug(TAG, "selfTestResultCb invoked");

        if(pluginResult.getStrMessage() == "PLATFORM_COMPATIBILITY_CHECK_SUCCEEDED")
        {
            //send message for pairing and start service plugin web socket server
            pgap_sendMessage("startWebplugin");
            pgap_sendMessage("resetDeviceApps");
        }
        else if(pluginResult.getStrMessage() == "APP_UPDATES_AVAILABLE")
        {
            showUpdateDialog(true);
        } 

        m_startServiceCallbackContext.sendPluginResult(pluginResult);
    }
    
    /**
     * Shows a non-cancelable dialog built from three message strings separated by blank lines. Its
     * only button stops the services, so the UI ends up going through the normal stop path.
     */
    private void showPermissionsRequiredDialog()
    {        
        Resources resources = m_context.getResources();
        if(resources == null)
        {
            VV_LOGGER.logError(TAG, "Show PermissionsRequired Dialog failed due to invalid resources",
            		"2316");
            return;
        }    
        
        int dialogTitleId = resources.getIdentifier(DialogBoxStringConstants.PERMISSIONS_REQUIRED_DIALOG_TITLE_STRING.toString(),
                DialogBoxStringConstants.STRING_RESOURCE_MSG.toString(),
                m_context.getPackageName());
        int dialogMsgId1 = resources.getIdentifier(DialogBoxStringConstants.PERMISSIONS_REQUIRED_DIALOG_TEXT_STRING_1.toString(),
                DialogBoxStringConstants.STRING_RESOURCE_MSG.toString(),
                m_context.getPackageName());
        int dialogMsgId2 = resources.getIdentifier(DialogBoxStringConstants.PERMISSIONS_REQUIRED_DIALOG_TEXT_STRING_2.toString(),
                DialogBoxStringConstants.STRING_RESOURCE_MSG.toString(),
                m_context.getPackageName());
        int dialogMsgId3 = resources.getIdentifier(DialogBoxStringConstants.PERMISSIONS_REQUIRED_DIALOG_TEXT_STRING_3.toString(),
                DialogBoxStringConstants.STRING_RESOURCE_MSG.toString(),
                m_context.getPackageName());
        int closeButtonId = resources.getIdentifier(DialogBoxStringConstants.PERMISSIONS_REQUIRED_DIALOG_CLOSE_STRING.toString(),
                DialogBoxStringConstants.STRING_RESOURCE_MSG.toString(),
                m_context.getPackageName());
        
        AlertDialog.Builder permissionsAlertDialogBuilder = new AlertDialog.Builder(this.cordova.getActivity());
        permissionsAlertDialogBuilder.setTitle
                (m_context.getString(dialogTitleId));
        permissionsAlertDialogBuilder.setIcon(android.R.drawable.ic_dialog_info);
        permissionsAlertDialogBuilder.setMessage(m_context.getString(dialogMsgId1)
                                                + "\n\n" + m_context.getString(dialogMsgId2)
                                                + "\n\n" + m_context.getString(dialogMsgId3));
        permissionsAlertDialogBuilder.setCancelable(false)
                .setPositiveButton(m_context.getString(closeButtonId).toString(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                    pgap_stopServices();
                            }
                });

        AlertDialog m_permissionsAlertDialog = permissionsAlertDialogBuilder.create();
        m_permissionsAlertDialog.show();
    }
    
    /**
     * Reads the developer-options setting, defaulting to 0 if it is absent. Builds where
     * VTUtility.isVTBuild() is true skip the check. When enabled and not paused, it shows a
     * non-cancelable dialog and sends a plain OK on the given callback. When paused while that
     * dialog is still showing, it kills the process.
     */
    public void checkUSBDebugger(CallbackContext callbackContext) {
        VV_LOGGER.logDebug(TAG, "**** The build Configuration set is: " + VTUtility.isVTBuild());
        // The key is Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, but it is read through
        // Settings.Secure.getInt. Only the value 1 counts as enabled.
        int USBDebugEnabled = Settings.Secure.getInt(m_context.getContentResolver(),
                Settings.Global.DEVELOPMENT_SETTINGS_ENABLED , 0);
        if (VTUtility.isVTBuild()) {
            VV_LOGGER.logDebug(TAG, "**** Its a VTBuild: ");
        }
        else if(USBDebugEnabled == 1 && m_isPaused == false) {
            Resources resources = m_context.getResources();
            if(resources == null)
            {
                VV_LOGGER.logError(TAG, "Show Developer Option Disable Dialog failed due to invalid resources",
                		"2316");
                return;
            }
            
            int dialogTitleId = resources.getIdentifier(DialogBoxStringConstants.DEVELOPER_OPTIONS_DIALOG_TITLE_STRING.toString(),
                    DialogBoxStringConstants.STRING_RESOURCE_MSG.toString(),
                    m_context.getPackageName());
            int dialogMsgId = resources.getIdentifier(DialogBoxStringConstants.DEVELOPER_OPTIONS_DIALOG_TEXT_STRING.toString(),
                    DialogBoxStringConstants.STRING_RESOURCE_MSG.toString(),
                    m_context.getPackageName());
            int settingsButtonId = resources.getIdentifier(DialogBoxStringConstants.DEVELOPER_OPTIONS_DIALOG_BUTTON_SETTINGS_STRING.toString(),
                    DialogBoxStringConstants.STRING_RESOURCE_MSG.toString(),
                    m_context.getPackageName());
            int cancelButtonId = resources.getIdentifier(DialogBoxStringConstants.DEVELOPER_OPTIONS_DIALOG_BUTTON_CANCEL_STRING.toString(),
                    DialogBoxStringConstants.STRING_RESOURCE_MSG.toString(),
                    m_context.getPackageName());
            
            devOptionAlertDialogBuilder = new AlertDialog.Builder(this.cordova.getActivity());
            devOptionAlertDialogBuilder.setTitle
                    (m_context.getString(dialogTitleId));
            devOptionAlertDialogBuilder.setIcon(android.R.drawable.ic_dialog_info);
            devOptionAlertDialogBuilder.setMessage(m_context.getString(dialogMsgId));
            devOptionAlertDialogBuilder.setCancelable(false)
                    .setPositiveButton(m_context.getString(settingsButtonId).toString(),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    VV_LOGGER.logError(TAG, "Closing the app and starting Developer Settings page.");
                                    // If the settings page opens, the services are stopped through
                                    // the normal path. If it does not, the process is killed at
                                    // once.
                                    boolean isStarted = m_swUpdateAdapter.navigateToSettingsPage();
                                    if(isStarted)
                                    {
                                        pgap_stopServices();
                                    }
                                    else
                                    {
                                        android.os.Process.killProcess(android.os.Process.myPid());
                                    }
                                    
                                }
                            })
                    .setNegativeButton(m_context.getString(cancelButtonId).toString(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                           VV_LOGGER.logError(TAG, "Closing the app: Developer mode was enabled while trying to access the app.");
                           // Choosing cancel ends the app immediately, without stopping the
                           // service first.
                           android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    });

            

            m_devOptionAlertDialog = devOptionAlertDialogBuilder.create();
            VV_LOGGER.logDebug(TAG, "In Foreground, showing the alert.");
            m_devOptionAlertDialog.show();
            
            // The OK here carries no keepCallback, and it is sent right after the dialog is shown,
            // before the user has chosen a button.
            PluginResult pluginResultUSBDebug = new PluginResult(PluginResult.Status.OK);
            callbackContext.sendPluginResult(pluginResultUSBDebug);
        }
        else
        {
            // Developer options dialog still showing while paused: close the app
            if(m_devOptionAlertDialog != null && true ==  m_isPaused && m_devOptionAlertDialog.isShowing()) {
                // Reached when the pause flag is set while the developer-options dialog is still
                // on screen, so leaving the app without answering ends it.
                VV_LOGGER.logError(TAG, "Developer option is still enabled in background, closing the app.");
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
    }
    
    /**
     * This private function is helper function to return EnrollLink support value from the config file.
     * 
     * @return the flag value read from the config file.
     */
    private String getEnrollLinkSupported() 
    {
        // Reads the "flag" attribute of the EnrollLinkSupported entry through NWUtility. The
        // result is returned to the UI as a plain string.
        String enrollLinkSupported = NWUtility.getValueFromConfigXML (m_context,
                ENROLLLINK_SUPPORTED, ENROLLLINK_SUPPORTED_FLAG);
        VV_LOGGER.logDebug(TAG, "Read data for EnrollLinkSupported from config file" + enrollLinkSupported);
        return enrollLinkSupported;
    }
    
    /**
     * Reads the "number" attribute of the MDTAndroidAppModel entry from the same config source.
     */
    private String getAppModelNumber() 
    {
        String appModelNumberSupported = NWUtility.getValueFromConfigXML (m_context,
        		MDT_ANDROID_APP_MODEL, MDT_ANDROID_APP_MODEL_NUMBER);
        VV_LOGGER.logDebug(TAG, "Read data for MDTAndroidAppModel from config file" + appModelNumberSupported);
        return appModelNumberSupported;
    }
    
    /**
     * Returns the model number as a single OK result without keepCallback, which completes this
     * callback.
     */
    private void pgap_getAppModelNumber(CallbackContext cbContext)
    {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, getAppModelNumber());
        cbContext.sendPluginResult(pluginResult);
    }    
    
    // Get config.xml value to check VT supports Enroll Link
    private void pgap_getEnrollLinkSupported(CallbackContext cbContext)
    {
        // Returns the config flag as a string in a single OK result, which completes this
        // callback.
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, getEnrollLinkSupported());
        cbContext.sendPluginResult(pluginResult);
    }
        
    /**
     * Static, taking a Context, so other classes can read the push notification flag without a
     * plugin instance. getPushNotificationSupportedFlag is the public way in.
     */
    private static String getPushNotificationsSupported(Context context) {
        String pushNotificationsSupported = NWUtility.getValueFromConfigXML (context,
                PUSH_NOTIFICATIONS_SUPPORTED, PUSH_NOTIFICATIONS_SUPPORTED_FLAG);
        VV_LOGGER.logDebug(TAG, "PushNotificationsSupported is : " + pushNotificationsSupported);
        return pushNotificationsSupported;
    }
    
    //to access the private method
    public static String getPushNotificationSupportedFlag(Context context)
    {
        return getPushNotificationsSupported(context);
    }
    
    /**
     * Reads the regionCode attribute of the RegionCode entry.
     * getPushNotificationRegionSupportedFlag exposes it publicly.
     */
    private static String getPushNotificationsRegionSupported(Context context) 
    {
        String pushNotificationsRegionSupported = NWUtility.getValueFromConfigXML (context,
                PUSH_NOTIFICATIONS_REGION_SUPPORTED, PUSH_NOTIFICATIONS_REGION_SUPPORTED_FLAG);
        VV_LOGGER.logDebug(TAG, "Service plugin.java pushNotificationsRegionSupported is : " 
                + pushNotificationsRegionSupported);
        return pushNotificationsRegionSupported;
    }
    
  //to access the private method
    public static String getPushNotificationRegionSupportedFlag(Context context)
    {
        return getPushNotificationsRegionSupported(context);
    }
    
    /* 
     *  This function fetches the UDI number from config.xml
    */
    private static String getUDINumberData(Context context)
    {
        // Reads the udiNumber attribute of the AndroidUDI entry. getUDINumber exposes it publicly.
        String UDINumberData = NWUtility.getValueFromConfigXML (context,
                UDI_NUMBER, UDI_NUMBER_VALUE);
        VV_LOGGER.logDebug(TAG, "Service plugin.java UDI number is : " + UDINumberData);
        return UDINumberData;
    }
    
    /* To access the private method
    */
    public static String getUDINumber(Context context)
    {
        return getUDINumberData(context);
    }
    
}
