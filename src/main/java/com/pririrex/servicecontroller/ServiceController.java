/*
 * Runs a bound Android service that hands text requests from a client to native routines and
 * reports string statuses back. A client binds and may pass its reply Messenger as an extra. Each
 * request arrives as a Message whose bundle names the operation under MSG_REQUEST, and
 * IncomingHandler starts an AsyncTask for most of them so the native call runs off the handler's
 * thread. Replies come either from a task's onPostExecute or from the public svc_ callbacks the
 * native side calls. Both paths go through svc_sendMessage to the one stored reply Messenger.
 * Device fields saved after a successful auto ID are later passed to startDeviceApp, so auto ID
 * has to complete before a device app start can use them.
 */
package com.pririrex.servicecontroller;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.pririrex.BTPlugin.BTHelper;
import com.pririrex.bluetoothadapter.BTAdapterException;
import com.pririrex.filememory.MemoryFileOperation;
import com.pririrex.vvlogger.VVLogger;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class ServiceController extends Service {

	private Context m_context = null;
	/**
	 * Its binder is what onBind returns, so every client request is delivered to IncomingHandler
	 * on the looper of the thread that constructed the service.
	 */
	private final Messenger m_inMessenger = new Messenger(new IncomingHandler());
	/**
	 * This is a single shared reply target: each bind extra or request replyTo replaces it, so
	 * statuses go only to the client that set it most recently.
	 */
	private Messenger m_outMessenger = null;
	public static final String MESSENGER_KEY = "messengerKey";

	/**
	 * This is the bundle key of the request string. The handler compares the value
	 * case-insensitively with the request names below, and replies echo the same name as their
	 * action.
	 */
	public static final String MSG_REQUEST = "messageRequest";
	private static final String ACTION_KEY = "action";

	public static final String START_AUTO_ID = "startAutoId";
	public static final String CANCEL_AUTO_ID = "cancelAutoId";
	public static final String START_DEVICE_APP = "startDeviceApp";
	public static final String START_TC_SERVICE = "startTCService";
	public static final String START_WEB_SOCKET_SERVER = "startWebplugin";
	public static final String STOP_SERVICES = "stopServices";
	public static final String RESET_DEVICE_APPS = "resetDeviceApps";
	public static final String CANCEL_NW_UPDATE = "cancelNWUploadWait";

	/**
	 * These are status values sent under STATUS_MESSAGE_KEY, together with the request name under
	 * the "action" key.
	 */
	public static final String AUTOID_STARTED = "AUTO_ID_STARTED";
	public static final String AUTOID_COMPLETED = "AUTO_ID_COMPLETED";
	public static final String AUTOID_CANNOT_CANCEL = "AUTO_ID_CANNOT_BE_CANCELLED";
	public static final String AUTOID_CANCEL_SUCCESS = "AUTO_ID_CANCELLED";
	public static final String AUTOID_CANCEL_FAILED = "AUTO_ID_CANCEL_FAILED";
	public static final String DEVICE_APP_STARTED = "DEVICE_APP_STARTED";
	public static final String DEVICE_APP_COMPLETED = "DEVICE_APP_COMPLETED";
	public static final String SERVICE_STARTED = "SERVICE_STARTED";
	public static final String TC_SERVICE_COMPLETED = "TC_SERVICE_COMPLETED";
	public static final String TC_SERVICE_STARTED = "TC_SERVICE_STARTED";
	public static final String WEB_SOCKET_SERVER_COMPLETED = "WEB_SOCKET_SERVER_COMPLETED";
	public static final String WEB_SOCKET_SERVER_STARTED = "WEB_SOCKET_SERVER_STARTED";
	public static final String STOP_SERVICE_COMPLETED = "STOP_SERVICE_COMPLETED";
	public static final String NW_UPLOAD_WAIT_CANCELLED = "NETWORK_UPLOAD_WAIT_CANCELLED";

	public static final String AUTO_ID_FAILED = "AUTO_ID_FAILED";
	public static final String ERROR_AUTOID_FAILED = "ERROR_AUTO_ID_FAIL";
	public static final String ERROR_DEVICE_APP_FAILED = "ERROR_DEVICE_APP_FAILED";
	public static final String ERROR_TC_SERVICE_FAILED = "ERROR_TC_SERVICE_FAILED";
	public static final String ERROR_WEB_SOCKET_SERVICE_FAILED = "ERROR_WEB_SOCKET_SERVICE_FAILED";
	public static final String ERROR_SERVICE_FAILED = "SERVICE_FAILED";
	public static final String AUTO_ID_ERROR_FAIL = "AUTO_ID_ERROR_FAIL";
	public static final String AUTO_ID_ERROR_COMMUNICATION_FAILED = "AUTO_ID_ERROR_COMMUNICATION_FAILED";
	public static final String AUTO_ID_ERROR_INVALID_OPERATION = "AUTO_ID_ERROR_INVALID_OPERATION";

	/**
	 * These are error texts the native auto ID callback may return. svc_startAutoIDCB trims the
	 * received string, matches it against this list ignoring case, and forwards a match to the
	 * client unchanged.
	 */
	public static final List<String> ERROR_AUTO_ID_TEXT = Arrays.asList(
			"ERROR_AUTOID_MEMORY_ALLOCATION_FAILED",
			"ERROR_AUTOID_INIT_TELEMETRY_CONNECTION_FAILED",
			"ERROR_AUTO_ID_UNSUPPORTED_DEVICE_FOUND",
			"ERROR_AUTO_ID_MULTIPLE_DEVICES_FOUND",
			"ERROR_AUTO_ID_NO_DEVICE_FOUND",
			"ERROR_RF_HEAD_BATTERIES_LOW",
			"ERROR_AUTOID_BLUETOOTHLOST",
			"ERROR_AUTOID_RUN_FAILED",
			"ERROR_AUTOID_FAILED_DEVPATH");

	// Auto ID device string Tags and separator
	private static final String AUTOID_TAG = "AutoID:";
	/**
	 * Splits the auto ID result into fields. For example, "AutoID:a:b:c:2490G-x" splits into five
	 * parts, giving model "0xa", submodel "0xb", device "0xc" and type "2490G".
	 */
	private static final String SEPARATOR = ":";
	/**
	 * Prefixed to the model, submodel and device fields before they are passed to the native
	 * device app start.
	 */
	private static final String APPENDER = "0x";

	private static final int MAJOR_VERSION_INDEX = 1;
	private static final int MINOR_VERSION_INDEX = 2;
	private static final int BUILD_VERSION_INDEX = 2;
	private static final int MODEL_ID_INDEX = 4;
	private static final int SUBMODEL_ID_INDEX = 3;
	private static final int DEVICE_ID_INDEX = 2;
	private static final int DEVICE_TYPE_INDEX = 1;
	private static final int CONSTANT_FOUR = 4;
	/**
	 * A device type string must contain one of these two texts, and is then cut down to exactly
	 * that text. Any other type makes storeDeviceDetails report failure.
	 */
	private static final String DEVICE_2490G = "2490G";
	private static final String DEVICE_2490H = "2490H";
	/**
	 * These four fields stay null until storeDeviceDetails parses an auto ID result.
	 * StartDeviceAppThread reads them as they stand at that time.
	 */
	private String m_modelId = null;
	private String m_subModelId = null;
	private String m_deviceId = null;
	private String m_deviceType = null;
    /**
     * Filled by storeDeviceDetails from the native serial number bytes and read through
     * getRFHeadSerialNumber().
     */
    public static String m_RFHeadSerialNumber = null;
    /**
     * Passed unchanged to the native device app start. The log there describes it as the
     * difference between UTC and local time in seconds.
     */
    public static long m_networkTimeDifference = 0L;

	/**
	 * Sent as the status under the WS_CLIENT_STATUS action when the native side reports that a web
	 * socket client closed.
	 */
	public static final String LWS_CALLBACK_CLOSED = "4";

	public static final String WEB_SOCKET_CLIENT_CLOSED = "WEB_SOCKET_CLIENT_CLOSED";

	public static final String WS_CLIENT_STATUS = "webSocketClientStatus";

	public static final String STATUS_MESSAGE_KEY = "statusMessage";

	private static final String TAG = "SERVICE_CONTROLLER";

	private static final VVLogger VV_LOGGER = new VVLogger();

	/**
	 * Returns whether auto ID could be started. The actual device details arrive later through
	 * svc_startAutoIDCB.
	 */
	public native boolean startAutoId(String filesDirPath);

	/**
	 * Receives the device fields stored from auto ID plus the manifest text built in
	 * StartDeviceAppThread. Completion is reported later through svc_startDevAppCB.
	 */
	public native boolean startDeviceApp(String deviceType, String modelId,
			String subModelId, String deviceId, String manifestData,
			String filesDirPath,long networkTimeDifference);

	public static native void stopTCService();

	public native void stopAllServices();

	public native void startTCService();

	public native boolean startWebSocketService(String filesDirPath);

	public native boolean cancelAutoId();

	public native void resetDeviceApps(String libsPath);

	public native void cancelNetworkUploadWait(boolean activateDevice,
			short attemptCount, String applicationPath);

	/**
	 * Runs the native auto ID start in the background. onPostExecute then reports only whether it
	 * started; the outcome follows through the callback.
	 */
	private class StartAutoIdThread extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... arg0) {
			boolean status = true;

			String filesDirPath = m_context.getFilesDir().getPath();
			if (filesDirPath == null) {
				VV_LOGGER.logDebug(TAG, "Invalid files directory path");
				status = false;
			} else {
				status = startAutoId(filesDirPath);

			}
			return status;
		}

		@Override
		protected void onPostExecute(Boolean status) {
			super.onPostExecute(status);

			if (status) {
				svc_sendMessage(START_AUTO_ID, AUTOID_STARTED);

			} else {
				svc_sendMessage(START_AUTO_ID, ERROR_AUTOID_FAILED);

			}
		}
	}

	/**
	 * Only a failed cancel request is reported here. A successful cancel arrives from native code
	 * as AUTOID_CANCEL_SUCCESS in svc_startAutoIDCB.
	 */
	private class CancelAutoIdThread extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... arg0) {
			boolean autoIdCancel = true;

			autoIdCancel = cancelAutoId();

			return autoIdCancel;
		}

		@Override
		protected void onPostExecute(Boolean autoIdStatus) {
			super.onPostExecute(autoIdStatus);
			VV_LOGGER.logDebug(TAG, "CancelAutoIdThread postExecute result isCancelled:"
					+ autoIdStatus);
			if (!autoIdStatus) {
				svc_sendMessage(CANCEL_AUTO_ID, AUTOID_CANCEL_FAILED);
			}

		}
	}

	private class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();

			// A request string that matches none of the names below is dropped without any reply.
			String messageRequest = bundle.getString(MSG_REQUEST);
			// A client that bound again sends its new reply Messenger with each request, as onBind
			// is not called again for an equal intent.
			if (msg.replyTo != null) {
				m_outMessenger = msg.replyTo;
			}

			if (messageRequest.equalsIgnoreCase(START_AUTO_ID)) {
				VV_LOGGER.logDebug(TAG, "Auto ID execution started");
				StartAutoIdThread autoIdThread = new StartAutoIdThread();
				autoIdThread.execute();

			} else if (messageRequest.equalsIgnoreCase(START_DEVICE_APP)) {
				VV_LOGGER.logDebug(TAG, "Device app execution started");
				StartDeviceAppThread deviceAppThread = new StartDeviceAppThread();
				deviceAppThread.execute();

			} else if (messageRequest.equalsIgnoreCase(START_TC_SERVICE)) {
				VV_LOGGER.logDebug(TAG, "TC service execution started");

				StartTcServiceThread tcServiceThread = new StartTcServiceThread();
				tcServiceThread.execute();

			} else if (messageRequest
					.equalsIgnoreCase(START_WEB_SOCKET_SERVER)) {
				VV_LOGGER.logDebug(TAG, "Start WebSocketServer ");
				StartWebSocketServerThread webSocketServerThread = new StartWebSocketServerThread();
				webSocketServerThread.execute();

			} else if (messageRequest.equalsIgnoreCase(STOP_SERVICES)) {
				VV_LOGGER.logDebug(TAG, "Stop all services");
				StopAllServicesThread stopServicesThread = new StopAllServicesThread();
				stopServicesThread.execute();

			} else if (messageRequest.equalsIgnoreCase(RESET_DEVICE_APPS)) {
				VV_LOGGER.logDebug(TAG, "Reset Device Apps");
				// Build the native library path of the application
				String applicationDataPath = m_context.getApplicationInfo().dataDir;
				// Appends "/lib" to the data directory. For example, "/data/data/app" becomes
				// "/data/data/app/lib".
				String applicationPath = applicationDataPath + "/lib";
				// Unlike the other requests, this one runs synchronously on the handler's thread
				// and sends no status back.
				resetDeviceApps(applicationPath);
			}else if (messageRequest.equalsIgnoreCase(CANCEL_NW_UPDATE)) {
				VV_LOGGER.logDebug(TAG, "Cancel Nw update");
				CancelNetworkUploadWait cancelNetworkUploadWaitobj = new CancelNetworkUploadWait();
				cancelNetworkUploadWaitobj.execute();

			} else if (messageRequest.equalsIgnoreCase(CANCEL_AUTO_ID)) {
				VV_LOGGER.logDebug(TAG, "cancelling auto id ");
				CancelAutoIdThread cancelAutoIdThread = new CancelAutoIdThread();
				cancelAutoIdThread.execute();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Requests can only arrive after binding, and onCreate runs before onBind, so every task
		// that reads m_context sees it set.
		m_context = this;

		MemoryFileOperation m_memoryFile = new MemoryFileOperation();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Removes any foreground notification. START_NOT_STICKY tells the system not to recreate
		// the service after killing it when it was started through startService.
		stopForeground(true);
		return Service.START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		Bundle bundle = intent.getExtras();

		if (bundle != null) {
			// Stores the client's reply Messenger from the bind intent, if one was passed. Later
			// requests may replace it through replyTo.
			m_outMessenger = (Messenger) bundle.get(MESSENGER_KEY);
		}

		return m_inMessenger.getBinder();
	}

	/**
	 * Builds a manifest string from the OS release, the phone model, the app versionName and
	 * versionCode, and the firmware version read through BTHelper. It then starts the native
	 * device app with the fields stored from auto ID.
	 */
	private class StartDeviceAppThread extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... arg0) {
			Integer customerVersion = Integer.valueOf(-1);
			Integer patchVersion = Integer.valueOf(-1);
			PackageInfo manager = null;
			try {
				manager = getPackageManager().getPackageInfo(
						getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException ex) {
				VV_LOGGER.logWarn(TAG, "Error : " + ex.getMessage(), "2316");

			}

			String appVersion = manager.versionName;
			customerVersion = manager.versionCode;

			BTHelper btHelper = null;
			String osVersion = Build.VERSION.RELEASE;

			Boolean status = Boolean.valueOf(true);

			Integer firmwareMajorVersion = Integer.valueOf(-1);
			Integer firmwareMinorVersion = Integer.valueOf(-1);
			int minorVer = -1;
			int buildVer = -1;
			String modelString = null;
			if (m_context == null || m_context.getAssets() == null) {
				VV_LOGGER.logDebug(TAG, "Incorrect context or assets");
				return false;
			} else {
				try {

					btHelper = BTHelper.getInstance(m_context, null);
					firmwareMajorVersion = Integer.valueOf(btHelper
							.getRfheadFirmwareVersionMajor());

					firmwareMinorVersion = Integer.valueOf(btHelper
							.getRfheadFirmwareVersionMinor());

					// The minor firmware byte holds the minor version in its high nibble and the
					// build in its low nibble. For example, 0x35 gives minor 3 and build 5, so the
					// manifest shows "major.3.5".
					minorVer = (firmwareMinorVersion & 0xF0) >> 4;
					buildVer = firmwareMinorVersion & 0xF;

				} catch (BTAdapterException ex) {
					VV_LOGGER.logError(TAG,
							"Exception occurred while retrieving the "
									+ " the firmware image details", "2316");

					status = Boolean.valueOf(false);
					return status.booleanValue();
				}

				modelString = Build.MODEL;
				// For example: "Mobile Platform Id: Android version 11, mobile device model: X,
				// app version: 1.2, telemetry firmware version: 2.3.5, build: 7".
				String manifestData = "Mobile Platform Id: Android version "
						+ osVersion + ", mobile device model: " + modelString
						+ ", app version: " + appVersion
						+ ", telemetry firmware version: "
						+ firmwareMajorVersion.toString() + "."
						+ String.valueOf(minorVer) + "."
						+ String.valueOf(buildVer) + ", build: "
						+ customerVersion.toString();

				VV_LOGGER.logInfo(TAG, "Manifest Data : " + manifestData);
				// Checking for invalid context or files directory
				if (m_context == null
						|| m_context.getFilesDir() == null) {
					VV_LOGGER.logDebug(TAG, "Incorrect context or files directory");
					status = false;
					return false;
				}

				String filesDirPath = m_context.getFilesDir().getPath();
				if (filesDirPath == null) {
					VV_LOGGER.logDebug(TAG, "Invalid files directory path");
					status = false;
				} else {
					VV_LOGGER.logDebug(TAG,
							"Difference between the UTC and the local time in seconds "	+ m_networkTimeDifference);

					// If auto ID has not completed, the device fields passed here are still null.
					status = startDeviceApp(m_deviceType, m_modelId,
							m_subModelId, m_deviceId, manifestData,
							filesDirPath,m_networkTimeDifference);
				}
			}
			return status;
		}

		@Override
		protected void onPostExecute(Boolean status) {
			super.onPostExecute(status);

			VV_LOGGER.logDebug(TAG, "Device App Status :" + status);
			// true only means the device app started; DEVICE_APP_COMPLETED follows from
			// svc_startDevAppCB. On failure the TC service is stopped before the error is sent.
			if (status) {
				svc_sendMessage(START_DEVICE_APP, DEVICE_APP_STARTED);
			} else {
				stopTCService();
				svc_sendMessage(START_DEVICE_APP, ERROR_DEVICE_APP_FAILED);

			}
		}
	}

	/**
	 * STOP_SERVICE_COMPLETED is sent once the native stop call returns, since that call reports no
	 * result.
	 */
	private class StopAllServicesThread extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... arg0) {

			stopAllServices();

			return null;
		}

		@Override
		protected void onPostExecute(Void arg) {
			super.onPostExecute(arg);

			svc_sendMessage(STOP_SERVICES, STOP_SERVICE_COMPLETED);

		}
	}

	private class CancelNetworkUploadWait extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... arg0) {
			// Calls the native cancel with activation off, an attempt count of zero and the app
			// files path, then always replies NW_UPLOAD_WAIT_CANCELLED.
			short attemptCount=0;
			String applicationPath = m_context.getFilesDir().getPath();
			cancelNetworkUploadWait(false, attemptCount,applicationPath);

			return null;
		}

		@Override
		protected void onPostExecute(Void arg) {
			super.onPostExecute(arg);
			svc_sendMessage(CANCEL_NW_UPDATE, NW_UPLOAD_WAIT_CANCELLED);

		}
	}

	/**
	 * Has no onPostExecute. The TC service result is delivered only through svc_startTCCB.
	 */
	private class StartTcServiceThread extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... arg0) {

			startTCService();

			return null;
		}
	}

	/**
	 * Only a failed start is reported here. Success is reported when native code calls
	 * svc_startWebsocketCB.
	 */
	private class StartWebSocketServerThread extends
			AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... arg0) {
			boolean websocketStatus = true;
			String filesDirPath = m_context.getFilesDir().getPath();
			websocketStatus = startWebSocketService(filesDirPath);

			return websocketStatus;
		}

		@Override
		protected void onPostExecute(Boolean websocketStatus) {
			super.onPostExecute(websocketStatus);
			VV_LOGGER.logDebug(TAG, "WEBSOCKET SERVER ACK :" + websocketStatus);
			if (!websocketStatus) {
				svc_sendMessage(START_WEB_SOCKET_SERVER,
						ERROR_WEB_SOCKET_SERVICE_FAILED);
			}
		}
	}

	/**
	 * Packs the status and action strings into a new bundle on a pooled Message and sends it to
	 * the current reply Messenger. A RemoteException is only logged, so the client gets nothing.
	 */
	private void svc_sendMessage(String action, String statusMessage) {

		VV_LOGGER.logDebug(TAG, "Sending Notification message from service" + "action :"
				+ action + "Status :" + statusMessage);
		try {
			Message message = Message.obtain();
			Bundle data = new Bundle();
			data.putString(STATUS_MESSAGE_KEY, statusMessage);
			data.putString(ACTION_KEY, action);
			message.setData(data);

			// m_outMessenger is set only from a MESSENGER_KEY extra or a request's replyTo. Without one
			// it is null, and this call throws an exception that the RemoteException handler does
			// not catch.
			m_outMessenger.send(message);
		} catch (RemoteException ex) {
			VV_LOGGER.logWarn(TAG,
					"Exception occurred while sending the message", "2337");
		}
	}

	/**
	 * Called by native code with the auto ID result. It decodes the bytes with the platform
	 * default charset and trims them. A listed error text is forwarded as is, a cancel
	 * confirmation goes out under CANCEL_AUTO_ID, and anything else is parsed as device details.
	 * Every failure path stops the TC service before replying.
	 */
	public void svc_startAutoIDCB(byte[] deviceDetails) {
		VV_LOGGER.logDebug(TAG, "Got device details inside service callback :"
				+ deviceDetails);

		if (deviceDetails != null) {
			String str = new String(deviceDetails);

			if (containsIgnoreCase(ERROR_AUTO_ID_TEXT, str.trim())) {
				stopTCService();
				VV_LOGGER.logDebug(TAG, "AUTO ID - ERROR " + str.trim());
				svc_sendMessage(START_AUTO_ID, str.trim());
			} else if (str.trim().equalsIgnoreCase(AUTOID_CANCEL_SUCCESS)) {
				stopTCService();
				VV_LOGGER.logDebug(TAG, AUTOID_CANCEL_SUCCESS);
				svc_sendMessage(CANCEL_AUTO_ID, AUTOID_CANCEL_SUCCESS);
			} else {
				if (storeDeviceDetails(str) == false) {
					stopTCService();
					svc_sendMessage(START_AUTO_ID, ERROR_AUTOID_FAILED);
				} else {
					svc_sendMessage(START_AUTO_ID, AUTOID_COMPLETED);
				}
			}
		} else {
			stopTCService();
			svc_sendMessage(START_AUTO_ID, ERROR_AUTOID_FAILED);
		}
	}

	/**
	 * Linear scan that ignores case; returns false for an empty list.
	 */
	private boolean containsIgnoreCase(List<String> list, String string) {
		Iterator<String> it = list.iterator();
		while (it.hasNext()) {
			if (it.next().equalsIgnoreCase(string))
				return true;
		}
		return false;
	}

	/**
	 * Returns true only if the string contains "AutoID:", splits into exactly five fields, and has
	 * a type containing one of the two known device texts. The model, submodel and device fields
	 * are overwritten whenever there are five fields, even if the result is later false.
	 */
	private boolean storeDeviceDetails(String autoIdDevices) {
		boolean storeStatus = false;

		if (autoIdDevices != null) {
			if (autoIdDevices.contains(AUTOID_TAG)) {
				String splittedStr[] = autoIdDevices.split(SEPARATOR);
				// Any extra or missing colon changes the count. For example, "AutoID:a:b:c:d:e"
				// has six parts and stores nothing.
				if (splittedStr.length == 5) {
					m_modelId = APPENDER + splittedStr[1];
					m_subModelId = APPENDER + splittedStr[2];
					m_deviceId = APPENDER + splittedStr[3];
					m_deviceType = splittedStr[4];

					// Normalise the device type to one of the known models
					if (m_deviceType != null) {
						if (m_deviceType.contains(DEVICE_2490G)) {
							m_deviceType = DEVICE_2490G;
							storeStatus = true;
						} else if (m_deviceType.contains(DEVICE_2490H)) {
							m_deviceType = DEVICE_2490H;
							storeStatus = true;
						}
					}
                    // Getting the RF head serial number
                    // Fetch device files path
                    String filesDirPath = m_context.getFilesDir().getPath();
                    if (filesDirPath == null) {
                        VV_LOGGER.logDebug(TAG, "Invalid files directory path");
                        storeStatus = false;
                    } else {
                        // get the RF head serial number
                        byte[] RFHeadSerialNumberBytes = getRFHeadSerialNumber(
                                m_deviceType, filesDirPath);
                        // Decoded with the platform default charset. An empty serial number is
                        // only logged and does not change the returned status.
                        m_RFHeadSerialNumber = new String(RFHeadSerialNumberBytes);
                        // check if the serial number retrieved is valid
                        VV_LOGGER.logInfo(TAG, " RFHeadSerialNumber : " + m_RFHeadSerialNumber);
                        if (m_RFHeadSerialNumber == null
                                || m_RFHeadSerialNumber.length() == 0) {
                            VV_LOGGER.logInfo(TAG, "Error in getting RFHead serial number");
                        }
                    }
                }
			}
		}

		return storeStatus;
	}

    /**
     * Returns the value cached by the last storeDeviceDetails run, or null if that has not
     * happened yet.
     */
    public static String getRFHeadSerialNumber()
    {
        VV_LOGGER.logInfo(TAG, "In getRFHeadSerialNumber()");
        return m_RFHeadSerialNumber;
    }

    /**
     * Native overload that reads the serial number for the given device type, using the files
     * directory path.
     */
    public static native byte[] getRFHeadSerialNumber(String deviceType, String filesDirPath);

	/**
	 * Called by native code when the TC service started through StartTcServiceThread finishes or
	 * fails.
	 */
	public void svc_startTCCB(boolean status) {
		VV_LOGGER.logDebug(TAG, "svc_startTCCB called");
		if (status) {
			svc_sendMessage(START_TC_SERVICE, TC_SERVICE_COMPLETED);
		} else {
			svc_sendMessage(START_TC_SERVICE, ERROR_TC_SERVICE_FAILED);

		}
	}

	/**
	 * Called by native code. It sends WEB_SOCKET_SERVER_COMPLETED or the web socket error under
	 * the START_WEB_SOCKET_SERVER action.
	 */
	public void svc_startWebsocketCB(boolean status) {
		VV_LOGGER.logDebug(TAG, "svc_startWebsocketCB called");
		if (status) {
			svc_sendMessage(START_WEB_SOCKET_SERVER,
					WEB_SOCKET_SERVER_COMPLETED);
		} else {
			svc_sendMessage(START_WEB_SOCKET_SERVER,
					ERROR_WEB_SOCKET_SERVICE_FAILED);
		}
	}

	/**
	 * Called by native code once the device app ends. It sends DEVICE_APP_COMPLETED or
	 * ERROR_DEVICE_APP_FAILED under START_DEVICE_APP.
	 */
	public void svc_startDevAppCB(boolean status) {
		VV_LOGGER.logDebug(TAG, "svc_startDevAppCB called");
		if (status) {
			svc_sendMessage(START_DEVICE_APP, DEVICE_APP_COMPLETED);

		} else {
			svc_sendMessage(START_DEVICE_APP, ERROR_DEVICE_APP_FAILED);

		}
	}

   // Callback method
   public void svc_geWebSocketCloseStatusCb(boolean statusCode) {
	// Only true is forwarded to the client, as LWS_CALLBACK_CLOSED; false is just logged.
	VV_LOGGER.logDebug(TAG,
			"svc_geWebSocketCloseStatusCb called, isClosed = "
					+ statusCode);
	if (statusCode == true) {
		VV_LOGGER
				.logDebug(TAG,
						"Received web socket client status as CLOSED:");
		svc_sendMessage(WS_CLIENT_STATUS, LWS_CALLBACK_CLOSED);
	}
}

	public static native void registerWebSocketStatusObserver();
	
	public static native byte[] getCarelinkCredentials(String carelinkNum);
	
	public static native byte[] getCarelinkCertificate(String carelinkNum);
}
