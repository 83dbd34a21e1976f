/*
 * Drives a Bluetooth serial link from an Android host to an RF head. It finds devices whose names
 * carry an RF head prefix, starts a BTConnectThread for the saved device, and exchanges framed
 * messages, each a 6-byte routing header followed by a payload of up to 506 bytes. When
 * executeCallBack receives a connection-success or already-exists status it runs a fixed handshake
 * before reporting to the BTConnectCB or the native reverseCallBack: a self-identify exchange, a
 * session key built through RfHeadEncryption from seeds sent by both sides, a confirm-encryption
 * round trip, and five host event logs. All socket traffic goes through readData and writeData,
 * which hold per-instance read and write locks while they use the connect thread, so disconnect,
 * cancel and reset take both locks before touching it. The handshake flags, the kept routing
 * header, the battery level and the firmware fields are static, so every instance shares them.
 */
package com.pririrex.bluetoothadapter;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.pririrex.securitysubsystem.RfHeadEncryption;
import com.pririrex.securitysubsystem.SecurityException;
import com.pririrex.vvlogger.VVLogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Every public read or write entry point returns a BTResultCodes value, or a BTData whose size
 * field holds either a byte count or a negative code. Callers must test the sign before using
 * data, because data is null on every failure path.
 */
public class BTAdapter {

	/**
	 * Routing header layout used throughout: originator at index 0, data type at index 2, target
	 * at index 3, and the payload size little-endian in indexes 4 and 5. Byte 1 is written by the
	 * message builders but isHeaderValid never checks it.
	 */
	private static final int BT_ROUTING_HEADER_SIZE = 6;
	private static final String TAG = "BT_ADAPTER";
	/**
	 * isRFHead accepts a discovered device whose name starts with either of these prefixes;
	 * String.startsWith makes the match case-sensitive.
	 */
	private static final String PRIRIREX_RF_HEAD_PREFIX = "Reader";
	private static final String PRIRIREX_RF_HEAD_PREFIX_OLD = "RFH_";
	/**
	 * First word of the MOBILE_OS_VERSION log text, followed by a space and Build.VERSION.RELEASE.
	 */
	private static final String PRIRIREX_MOBILE_OS = "Android";
	/**
	 * Pattern for the TIME_OF_DAY log, formatted in UTC. Every formatted value is 19 characters
	 * long, so that log always carries 19 data bytes and a 22-byte payload.
	 */
	private static final String PRIRIREX_TIME_FORMAT = "MM/dd/yyyy HH:mm:ss";

	/**
	 * Value every internal caller passes to btaDisconnectFromRfHead.
	 */
	private static final int BT_DISCONNECT_HANDLE = 0;
	private static final byte BT_SELF_IDENTIFY_RESPONSE_SUCCESS = 0x00;
	// Lower the BT_CONFIGENCRYPTION_RESPONSE_RETRY_COUNTER to have lower
	// confirm encryption response time.
	private static final int BT_CONFIGENCRYPTION_RESPONSE_RETRY_COUNTER = 20;
	// Lower the BT_SELF_IDENTIFY_READ_RETRY_COUNTER to have lower self
	// identify response time.
	private static final int BT_SELF_IDENTIFY_READ_RETRY_COUNTER = 40;

	/**
	 * Milliseconds. Every internal readData and writeData call uses this timeout, and
	 * establishSessionKey uses it for its Future wait.
	 */
	private static final int BT_COMMUNICATION_TIMEOUT = 7500;
	/**
	 * Milliseconds slept before each try in the reply-reading loops and between polls in
	 * btaAutoDiscover. With 40 tries, the self-identify and log-event loops spend up to 40 seconds
	 * asleep before counting any read time.
	 */
	private static final int BT_WAIT_TIME = 1000;
	/**
	 * readMessage accepts a decryption only when the output is exactly this many bytes shorter
	 * than the encrypted payload plus the 6 header bytes.
	 */
	private static final int BT_MAC_LENGTH = 4;
	private static final int BT_HEX_RADIX = 16;

	/**
	 * The only three data types isHeaderValid accepts at header index 2. Any other value makes the
	 * header invalid.
	 */
	private static final byte BT_ENCRYPTED_INSTRUMENT_MESSAGE_DATA_TYPE = (byte) 0x9D;
	private static final byte BT_INSTRUMENT_MESSAGE_DATA_TYPE = 0x1D;
	private static final byte BT_NOTIFICATION_MESSAGE_DATA_TYPE = (byte) 0x28;

	/**
	 * Positions inside the 6-byte routing header. BT_PAYLOAD_SIZE_INDEX holds the low size byte
	 * and the index after it holds the high byte.
	 */
	private static final int BT_HEADER_ORIGINATOR_BYTE = 0;
	private static final int BT_HEADER_TARGET_BYTE = 3;
	private static final int BT_DATA_TYPE_INDEX = 2;
	private static final int BT_PAYLOAD_SIZE_INDEX = 4;
	/**
	 * Offsets inside an unencrypted self-identify reply payload: response ID at 0, status at 1,
	 * executing image at 2, platform ID little-endian at 3 and 4, major version at 5, minor
	 * version at 6 and battery level at 7. A usable reply therefore needs at least 8 payload
	 * bytes.
	 */
	private static final int BT_SELF_IDENTIFY_RESPONSE_ID_INDEX = 0;
	private static final int BT_SELF_IDENTIFY_RESPONSE_INDEX = 1;
	private static final int BT_SELF_IDENTIFY_PLATFORM_ID_INDEX = 3;
	private static final int BT_SELF_IDENTIFY_MAJOR_VERSION_INDEX = 5;
	private static final int BT_SELF_IDENTIFY_MINOR_VERSION_INDEX = 6;
	private static final int BT_SELF_IDENTIFY_EXECUTING_IMAGE_INDEX = 2;

	/**
	 * Response IDs. The self-identify ID is checked as the first byte of that reply's payload, and
	 * the log event ID at index 6 of the combined 8-byte log reply.
	 */
	private static final byte BT_SELF_IDENTIFY_RESPONSE_ID = (byte) 0x86;
	private static final byte BT_LOG_EVENT_RESPONSE_ID = (byte) 0x98;

	/**
	 * Payload offset of the battery byte. Only the MEDIUM and LOW codes change
	 * m_batteryChargeLevel; any other value leaves it unchanged.
	 */
	private static final int BT_SELF_IDENTIFY_BATTERY_LEVEL_INDEX = 7;
	private static final byte BT_SELF_IDENTIFY_BATTERY_LEVEL_MEDIUM = 0x01;
	private static final byte BT_SELF_IDENTIFY_BATTERY_LEVEL_LOW = 0x02;

	/**
	 * Address bytes for routing headers. Host messages go from the mobile byte to the telemetry
	 * byte. isHeaderValid rejects any header whose originator or target falls outside this pair,
	 * or whose two bytes are equal.
	 */
	private static final byte BT_TELEMETRY_DATA_BYTE = 0x31;
	private static final byte BT_MOBILE_DATA_BYTE = 0x11;

	/**
	 * Event byte that getHostEventBytes writes at payload index 2 of each host event log, chosen
	 * by the BTLogEvent tag.
	 */
	private static final byte BT_MOBILE_APP_VERSION_EVENT = (byte) 0x81;
	private static final byte BT_MOBILE_OS_VERSION_EVENT = (byte) 0x82;
	private static final byte BT_MOBILE_PLATFORM_ID_EVENT = (byte) 0x83;
	private static final byte BT_MOBILE_MODEL_ID_EVENT = (byte) 0x84;
	private static final byte BT_TIME_OF_DAY_EVENT = (byte) 0x80;

	/**
	 * Bytes that come before the log text in a host event payload: two message ID bytes and one
	 * event byte.
	 */
	private static final int BT_LOG_EVENT_KNOWN_PAYLOAD_SIZE = 3;
	/**
	 * Largest payload accepted in either direction. It equals BT_MAX_BUFFER_SIZE 512 minus the
	 * 6-byte routing header.
	 */
	private static final int BT_MAX_PAYLOAD_SIZE = 506;
	/**
	 * Longest log text in bytes that getHostEventBytes accepts. 250 plus the 3 known bytes gives
	 * at most 253, so the payload size always fits in the low header byte.
	 */
	private static final int BT_MAX_LOG_SIZE = 250;

	/**
	 * Written low byte first: payload index 0 gets the LSB constant and index 1 the MSB constant.
	 */
	private static final byte BT_LOG_HOST_EVENT_MESSAGE_MSB = (byte) 0x18;
	private static final byte BT_LOG_HOST_EVENT_MESSAGE_LSB = (byte) 0x02;
	private static final byte BT_LOG_EVENT_RESPONSE_STATUS_SUCCESS = 0x00;
	private static final byte BT_LOG_EVENT_RESPONSE_STATUS_REJECTED = 0x02;
	private static final byte BT_LOG_EVENT_RESPONSE_STATUS_INVALID = 0x03;

	/**
	 * Response IDs, each read with readSingleByte straight after the reply header to a config
	 * encryption or confirm encryption request.
	 */
	private static final byte BT_CONFIGENCRYPTION_TELEM_A_RESPONSE_ID = (byte) 0x8A;
	private static final byte BT_CONFIRMENCRYPTION_RESPONSE_ID = (byte) 0xA0;

	/**
	 * Results of confirmEncryption. REJECTED comes back only when a session key is already
	 * established on entry; every other failure yields INVALID.
	 */
	private static final byte BT_CONFIRM_ENCRYPTION_INVALID = 0x03;
	// No status from the RF head: a failed write, a missed or garbled reply, or a failed update
	private static final byte BT_CONFIRM_ENCRYPTION_NOT_ANSWERED = (byte) 0xFF;
	private static final byte BT_CONFIRM_ENCRYPTION_REJECTED = 0x02;
	private static final byte BT_CONFIRM_ENCRYPTION_SUCCESS = 0x00;

	private static final int BT_BATTERY_NOTIFICATION_PAYLOAD_LENGTH = 32;
	/**
	 * getLogEventResponseStatus needs exactly 8 bytes: the 6-byte header plus a 2-byte payload,
	 * with the response ID at index 6 and the status at index 7.
	 */
	private static final int BT_LOG_EVENT_RESPONSE_SIZE = 8;
	private static final int BT_NOTIFICATION_BATTERY_LEVEL_INDEX = 31;
	private static final int BT_NOTIFICATION_BATTERY_EVENT_CODE_INDEX = 30;
	private static final int BT_BATTERY_LEVEL_EVENT_CODE = (byte) 0xD1;
	/**
	 * Indexes into that 8-byte log event reply.
	 */
	private static final int BT_LOG_EVENT_RESPONSE_BYTE = 6;
	private static final int BT_LOG_EVENT_RESPONSE_STATUS_BYTE = 7;

	/**
	 * Upper bound on readMessage's readbackBufferSize and on a single readData request.
	 */
	private static final int BT_MAX_BUFFER_SIZE = 512;

	/**
	 * Static, so every BTAdapter instance shares the handshake state. Only confirmEncryption sets
	 * m_sessionKeyEstablished to true; disconnect and cancel clear both flags so the next
	 * connection repeats the handshake.
	 */
	private static boolean m_sessionKeyEstablished = false;
	private static boolean m_selfIdentifyValidated = false;
	/**
	 * Set when the saved device enters BOND_BONDING, and cleared on BOND_BONDED or after a BONDING
	 * to NONE drop. While it is set, executeCallBack holds back a BT_ERROR_DEVICE_OFF report
	 * instead of resetting.
	 */
	private static boolean m_isBondingDialogLaunched = false;
	/**
	 * Shared by all instances. btaConnectWithRFHead takes it, and executeCallBack releases it just
	 * before delivering a result, unless the bonding wait branch returns first.
	 */
	private static BTLock s_lock = new BTLock();
	/**
	 * Shared empty result for failures that must not return null. Callers therefore check the
	 * length as well as null.
	 */
	private static final byte[] NULL_BYTE_ARRAY = new byte[0];
	private static final VVLogger VV_LOGGER = new VVLogger();
	/**
	 * Marker messages thrown as BTAdapterException. isRFHeadOffException and
	 * isRFHeadDisconnectedException compare against them, ignoring case, to tell the causes apart.
	 */
	private static final String BT_RF_HEAD_OFF_EXCEPTION = "BT_RF_HEAD_OFF";
	private static final String BT_RF_HEAD_DISCONNECTED_EXCEPTION = "BT_RF_HEAD_DISCONNECTED_EXCEPTION";
	public static final String BLANK_STRING = "";

	/**
	 * Starts as BT_BATTERY_LEVEL_INVALID and keeps the last level a self-identify reply reported.
	 * Disconnect resets neither this nor the firmware fields below.
	 */
	private static int m_batteryChargeLevel = BTBatteryLevel.BT_BATTERY_LEVEL_INVALID
			.getValue();
	/**
	 * Filled only from an unencrypted self-identify reply; they stay 0 until one arrives.
	 */
	private static int m_firmwareVersionMinor = 0;
	private static int m_firmwareVersionMajor = 0;
	private static int m_platformID = 0;
	private static int m_executingImage = 0;

	// This attribute is used to store the routing header in case read timed out
	// in the payload and in the next time when the read function is called,it
	// should not check for the routing header (already checked) and
	// can be directly used as an input for getMessagePayload.
	private static byte[] m_storedHeader = null;

	/**
	 * Set by btaSaveDeviceToPair. The state receiver also uses it to ignore broadcasts about other
	 * devices.
	 */
	private BluetoothDevice m_deviceToPairWith = null;
	private BluetoothAdapter m_hostBluetoothAdapter = null;
	/**
	 * Null means no connection. It is assigned only while both read and write locks are held: in
	 * btaConnectWithRFHead after the locks are taken, and in resetConnectThread.
	 */
	private BTConnectThread m_connectThread = null;
	private Context m_hostContext = null;
	/**
	 * Written by discoverFinishReceiver and polled by btaAutoDiscover.
	 */
	private volatile boolean m_flagDiscoveryFinished = false;
	private boolean m_isStateReceiverRegistered = false;

	private BTConnectCB m_bluetoothConnectCallback = null;

	/**
	 * Filled by deviceFoundReceiver and cleared at the start of each btaAutoDiscover call.
	 */
	private List<BluetoothDevice> m_deviceList = null;

	/**
	 * Fetched again with RfHeadEncryption.getInstance before each use and checked for null each
	 * time, so a stale instance is never kept between steps.
	 */
	private RfHeadEncryption m_rfHeadEncryption = null;
	// Result of the routing header read done by ReadTask.
	private BTData m_btData = new BTData();
	/**
	 * Per-instance locks guarding m_connectThread. readData holds the read lock and writeData the
	 * write lock for the duration of their call into the thread.
	 */
	private BTLock m_readLock = null;
	private BTLock m_writeLock = null;
	private byte[] m_hostImageTagBytes = null;
	/**
	 * Size field of the last BTData that readData produced, either a byte count or a negative
	 * code. readMessage returns it when a header or payload comes back empty.
	 */
	public int m_lastBtError = 0;

	/**
	 * Tracks ACL connection and bond state changes of the device to pair with.
	 */
	private BroadcastReceiver m_btStateChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Handles ACL and bond broadcasts for the saved device. btaConnectWithRFHead registers
			// it for four actions on every call.
			String action = intent.getAction();
			VV_LOGGER.logDebug(TAG, "m_btStateChangeReceiver invoked");
			if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
				VV_LOGGER.logDebug(TAG,
						"Bluetooth ACTION_ACL_DISCONNECT_REQUESTED");
			} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
				VV_LOGGER.logDebug(TAG, "Bluetooth ACTION_ACL_DISCONNECTED");
				BluetoothDevice device = (BluetoothDevice) intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Compares addresses ignoring case, so only the saved device triggers a reaction.
				// An ACL drop on that device clears the connect thread and the handshake flags
				// through btaDisconnectFromRfHead.
				if (device != null
						&& m_deviceToPairWith != null
						&& m_deviceToPairWith.getAddress().equalsIgnoreCase(
								device.getAddress())) {
					VV_LOGGER.logDebug(TAG,
							"ACTION_ACL_DISCONNECTED invoked on registered device "
									+ device.getName());
					btaDisconnectFromRfHead(BT_DISCONNECT_HANDLE);
				} else {
					VV_LOGGER.logDebug(TAG,
							"ACTION_ACL_DISCONNECTED invoked on un-registered device ");
				}
			} else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
				VV_LOGGER.logDebug(TAG, "Bluetooth ACTION_ACL_CONNECTED");
			} else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				VV_LOGGER.logDebug(TAG, "Bluetooth ACTION_BOND_STATE_CHANGED");
				// A missing extra defaults to -1, which matches no bond state constant, so no
				// branch below fires for it.
				int previousBondState = intent.getIntExtra(
						BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);
				int currentBondState = intent.getIntExtra(
						BluetoothDevice.EXTRA_BOND_STATE, -1);
				VV_LOGGER.logDebug(TAG, "prevBondState: " + previousBondState
						+ ", currentBondState: " + currentBondState);
				BluetoothDevice device = (BluetoothDevice) intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (device != null
						&& m_deviceToPairWith != null
						&& m_deviceToPairWith.getAddress().equalsIgnoreCase(
								device.getAddress())) {
					// Remembering BONDING here is what lets the BONDING to NONE case below report
					// the link key error. The same flag also makes executeCallBack wait instead of
					// reporting BT_ERROR_DEVICE_OFF.
					if (BluetoothDevice.BOND_BONDING == currentBondState) {
						m_isBondingDialogLaunched = true;
					}
					// A drop from BONDING straight to NONE is logged as a cancelled pairing. The
					// callback releases both communication locks taken in btaConnectWithRFHead,
					// resets the connect thread and reports the error.
					if (BluetoothDevice.BOND_BONDING == previousBondState
							&& BluetoothDevice.BOND_NONE == currentBondState) {
						VV_LOGGER.logWarn(TAG, "Pairing cancelled for device: "
								+ device.getName(), ""
								+ BTResultCodes.BT_ERROR_RECOVERABLE.getValue());
						// The flag is set only if this receiver saw an earlier BONDING broadcast.
						// In that case BT_ERROR_LINK_KEY_OBSELETE is reported; otherwise
						// BT_ERROR_CONNECTION_ERROR.
						if (m_isBondingDialogLaunched) {
							VV_LOGGER.logError(TAG, "BT Error reported ", ""
									+ BTResultCodes.BT_ERROR_LINK_KEY_OBSELETE
											.getValue());
							m_isBondingDialogLaunched = false;
							executeCallBack(
									BTResultCodes.BT_ERROR_LINK_KEY_OBSELETE
											.getValue(),
									BTCommunicationLock.BT_ALL_LOCKED.getValue());
						} else {
							VV_LOGGER.logError(TAG,
									"BT Connection Error reported ", ""
											+ BTResultCodes.BT_ERROR_RECOVERABLE
													.getValue());
							m_isBondingDialogLaunched = false;
							executeCallBack(
									BTResultCodes.BT_ERROR_CONNECTION_ERROR
											.getValue(),
									BTCommunicationLock.BT_ALL_LOCKED.getValue());
						}
					}
					// A completed bond clears the flag, so a later DEVICE_OFF status is reported
					// normally again.
					if (BluetoothDevice.BOND_BONDED == currentBondState) {
						m_isBondingDialogLaunched = false;
					}
				} else {
					VV_LOGGER.logDebug(TAG,
							"Bond state changed for un-registered device");
				}
			}
		}
	};

	/**
	 * Marks the end of discovery started in btaAutoDiscover.
	 */
	private BroadcastReceiver discoverFinishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only the finished action is acted on. The empty-list warning is just logged; the
			// caller still gets an empty array.
			if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				VV_LOGGER.logInfo(TAG, "BT DISCOVERY FINISHED");
				if (m_deviceList == null || m_deviceList.size() == 0) {
					VV_LOGGER.logWarn(TAG, "BT Device not found", ""
							+ BTResultCodes.BT_ERROR_RECOVERABLE.getValue());
				}
				// Lets the polling loop in btaAutoDiscover return.
				m_flagDiscoveryFinished = true;
			}
		}
	};

	/**
	 * Collects RF heads found during discovery.
	 */
	private BroadcastReceiver deviceFoundReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			VV_LOGGER.logDebug(TAG, "Device found receiver invoked");
			BluetoothDevice device = (BluetoothDevice) intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// Devices with no name or without an RF head prefix are ignored. contains relies on
			// BluetoothDevice equality, which compares addresses, so a device reported twice
			// appears in the list once.
			if (isRFHead(device)) {
				VV_LOGGER.logDebug(TAG, "deviceFoundReceiver found Device = "
						+ device.getAddress());
				if (!m_deviceList.contains(device)) {
					m_deviceList.add(device);
				}
			}
		}
	};

	/**
	 * Tags that getHostEventBytes and logHostEvents dispatch on by identity. This class never
	 * sends the int values to the RF head; the wire bytes come from the BT_*_EVENT constants.
	 */
	public enum BTLogEvent {
		TIME_OF_DAY(1), MOBILE_APP_VERSION(2), MOBILE_OS_VERSION(3), MOBILE_MODEL_ID(
				4), MOBILE_PLATFORM_ID(5);

		private int value;

		BTLogEvent(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * MEDIUM and LOW equal the battery byte values in a self-identify reply. INVALID is the value
	 * before any reply has arrived.
	 */
	public enum BTBatteryLevel {
		BT_BATTERY_LEVEL_MEDIUM(0x01), BT_BATTERY_LEVEL_LOW(0x02), BT_BATTERY_LEVEL_INVALID(
				-1);

		private int value;

		BTBatteryLevel(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * Used both as the result of the acquire helpers and as the locksToRelease argument of
	 * executeCallBack, which then releases the read lock, the write lock or both to match.
	 */
	public enum BTCommunicationLock {
		BT_READ_LOCKED(1), BT_WRITE_LOCKED(2), BT_ALL_LOCKED(3), BT_NO_LOCKS(4), BT_LOCK_ERROR(
				-1);

		private int value;

		BTCommunicationLock(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * Small negative values are adapter errors; the larger positive values are codes passed as the
	 * second logging argument. BT_CONNECTION_SUCCESS and BT_WRITE_SUCCESS share the value 1, so
	 * comparing by value cannot tell them apart, and BT_SESSION_CREATE_SUCCESS is negative like
	 * the errors.
	 */
	public enum BTResultCodes {
		BT_SUCCESS_CODE(0), BT_ERROR_NO_CONNECTION(-1), BT_ERROR_REMOTE_CONNECTION_FAILED(
				-2), BT_ERROR_REMOTE_SEND_DATA_FAILED(-3), BT_ERROR_NO_DEVICE_PAIRED(
				-4), BT_ERROR_CONNECTION_TIMED_OUT(-5), BT_ERROR_CONNECTION_ERROR(
				-6), BT_ERROR_INVALID_PARAM(-7), BT_ERROR_INVALID_HANDLE(-8), BT_ERROR_READ_WRITE_OP_IN_PROGRESS(
				-9), BT_ERROR_GENERIC_ERROR(-10), BT_ERROR_READ_DATA_BUFFER_NULL(
				-11), BT_ERROR_INVALID_CONNECTION_CB_OBJECT(-12), BT_ERROR_READ_TIMED_OUT(
				-13), BT_ERROR_WRITE_TIMED_OUT(-14), BT_ERROR_NO_DEVICES_FOUND(
				-15), BT_ERROR_CANCEL_CONNECT_FAILED(-16), BT_ERROR_ALREADY_CONNECTED(
				-17), BT_ERROR_DEVICE_OFF(-18), BT_ERROR_DEVICE_CONFLICT(-19), BT_ERROR_DECRYPT_FAILED(
				-20), BT_ERROR_ENCRYPT_FAILED(-21), BT_ERROR_READ_FAILED(-22), BT_ERROR_WRITE_FAILED(
				-23), BT_ERROR_INVALID_BUFFER(-24), BT_ERROR_SESSION_CREATE_FAILED(
				-25), BT_SESSION_CREATE_SUCCESS(-26), BT_ERROR_INVALID_PAYLOAD_SIZE_FROM_RF_HEAD(
				-27), BT_ERROR_CONFIRM_ENCRYPTION_FAILED(-28), BT_ERROR_ACQUIRING_LOCK_FAILED(
				-29), BT_ERROR_SYSTEM_ERROR(2328), BT_ERROR_LINK_KEY_OBSELETE(
				3230), BT_ERROR_READER_FOUND_NOT_PAIRED(3207), BT_ERROR_ENCRYPTION_FAILED_INVALID_PIN(
				8410), BT_ERROR_GENERAL_ERROR(2316), BT_ERROR_RECOVERABLE(2337), BT_CONNECTION_SUCCESS(
				1), BT_WRITE_SUCCESS(1), BT_CONNECTION_ALREADY_EXISTS(2);

		private int value;

		BTResultCodes(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * Values the test classes report through their callback: 1xx for a passed check and 2xx for a
	 * failed one, with matching last two digits.
	 */
	public enum BTATestResults {

		BTA_TEST_ESTABLISH_SESSION_KEY_SUCCESS(100), BTA_TEST_ENCRYPTMESSAGE_SUCCESS(
				101), BTA_TEST_DECRYPTMESSAGE_SUCCESS(102), BTA_TEST_GET_ROUTINGHEADER_WITH_TIMEOUT_SUCCESS(
				103), BTA_TEST_GET_MESSAGE_PAYLOAD_SUCCESS(104), BTA_TEST_GET_PAYLOAD_SIZE_SUCCESS(
				105), BTA_TEST_BYTES_TO_HEX_SUCCESS(106), BTA_TEST_GET_RF_HEAD_SESSION_SEED_SUCCESS(
				107), BTA_TEST_READ_SINGLE_BYTE_SUCCESS(108), BTA_TEST_GET_CONFIG_ROUTING_HEADER_SUCCESS(
				109), BTA_TEST_GET_ROUTING_HEADER_SUCCESS(110), BTA_TEST_WRITE_DATA_SUCCESS(
				111), BTA_TEST_READ_DATA_SUCCESS(112), BTA_TEST_BTA_DISCONNECT_FROM_RFHEAD_SUCCESS(
				113), BTA_TEST_BTA_READ_MESSAGE_SUCCESS(114), BTA_TEST_BTA_WRITE_MESSAGE_SUCCESS(
				115), BTA_TEST_ESTABLISH_SESSION_KEY_FAILED(200), BTA_TEST_ENCRYPTMESSAGE_FAILED(
				201), BTA_TEST_DECRYPTMESSAGE_FAILED(202), BTA_TEST_GET_ROUTINGHEADER_WITH_TIMEOUT_FAILED(
				203), BTA_TEST_GET_MESSAGE_PAYLOAD_FAILED(204), BTA_TEST_GET_PAYLOAD_SIZE_FAILED(
				205), BTA_TEST_BYTES_TO_HEX_FAILED(206), BTA_TEST_GET_RF_HEAD_SESSION_SEED_FAILED(
				207), BTA_TEST_READ_SINGLE_BYTE_FAILED(208), BTA_TEST_GET_CONFIG_ROUTING_HEADER_FAILED(
				209), BTA_TEST_GET_ROUTING_HEADER_FAILED(210), BTA_TEST_WRITE_DATA_FAILED(
				211), BTA_TEST_READ_DATA_FAILED(212), BTA_TEST_BTA_DISCONNECT_FROM_RFHEAD_FAILED(
				213), BTA_TEST_BTA_READ_MESSAGE_FAILED(214), BTA_TEST_BTA_WRITE_MESSAGE_FAILED(
				215);

		private int value;

		BTATestResults(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

	};

	/**
	 * Throws BTAdapterException when either argument is null or when the native initialize returns
	 * -1. The device list and both communication locks are created before those checks run.
	 */
	public BTAdapter(Context context, BluetoothAdapter adapterRef)
			throws BTAdapterException {
		VV_LOGGER.logDebug(TAG, "BTAdapter constructor called....");
		m_deviceToPairWith = null;
		m_hostBluetoothAdapter = adapterRef;
		m_hostContext = context;
		m_deviceList = new ArrayList<BluetoothDevice>();
		m_readLock = new BTLock();
		m_writeLock = new BTLock();

		if (context == null || adapterRef == null) {
			VV_LOGGER.logError(TAG, "BTAdapter input parameters null ",
					"" + BTResultCodes.BT_ERROR_SYSTEM_ERROR.getValue());
			throw new BTAdapterException(
					BTResultCodes.BT_ERROR_SYSTEM_ERROR.name());
		}

		if (-1 == initialize()) {
			VV_LOGGER.logError(TAG, "BTAdapter initialize error ",
					"" + BTResultCodes.BT_ERROR_SYSTEM_ERROR.getValue());
			throw new BTAdapterException("BTAdapter initialize error");
		}

		VV_LOGGER.logDebug(TAG, "BTAdapter Initialise success");
	}

	/**
	 * Native setup, called once per constructor. A return of -1 means failure and aborts
	 * construction.
	 */
	public native int initialize();

	/**
	 * Updates the device on which the connection needs to be established.
	 */
	public final void btaSaveDeviceToPair(BluetoothDevice deviceToPairWith) {
		// save the device to communicate with
		m_deviceToPairWith = deviceToPairWith;
	}

	/**
	 * Disconnects from Bluetooth device, if already connected.
	 * 
	 * @return int Error code that determines the result of the disconnect call
	 */
	public int btaDisconnectFromRfHead(int parameter) {
		// Order matters. The connect thread is first disconnected under both locks, then cleared
		// by resetConnectThread, and only after a successful reset are the static flags dropped
		// and the nonce counters reset, so the next connection runs the whole handshake again.
		VV_LOGGER.logDebug(TAG, "btaDisconnectFromRfHead invoked");
		int disconnectStatus = disconnectConnectThread();
		// If reset cannot take both locks, the thread reference and the handshake flags are left
		// as they were. The call then reports BT_ERROR_NO_CONNECTION even if the disconnect itself
		// succeeded.
		if (!resetConnectThread()) {
			VV_LOGGER
					.logError(
							TAG,
							"btaDisconnectFromRfHead: reset connect Thread failed",
							"" + BTResultCodes.BT_ERROR_RECOVERABLE
									.getValue());
			disconnectStatus = BTResultCodes.BT_ERROR_NO_CONNECTION.getValue();
		} else {
			m_sessionKeyEstablished = false;
			m_selfIdentifyValidated = false;
			// A missing encryption instance also turns the result into BT_ERROR_NO_CONNECTION,
			// although the handshake flags have already been cleared by then.
			m_rfHeadEncryption = RfHeadEncryption.getInstance(m_hostContext);
			if (null == m_rfHeadEncryption) {
				VV_LOGGER
						.logError(TAG,
								"Disconnect From RfHead: m_rfHeadEncryption is null",
								"" + BTResultCodes.BT_ERROR_GENERAL_ERROR
										.getValue());
				disconnectStatus = BTResultCodes.BT_ERROR_NO_CONNECTION
						.getValue();
			} else {
				// Reset Nonce counters.
				m_rfHeadEncryption.resetNonceCounters();
			}
		}
		return disconnectStatus;
	}

	/**
	 * Cancel the connection to the Bluetooth device. Used Only in special
	 * situations such as Connection suspended due to any reason such as
	 * "Connection error".
	 * 
	 * @return
	 */
	public int btaCancelConnectionToRfHead() {
		VV_LOGGER.logDebug(TAG, "btaCancelConnectionToRfHead invoked");
		int connectionCancelled = cancelConnectThread();
		// When the connect thread's cancel returns BT_ERROR_ALREADY_CONNECTED, the thread
		// reference and the handshake state are kept and that code is returned unchanged. Every
		// other result goes through the same reset as btaDisconnectFromRfHead.
		if (BTResultCodes.BT_ERROR_ALREADY_CONNECTED.getValue() != connectionCancelled) {
			if (!resetConnectThread()) {
				VV_LOGGER
						.logWarn(
								TAG,
								"btaCancelConnectionToRfHead: reset connect Thread failed",
								"" + BTResultCodes.BT_ERROR_RECOVERABLE
										.getValue());
				connectionCancelled = BTResultCodes.BT_ERROR_NO_CONNECTION
						.getValue();
			} else {
				// Reset the SessionKeyEstablished and isSelfIdentifyValidated
				// flag.
				m_sessionKeyEstablished = false;
				m_selfIdentifyValidated = false;
				// As in btaDisconnectFromRfHead, a null instance changes the result to
				// BT_ERROR_NO_CONNECTION after the flags are already cleared, and the nonce
				// counters are then not reset.
				m_rfHeadEncryption = RfHeadEncryption.getInstance(m_hostContext);
				if (null == m_rfHeadEncryption) {
					VV_LOGGER
							.logError(TAG,
									"Cancel Connection To RfHead: m_rfHeadEncryption is null",
									"" + BTResultCodes.BT_ERROR_GENERAL_ERROR
											.getValue());
					connectionCancelled = BTResultCodes.BT_ERROR_NO_CONNECTION
							.getValue();
				} else {
					// Reset Nonce counters.
					m_rfHeadEncryption.resetNonceCounters();
				}
			}
		}
		return connectionCancelled;
	}

	/**
	 * Opens and maintains a thread for communication with a remote Bluetooth
	 * device.
	 * 
	 * @param callback
	 *            Interface callback implementation responsible for giving
	 *            feedback for any Bluetooth related events.
	 * @return int
	 */

	public synchronized int btaConnectWithRFHead(BTConnectCB callback) {
		// Synchronized on the adapter, so connect requests run one at a time up to the point where
		// the connect thread starts. The handshake runs later in executeCallBack, outside this
		// monitor.
		int connectStatus = BTResultCodes.BT_SUCCESS_CODE.getValue();

		VV_LOGGER.logDebug(TAG,
				"btaConnectWithRFHead invoked for device: " + m_deviceToPairWith
						+ " ::CB =  " + callback);
		// Stored before any check, so executeCallBack reports to this callback even for the early
		// failures below. A null callback makes executeCallBack use the native reverseCallBack
		// instead.
		m_bluetoothConnectCallback = callback;

		// Connecting needs a stored QR code. Without one, or if the check throws
		// SecurityException, the attempt ends with BT_ERROR_SESSION_CREATE_FAILED, both through
		// the callback and as the return value, before any receiver is registered or lock taken.
		m_rfHeadEncryption = RfHeadEncryption.getInstance(m_hostContext);
		if (null == m_rfHeadEncryption) {
			VV_LOGGER.logError(TAG,
					"Connect With BT Socket: m_rfHeadEncryption is null",
					"" + BTResultCodes.BT_ERROR_GENERAL_ERROR.getValue());
			executeCallBack(
					BTResultCodes.BT_ERROR_SESSION_CREATE_FAILED.getValue(),
					BTCommunicationLock.BT_NO_LOCKS.getValue());
			return BTResultCodes.BT_ERROR_SESSION_CREATE_FAILED.getValue();
		} else {
			try {
				if (!m_rfHeadEncryption.qrCodeExists()) {
					VV_LOGGER
							.logWarn(
									TAG,
									"btaConnectWithRFHead: No QRCode found",
									"" + BTResultCodes.BT_ERROR_RECOVERABLE
											.getValue());
					executeCallBack(
							BTResultCodes.BT_ERROR_SESSION_CREATE_FAILED
									.getValue(),
							BTCommunicationLock.BT_NO_LOCKS.getValue());
					return BTResultCodes.BT_ERROR_SESSION_CREATE_FAILED
							.getValue();
				}
			} catch (SecurityException se) {
				VV_LOGGER
						.logError(
								TAG,
								"btaConnectWithRFHead: checking QR code throws"
										+ " SecurityException: "
										+ VV_LOGGER.getExceptionMessage(se),
								"" + BTResultCodes.BT_ERROR_GENERAL_ERROR
										.getValue());
				executeCallBack(
						BTResultCodes.BT_ERROR_SESSION_CREATE_FAILED.getValue(),
						BTCommunicationLock.BT_NO_LOCKS.getValue());
				return BTResultCodes.BT_ERROR_SESSION_CREATE_FAILED.getValue();
			}
		}
		// The ACL and bond receivers are registered on the first call, before the connect lock is
		// taken, so bonding that begins after the connect thread starts is already being watched.
		IntentFilter mdisconnectRequestFilter = new IntentFilter(
				BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
		IntentFilter mDisconnectedFilter = new IntentFilter(
				BluetoothDevice.ACTION_ACL_DISCONNECTED);
		IntentFilter mConnectedFilter = new IntentFilter(
				BluetoothDevice.ACTION_ACL_CONNECTED);
		IntentFilter mBondStateFilter = new IntentFilter(
				BluetoothDevice.ACTION_BOND_STATE_CHANGED);

		if (!m_isStateReceiverRegistered) {
			m_hostContext
					.registerReceiver(m_btStateChangeReceiver, mdisconnectRequestFilter);
			m_hostContext.registerReceiver(m_btStateChangeReceiver, mDisconnectedFilter);
			m_hostContext.registerReceiver(m_btStateChangeReceiver, mConnectedFilter);
			m_hostContext.registerReceiver(m_btStateChangeReceiver, mBondStateFilter);
			m_isStateReceiverRegistered = true;
		}
		// Held until executeCallBack delivers a result. An interrupted wait reports
		// BT_ERROR_CONNECTION_ERROR.
		try {
			s_lock.lock();
		} catch (InterruptedException e) {
			VV_LOGGER.logError(TAG, "InterruptedException " + e.getMessage(),
					"" + BTResultCodes.BT_ERROR_GENERAL_ERROR.getValue());
			executeCallBack(
					BTResultCodes.BT_ERROR_CONNECTION_ERROR.getValue(),
					BTCommunicationLock.BT_NO_LOCKS.getValue());
			return BTResultCodes.BT_ERROR_CONNECTION_ERROR.getValue();
		}

		// Neither a device nor a callback. Because the callback is null here, executeCallBack
		// falls back to reverseCallBack and then releases the connect lock.
		if (m_deviceToPairWith == null && callback == null) { // Ambiguous
			VV_LOGGER.logError(TAG,
					"Connect With RFHead reached an ambigous state.",
					"" + BTResultCodes.BT_ERROR_GENERAL_ERROR.getValue());
			executeCallBack(
					BTResultCodes.BT_ERROR_CONNECTION_ERROR.getValue(),
					BTCommunicationLock.BT_NO_LOCKS.getValue());
			return BTResultCodes.BT_ERROR_CONNECTION_ERROR.getValue();
		} else if (m_deviceToPairWith != null) {
			// With a live connect thread, no new connection is made. BT_CONNECTION_ALREADY_EXISTS
			// sends executeCallBack through the same handshake as a fresh connection, skipping any
			// step whose static flag shows it is already done.
			if (m_connectThread != null && isConnected()) {
				VV_LOGGER.logDebug(TAG,
						"btaConnectWithRFHead : Connection already started");
				executeCallBack(
						BTResultCodes.BT_CONNECTION_ALREADY_EXISTS.getValue(),
						BTCommunicationLock.BT_NO_LOCKS.getValue());
			} else {
				VV_LOGGER.logDebug(TAG,
						"btaConnectWithRFHead : Start new connect thread");
				// acquire locks before starting read/write operation.
				BTCommunicationLock communicationLock = acquireCommunicationLock();
				// Both locks must be held before the thread starts. On a partial acquire,
				// executeCallBack releases only the locks actually taken, as named by the returned
				// value. After a full acquire, the locks are still held when this method returns;
				// nothing here releases them.
				if (BTCommunicationLock.BT_ALL_LOCKED != communicationLock) {
					VV_LOGGER
							.logWarn(
									TAG,
									"btaConnectWithRFHead Acquiring one or more locks failed",
									"" + BTResultCodes.BT_ERROR_RECOVERABLE
											.getValue());
					// release any acquired locks
					executeCallBack(
							BTResultCodes.BT_ERROR_ACQUIRING_LOCK_FAILED
									.getValue(),
							communicationLock.getValue());
					return BTResultCodes.BT_ERROR_ACQUIRING_LOCK_FAILED
							.getValue();
				}
				// The thread receives this adapter. From here on the read and write locks taken
				// above stay held, and among the paths shown, executeCallBack called with
				// BT_ALL_LOCKED releases both.
				m_connectThread = new BTConnectThread(m_deviceToPairWith, this);
				m_connectThread.start();
			}
		} else {
			// A callback with no saved device ends with BT_ERROR_NO_DEVICES_FOUND.
			VV_LOGGER
					.logWarn(
							TAG,
							"btaConnectWithRFHead connect request failed as there is no device to connect",
							"" + BTResultCodes.BT_ERROR_RECOVERABLE
									.getValue());
			executeCallBack(
					BTResultCodes.BT_ERROR_NO_DEVICES_FOUND.getValue(),
					BTCommunicationLock.BT_NO_LOCKS.getValue());
			return BTResultCodes.BT_ERROR_NO_DEVICES_FOUND.getValue();
		}
		// connectStatus stays BT_SUCCESS_CODE on both non-failure branches, so 0 means the request
		// was accepted, not that the link is up or the handshake is done.
		return connectStatus;
	}

	/**
	 * Facilitates scanning of compatible Bluetooth host devices.
	 * 
	 * @return BluetoothDevice[] all available bluetooth devices.
	 */
	public BluetoothDevice[] btaAutoDiscover() {
		// Blocks the caller until the discovery-finished broadcast arrives, polling once per
		// BT_WAIT_TIME. Receivers registered without a Handler get their broadcasts on the main
		// thread, so this must not run there, or the flag never changes and the loop never ends.
		// The receivers stay registered until unregisterReceivers is called.
		registerReceivers();
		/*
		 * Clearing the previous list for multiple calls on the same object
		 */
		m_deviceList.clear();
		m_flagDiscoveryFinished = false;
		// Discovery that can't start sends no finished broadcast, so there is nothing to wait for.
		if (!m_hostBluetoothAdapter.startDiscovery()) {
			m_flagDiscoveryFinished = true;
		}
		VV_LOGGER.logInfo(TAG, "BT Discovery Started");

		// Interrupts are only logged and the loop keeps waiting, so interrupting the caller does
		// not end discovery early.
		while (!m_flagDiscoveryFinished) {
			try {
				Thread.sleep(BT_WAIT_TIME);
			} catch (InterruptedException e) {
				VV_LOGGER
						.logError(
								TAG,
								"btaAutoDiscover: InterruptedException occured : "
										+ e.getMessage(),
								"" + BTResultCodes.BT_ERROR_GENERAL_ERROR
										.getValue());
			}
		}
		// Any device found is logged with BT_ERROR_READER_FOUND_NOT_PAIRED; the list is still
		// returned in full.
		if (m_deviceList.size() > 0) {
			VV_LOGGER
					.logError(
							TAG,
							"A wireless telemetry/TCC system is available,"
									+ "but it is not recognized as paired to the system",
							"" + BTResultCodes.BT_ERROR_READER_FOUND_NOT_PAIRED
									.getValue());
		}
		// Returns a new array built from the list; it is empty when no RF head was seen.
		return m_deviceList.toArray(new BluetoothDevice[m_deviceList.size()]);
	}

	/**
	 * Unregisters receivers related to the Bluetooth communication
	 */
	public void unregisterReceivers() {
		// Pairs with registerReceivers. Context.unregisterReceiver throws IllegalArgumentException
		// for a receiver that is not registered, so call this only after btaAutoDiscover has
		// registered both.
		m_hostContext.unregisterReceiver(deviceFoundReceiver);
		m_hostContext.unregisterReceiver(discoverFinishReceiver);
	}

	/**
	 * Writes a buffer to an open Bluetooth channel.
	 * 
	 * @param writeBuffer
	 *            The data to be written to BT Adapter.
	 * @param writeBufferSize
	 *            Write timeout in milliseconds.
	 * @return int Returns a BTResultCodes value.
	 */
	public int writeData(byte[] writeBuffer, int writeBufferSize) {
		// The second argument is passed unchanged to BTConnectThread.writeData, and every call
		// inside this class passes BT_COMMUNICATION_TIMEOUT for it.
		VV_LOGGER.logDebug(TAG, "writeData invoked with timeout = "
				+ writeBufferSize);
		// The result is a BTResultCodes value, from the connect thread or from one of the early
		// checks. Callers test it against BT_WRITE_SUCCESS (1).
		int bytesWritten = BTResultCodes.BT_ERROR_NO_CONNECTION.getValue();
		if (null == writeBuffer) {
			// invalid buffer
			bytesWritten = BTResultCodes.BT_ERROR_INVALID_BUFFER.getValue();
		} else if (BTCommunicationLock.BT_LOCK_ERROR == acquireWriteLock()) {
			VV_LOGGER
					.logWarn(
							TAG,
							"writeData Acquiring write Lock failed",
							"" + BTResultCodes.BT_ERROR_RECOVERABLE
									.getValue());
			bytesWritten = BTResultCodes.BT_ERROR_ACQUIRING_LOCK_FAILED
					.getValue();
		} else {
			// The connection is checked only after the write lock is held, so resetConnectThread,
			// which needs both locks, cannot clear the thread between the check and the write.
			if ((null != m_connectThread) && m_connectThread.isConnected()) {
				bytesWritten = m_connectThread.writeData(writeBuffer,
						writeBufferSize);
			} else {
				bytesWritten = BTResultCodes.BT_ERROR_NO_CONNECTION.getValue();
			}
			// Released on both the connected and the unconnected path. A failed acquire returns
			// above without releasing, because nothing was taken.
			releaseWriteLock();
		}
		return bytesWritten;
	}

	/**
	 * Writes a message (routing header and payload) to an open Bluetooth
	 * channel, encrypting the payload once the session key is established.
	 * 
	 * @param writeBuffer
	 *            The data to be written to BT Adapter.
	 * @param writeBufferSize
	 *            Write timeout in milliseconds.
	 * @return int Returns a BTResultCodes value.
	 */
	public int writeMessage(byte[] writeBuffer, int writeBufferSize) {
		// Sends the buffer exactly as given until confirmEncryption sets m_sessionKeyEstablished.
		// After that, only the declared payload is encrypted, with the routing header as
		// associated data, and the encrypter's output is written in place of the original buffer.
		VV_LOGGER.logDebug(TAG, "writeMessage invoked");
		int write_Status = BTResultCodes.BT_ERROR_WRITE_FAILED.getValue();

		byte[] routingHeader = new byte[BT_ROUTING_HEADER_SIZE];

		// A buffer of 6 bytes or fewer holds no payload and is rejected with
		// BT_ERROR_WRITE_FAILED; a bare 6-byte header always fails here.
		if (null == writeBuffer || BT_ROUTING_HEADER_SIZE >= writeBuffer.length) {
			return write_Status;
		}

		System.arraycopy(writeBuffer, 0, routingHeader, 0,
				BT_ROUTING_HEADER_SIZE);

		if (!isHeaderValid(routingHeader)) {
			VV_LOGGER
					.logError(
							TAG,
							"Invalid routingHeader",
							"" + BTResultCodes.BT_ERROR_GENERAL_ERROR
									.getValue());
			return BTResultCodes.BT_ERROR_WRITE_FAILED.getValue();
		}

		// The header is the only source of the payload length. writeBuffer must hold at least 6
		// plus that many bytes, otherwise the copy below throws IndexOutOfBoundsException. Size
		// bytes 0x02 0x00 give 2.
		int payloadSize = getPayloadSize(routingHeader);
		VV_LOGGER.logDebug(TAG, "writeMessage payloadSize: " + payloadSize);

		if (BT_MAX_PAYLOAD_SIZE < payloadSize || 0 >= payloadSize) {
			VV_LOGGER.logError(TAG, "writeMessage: invalid payload size",
					"" + BTResultCodes.BT_ERROR_GENERAL_ERROR.getValue());
			return write_Status;
		}

		byte[] dataPayload = new byte[payloadSize];

		System.arraycopy(writeBuffer, BT_ROUTING_HEADER_SIZE, dataPayload, 0,
				payloadSize);

		// message encryption
		if (m_sessionKeyEstablished == true) {
			VV_LOGGER.logDebug(TAG, "writeMessage before encryption, length: "
					+ writeBuffer.length);

			// On this path, bytes beyond the declared payload are left out of the encrypted
			// message. The unencrypted path below writes the whole writeBuffer, extra bytes
			// included.
			byte[] encryptedData = encryptMessage(dataPayload, routingHeader);
			// encryptMessage returns NULL_BYTE_ARRAY or null on failure. Both map to
			// BT_ERROR_ENCRYPT_FAILED, and nothing is written.
			if (encryptedData == null || encryptedData.length <= 0) {
				write_Status = BTResultCodes.BT_ERROR_ENCRYPT_FAILED.getValue();
				return write_Status;
			} else {
				VV_LOGGER.logDebug(TAG, "writeMessage After Encrypt: "
						+ bytesToHex(encryptedData));
				write_Status = writeData(encryptedData, writeBufferSize);
			}

		} else
			write_Status = writeData(writeBuffer, writeBufferSize);

		return write_Status;
	}

	/**
	 * Reads data from the serial interface of the currently connected Bluetooth
	 * device and stores it in the readback buffer
	 * 
	 * @param readbackBufferSize
	 *            The size of the data to be read from the BT Adapter.
	 * @return BTData
	 */
	public BTData readMessage(int readbackBufferSize,
			int timeOutInMilliSeconds) {
		// The result's size field is either the number of bytes in data or a negative code, and
		// data is null whenever the size is not a fresh byte count.
		BTData readBuffer = new BTData();
		VV_LOGGER.logDebug(TAG, "readMessage invoked");

		// readbackBufferSize caps the whole returned message, header included. It is checked again
		// below against the assembled or decrypted buffer; a value above 512 is refused here
		// straight away.
		if (BT_MAX_BUFFER_SIZE < readbackBufferSize) {
			readBuffer.data = null;
			readBuffer.size = BTResultCodes.BT_ERROR_INVALID_BUFFER.getValue();
			return readBuffer;
		}
		// A missing connect thread is reported directly as a code; without this check, readData
		// would throw the disconnected exception.
		if (null == m_connectThread) {
			readBuffer.data = null;
			readBuffer.size = BTResultCodes.BT_ERROR_NO_CONNECTION.getValue();
			return readBuffer;
		}
		byte[] routingHeaderBytes = NULL_BYTE_ARRAY;
		// A header kept from an earlier call whose payload read timed out is reused instead of
		// reading a new one, because those 6 bytes were already taken from the stream.
		// getMessagePayload clears it once its payload has been read.
		if (null == m_storedHeader) {
			try {
				routingHeaderBytes = getRoutingHeader(timeOutInMilliSeconds);
			} catch (BTAdapterException e) {
				// The three exception causes map to BT_ERROR_DEVICE_OFF, BT_ERROR_NO_CONNECTION
				// and BT_ERROR_GENERAL_ERROR. The payload read below and executeCallBack use the
				// same mapping.
				if (isRFHeadOffException(e)) {
					VV_LOGGER.logError(TAG,
							"readMessage:getRoutingHeader failed "
									+ "since RF head is turned OFF "
									+ VV_LOGGER.getExceptionMessage(e),
							"" + BTResultCodes.BT_ERROR_RECOVERABLE
									.getValue());
					readBuffer.size = BTResultCodes.BT_ERROR_DEVICE_OFF
							.getValue();
				} else if (isRFHeadDisconnectedException(e)) {
					VV_LOGGER
							.logError(
									TAG,
									"readMessage:getRoutingHeader failed since RF head is disconnected "
											+ VV_LOGGER.getExceptionMessage(e),
									"" + BTResultCodes.BT_ERROR_GENERAL_ERROR
											.getValue());
					readBuffer.size = BTResultCodes.BT_ERROR_NO_CONNECTION
							.getValue();
				} else {
					VV_LOGGER
							.logError(TAG,
									"readMessage:getRoutingHeader failed with general error "
											+ VV_LOGGER
													.getExceptionMessage(e),
									"" + BTResultCodes.BT_ERROR_GENERAL_ERROR
											.getValue());
					readBuffer.size = BTResultCodes.BT_ERROR_GENERAL_ERROR
							.getValue();
				}

				readBuffer.data = null;
				return readBuffer;
			}
		} else {
			routingHeaderBytes = m_storedHeader;
		}

		// An empty or malformed header returns the size of the last readData. That is the read's
		// own error code when nothing arrived, but a positive count of 6 with null data when the
		// bytes arrived and failed validation.
		if (!isHeaderValid(routingHeaderBytes)) {
			VV_LOGGER.logDebug(TAG, "Invalid routingHeaderBytes");
			readBuffer.data = null;
			readBuffer.size = getLastBTError();
			return readBuffer;
		}
		VV_LOGGER.logDebug(TAG, "readMessage -> routingHeaderBytes = "
				+ bytesToHex(routingHeaderBytes));

		// getMessagePayload is called with the same timeout as the header read and returns
		// NULL_BYTE_ARRAY on any failure without throwing.
		byte[] responsePayload = NULL_BYTE_ARRAY;
		try {
			responsePayload = getMessagePayload(routingHeaderBytes,
					timeOutInMilliSeconds);
		} catch (BTAdapterException e) {
			readBuffer.data = null;
			if (isRFHeadOffException(e)) {
				VV_LOGGER.logError(TAG,
						"readMessage:getMessagePayload failed "
								+ "since RF head is turned OFF "
								+ VV_LOGGER.getExceptionMessage(e),
						"" + BTResultCodes.BT_ERROR_RECOVERABLE
								.getValue());
				readBuffer.size = BTResultCodes.BT_ERROR_DEVICE_OFF.getValue();
				return readBuffer;
			} else if (isRFHeadDisconnectedException(e)) {
				VV_LOGGER
						.logError(
								TAG,
								"readMessage:getMessagePayload failed since RF head is disconnected "
										+ VV_LOGGER.getExceptionMessage(e),
								"" + BTResultCodes.BT_ERROR_GENERAL_ERROR
										.getValue());
				readBuffer.size = BTResultCodes.BT_ERROR_NO_CONNECTION
						.getValue();
				return readBuffer;
			} else {
				VV_LOGGER.logError(TAG,
						"readMessage:getMessagePayload failed due to generic error "
								+ VV_LOGGER.getExceptionMessage(e),
						"" + BTResultCodes.BT_ERROR_GENERAL_ERROR.getValue());
				readBuffer.size = BTResultCodes.BT_ERROR_GENERAL_ERROR
						.getValue();
				return readBuffer;
			}
		}
		// An empty payload returns the last read's code. If that code is BT_ERROR_READ_TIMED_OUT,
		// getMessagePayload has kept the header, and the next readMessage call continues with the
		// payload.
		if (responsePayload == null || responsePayload.length <= 0) {
			// Put last Read Error
			readBuffer.data = null;
			readBuffer.size = getLastBTError();
			return readBuffer;
		}

		// getMessagePayload asks for at most 506 bytes, so this guards against a buffer longer
		// than any valid header could declare.
		if (BT_MAX_PAYLOAD_SIZE < responsePayload.length) {
			readBuffer.data = null;
			readBuffer.size = BTResultCodes.BT_ERROR_INVALID_PAYLOAD_SIZE_FROM_RF_HEAD
					.getValue();
			return readBuffer;
		}

		byte[] dataBuffer;
		// Only the encrypted instrument type is decrypted. Notification and plain instrument
		// messages are returned as header plus payload, unchanged.
		if (BT_ENCRYPTED_INSTRUMENT_MESSAGE_DATA_TYPE == routingHeaderBytes[BT_DATA_TYPE_INDEX]) {
			// If response is encrypted, then decrypt
			byte[] decryptedBuffer = decryptMessage(responsePayload,
					routingHeaderBytes);
			// The decrypted buffer must be exactly payload + 6 - BT_MAC_LENGTH bytes long; a
			// 20-byte encrypted payload must yield 22 bytes. Any other length, an empty result or
			// null counts as BT_ERROR_DECRYPT_FAILED.
			if (null == decryptedBuffer || 0 >= decryptedBuffer.length
					|| decryptedBuffer.length != ((responsePayload.length
							+ routingHeaderBytes.length - BT_MAC_LENGTH))) {
				VV_LOGGER
						.logError(
								TAG,
								"readMessage:: decryptMessage failed",
								"" + BTResultCodes.BT_ERROR_RECOVERABLE
										.getValue());
				readBuffer.data = null;
				readBuffer.size = BTResultCodes.BT_ERROR_DECRYPT_FAILED
						.getValue();
				return readBuffer;
			} else {
				dataBuffer = decryptedBuffer;
				// The decrypted message is returned only if it fits in readbackBufferSize.
				// Otherwise data is null and the size is BT_ERROR_INVALID_BUFFER.
				if (readbackBufferSize >= dataBuffer.length) {
					readBuffer.setBTDataBytes(dataBuffer);
					readBuffer.setBTDataSize(dataBuffer.length);
				} else {
					readBuffer.data = null;
					readBuffer.size = BTResultCodes.BT_ERROR_INVALID_BUFFER
							.getValue();
				}
			}
		} else {
			// Header first, then payload. A 6-byte header with a 10-byte payload gives 16 bytes,
			// which needs a readbackBufferSize of at least 16.
			dataBuffer = new byte[routingHeaderBytes.length
					+ responsePayload.length];
			System.arraycopy(routingHeaderBytes, 0, dataBuffer, 0,
					routingHeaderBytes.length);
			System.arraycopy(responsePayload, 0, dataBuffer,
					routingHeaderBytes.length, responsePayload.length);

			if (readbackBufferSize >= dataBuffer.length) {
				readBuffer.setBTDataBytes(dataBuffer);
				readBuffer.setBTDataSize(dataBuffer.length);
			} else {
				readBuffer.data = null;
				readBuffer.size = BTResultCodes.BT_ERROR_INVALID_BUFFER
						.getValue();
			}
		}
		return readBuffer;
	}

	/**
	 * Helper function - Validation of Routing header
	 * 
	 * @param routingHeaderBytes
	 *            Routing header bytes
	 * @return
	 */
	private boolean isHeaderValid(byte[] routingHeaderBytes) {
		// Checks, in order: length, data type, originator, target, originator different from
		// target, then payload size. The first failing check returns false, so the debug log names
		// only that check.
		boolean isHeaderValid = false;
		VV_LOGGER.logDebug(TAG, "isHeaderValid invoked");

		if (routingHeaderBytes == null
				|| BT_ROUTING_HEADER_SIZE != routingHeaderBytes.length) {
			VV_LOGGER.logDebug(TAG, "header bytes NOT read yet");
			return isHeaderValid;
		}
		// The data type is checked before the address bytes, so a header with an unknown type is
		// logged as such even when its addresses are also wrong.
		byte dataTypeByte = routingHeaderBytes[BT_DATA_TYPE_INDEX];
		if (!(BT_NOTIFICATION_MESSAGE_DATA_TYPE == dataTypeByte
				|| BT_ENCRYPTED_INSTRUMENT_MESSAGE_DATA_TYPE == dataTypeByte || BT_INSTRUMENT_MESSAGE_DATA_TYPE == dataTypeByte)) {
			VV_LOGGER.logDebug(TAG, "Invalid datatype byte");
			return isHeaderValid;
		}

		byte originutorByte = routingHeaderBytes[BT_HEADER_ORIGINATOR_BYTE];
		byte targetByte = routingHeaderBytes[BT_HEADER_TARGET_BYTE];

		// Only the two address bytes pass, and the next check requires them to differ, so a valid
		// header runs from mobile to telemetry or from telemetry to mobile.
		if (!(BT_TELEMETRY_DATA_BYTE == originutorByte || BT_MOBILE_DATA_BYTE == originutorByte)) {
			VV_LOGGER.logDebug(TAG, "Invalid originator byte");
			return isHeaderValid;
		} else if (!(BT_MOBILE_DATA_BYTE == targetByte || BT_TELEMETRY_DATA_BYTE == targetByte)) {
			VV_LOGGER.logDebug(TAG, "Invalid target byte");
			return isHeaderValid;
		} else if (originutorByte == targetByte) {
			VV_LOGGER
					.logDebug(TAG,
							"Originator and target bytes should not be same");
			return isHeaderValid;
		}
		// The size must be between 1 and 506. A header that declares 0 is rejected the same way as
		// one that declares more than 506.
		int payloadSize = getPayloadSize(routingHeaderBytes);
		if (BT_MAX_PAYLOAD_SIZE < payloadSize || 0 >= payloadSize) {
			VV_LOGGER.logDebug(TAG,
					"Payload size should not exceed 506 : " + payloadSize);
			return isHeaderValid;
		}
		isHeaderValid = true;
		return isHeaderValid;
	}

	/**
	 * Helper function - encryption of message
	 * 
	 * @param dataPayload
	 *            data payload to encrypt
	 * @param routingHeaderBytes
	 *            Routing header bytes
	 * @return
	 */
	private byte[] encryptMessage(byte[] dataPayload, byte[] routingHeaderBytes) {
		// Writes pass 1 as the nonce counter argument to RfHeadEncryption.encrypt, while
		// decryptMessage passes 0; both values are handed over unchanged.
		final int writeNonceCounter = 1;
		VV_LOGGER.logDebug(TAG,
				"encryptMessage invoked");
		// Null inputs return NULL_BYTE_ARRAY and a SecurityException returns null; writeMessage
		// treats both as an encryption failure.
		if (null == dataPayload) {
			VV_LOGGER.logError(TAG, "Invalid payload for encryption",
					"" + BTResultCodes.BT_ERROR_GENERAL_ERROR.getValue());
			return NULL_BYTE_ARRAY;
		} else if (null == routingHeaderBytes) {
			VV_LOGGER
					.logError(TAG,
							"Invalid header as associated data",
							"" + BTResultCodes.BT_ERROR_GENERAL_ERROR
									.getValue());
			return NULL_BYTE_ARRAY;
		} else {
			try {
				// Fetched fresh on every call and stored in the field, replacing whatever instance
				// the field held before.
				m_rfHeadEncryption = RfHeadEncryption.getInstance(m_hostContext);
				if (null == m_rfHeadEncryption) {
					VV_LOGGER
							.logError(TAG,
									"encryptMessage: m_rfHeadEncryption is null",
									"" + BTResultCodes.BT_ERROR_GENERAL_ERROR
											.getValue());
					return NULL_BYTE_ARRAY;
				}

				return m_rfHeadEncryption.encrypt(dataPayload,
						writeNonceCounter, routingHeaderBytes);
			} catch (SecurityException se) {
				VV_LOGGER
						.logError(
								TAG,
								"SecurityException occured during message encryption: "
										+ VV_LOGGER.getExceptionMessage(se),
								"" + BTResultCodes.BT_ERROR_RECOVERABLE
										.getValue());
			}
		}

		// Reached only after a SecurityException.
		return null;
	}

	/**
	 * Helper function - decryption of message
	 * 
	 * @param dataPayload
	 *            data payload to decrypt
	 * @param routingHeaderBytes
	 *            Routing header bytes
	 * @return
	 */
	private byte[] decryptMessage(byte[] dataPayload, byte[] routingHeaderBytes) {
		// Returns NULL_BYTE_ARRAY on null input or a missing instance, and null after a
		// SecurityException. readMessage's length check turns both into BT_ERROR_DECRYPT_FAILED.
		VV_LOGGER.logDebug(TAG,
				"decryptMessage: " + bytesToHex(dataPayload));
		if (null == dataPayload) {
			VV_LOGGER.logError(TAG, "Invalid payload for decryption",
					"" + BTResultCodes.BT_ERROR_GENERAL_ERROR.getValue());
			return NULL_BYTE_ARRAY;
		} else if (null == routingHeaderBytes) {
			VV_LOGGER
					.logError(TAG,
							"Invalid header as associated data",
							"" + BTResultCodes.BT_ERROR_GENERAL_ERROR
									.getValue());
			return NULL_BYTE_ARRAY;
		} else {
			try {
				m_rfHeadEncryption = RfHeadEncryption.getInstance(m_hostContext);
				if (null == m_rfHeadEncryption) {
					VV_LOGGER
							.logError(TAG,
									"decryptMessage: m_rfHeadEncryption is null",
									"" + BTResultCodes.BT_ERROR_GENERAL_ERROR
											.getValue());
					return NULL_BYTE_ARRAY;
				}

				// A nonce counter of 0 is passed for decryption.
				byte[] decryptedData = m_rfHeadEncryption.decrypt(dataPayload,
						0, routingHeaderBytes);

				VV_LOGGER.logDebug(TAG, "decryptMessage decryptedData :"
						+ bytesToHex(decryptedData));
				return decryptedData;
			} catch (SecurityException se) {
				VV_LOGGER.logError(TAG,
						"SecurityException during message decryption "
								+ VV_LOGGER.getExceptionMessage(se),
						"" + BTResultCodes.BT_ERROR_RECOVERABLE
								.getValue());
			}
		}

		// Reached only after a SecurityException.
		return null;
	}

	/**
	 * Helper function - Reads the Routing Header
	 * 
	 * @return
	 */
	private byte[] getRoutingHeader(int timeOutInMilliSeconds)
			throws BTAdapterException {
		// Returns the bytes of one 6-byte readData request, or NULL_BYTE_ARRAY when the read
		// reported no bytes. Callers check the result with isHeaderValid, and a BTAdapterException
		// from readData passes through unchanged.
		byte[] routingHeaderBytes = NULL_BYTE_ARRAY;
		BTData response = new BTData();

		VV_LOGGER.logDebug(TAG, "getRoutingHeader invoked");
		response = readData(BT_ROUTING_HEADER_SIZE, timeOutInMilliSeconds);
		if (response != null && response.getBTDataSize() > 0) {
			routingHeaderBytes = response.getBTDataBytes();
		}
		return routingHeaderBytes;
	}

	/**
	 * Helper function - Reads the payload of the message
	 * 
	 * @param routingHeaderBytes
	 * @return
	 */
	private byte[] getMessagePayload(final byte[] routingHeaderBytes,
			int timeOutInMilliSeconds) throws BTAdapterException {
		VV_LOGGER.logDebug(TAG, "getMessagePayload invoked");
		byte[] payLoadBytes = NULL_BYTE_ARRAY;
		// Returns NULL_BYTE_ARRAY for a malformed header or an out-of-range size; readMessage then
		// falls back to getLastBTError.
		if (null == routingHeaderBytes
				|| BT_ROUTING_HEADER_SIZE != routingHeaderBytes.length) {
			VV_LOGGER
					.logError(
							TAG,
							"Invalid routing header in getMessagePayload ",
							"" + BTResultCodes.BT_ERROR_GENERAL_ERROR
									.getValue());
		} else {
			int payLoadSize = getPayloadSize(routingHeaderBytes);
			if (BT_MAX_PAYLOAD_SIZE < payLoadSize || 0 >= payLoadSize) {
				VV_LOGGER.logError(TAG,
						"getMessagePayload: invalid payload size",
						"" + BTResultCodes.BT_ERROR_GENERAL_ERROR.getValue());
			} else {
				// The payload is fetched as a separate request, sized from the header and using
				// the same timeout.
				BTData response = readData(payLoadSize, timeOutInMilliSeconds);
				if ((null != response) && (response.getBTDataSize() > 0)) {
					// Success clears any header kept from an earlier timeout, a timeout keeps this
					// one, and any other failure leaves m_storedHeader as it was. The field is
					// static, so a kept header is shared by every instance.
					payLoadBytes = response.getBTDataBytes();

					// Reset stored header since the payload for it was read.
					m_storedHeader = null;

				} else if ((null != response)
						&& (BTResultCodes.BT_ERROR_READ_TIMED_OUT.getValue() == response
								.getBTDataSize())) {
					// Store header since we have read the routing header and
					// the payload alone times out.
					m_storedHeader = routingHeaderBytes;
				}
			}
		}
		return payLoadBytes;
	}

	/**
	 * Gets the payload size of the Messages
	 * 
	 * @param header
	 *            Routing Header bytes
	 * @return Payload size
	 */
	private int getPayloadSize(byte[] header) {
		// Little-endian: index 5 is the high byte and index 4 the low byte, each masked to 0..255.
		// Bytes 0x02 0x01 give 0x0102 = 258. Anything other than a 6-byte array gives 0, which
		// every caller rejects with its 0 >= size check.
		int size = 0;
		if (header != null && BT_ROUTING_HEADER_SIZE == header.length)
			size = ((header[BT_PAYLOAD_SIZE_INDEX + 1] & 0xFF) << 8 | (header[BT_PAYLOAD_SIZE_INDEX] & 0xFF));
		return size;
	}

	/**
	* Converts byte array into hex string
	* 
	* @param bytes
	*            bytes to convert
	* @return String
	*/
	private static String bytesToHex(byte[] bytes) {
		char[] hexArray;
		char[] hexChars;
		int counter;
		String hex;
		// Returns BLANK_STRING for null, so logging calls can pass results that may be null.
		if (null == bytes) {
			return BLANK_STRING;
		}
		hexArray = "0123456789ABCDEF".toCharArray();
		hexChars = new char[bytes.length * 2];
		for (counter = 0; counter < bytes.length; counter++) {
			// Masking first keeps negative bytes in 0..255. Each byte becomes two uppercase
			// digits, high nibble first, so TEST_BYTES gives 11061D310200.
			int tempValue = bytes[counter] & 0xFF;
			hexChars[counter * 2] = hexArray[tempValue >>> 4];
			hexChars[counter * 2 + 1] = hexArray[tempValue & 0x0F];
		}
		hex = new String(hexChars);
		return hex;
	}

	/**
	 * Reads specified number of bytes from the associated Bluetooth device and
	 * generates a BTData object.
	 * 
	 * @param bytesToRead
	 *            The size of the data to be read from the BT Adapter.
	 * @return BTData
	 */
	public BTData readData(int bytesToRead, int timeOutInMilliSeconds)
			throws BTAdapterException {
		// Holds the read lock only around the connect thread call. Afterwards it records the size
		// as the last BT error and turns BT_ERROR_REMOTE_CONNECTION_FAILED into the RF-head-off
		// exception; the lock is always released before any exception is thrown.
		BTData readBuffer = new BTData();

		VV_LOGGER.logDebug(TAG,
				"readData() invokedto read from the socket with timeout = "
						+ timeOutInMilliSeconds);

		// A failed acquire returns BT_ERROR_ACQUIRING_LOCK_FAILED without touching m_lastBtError.
		if (BTCommunicationLock.BT_LOCK_ERROR == acquireReadLock()) {
			VV_LOGGER
					.logWarn(
							TAG,
							"Acquiring read Lock failed",
							"" + BTResultCodes.BT_ERROR_RECOVERABLE
									.getValue());

			readBuffer.data = null;
			readBuffer.size = BTResultCodes.BT_ERROR_ACQUIRING_LOCK_FAILED
					.getValue();
		} else if (BT_MAX_BUFFER_SIZE < bytesToRead) {
			// Requests above 512 are refused before the connection check, so they return a code
			// rather than throwing.
			readBuffer.data = null;
			readBuffer.size = BTResultCodes.BT_ERROR_INVALID_BUFFER.getValue();
			VV_LOGGER.logError(TAG, "readData invalid buffer size",
					"" + BTResultCodes.BT_ERROR_GENERAL_ERROR.getValue());
			releaseReadLock();
			return readBuffer;
		} else {
			// No thread means the link is gone. Callers receive BT_RF_HEAD_DISCONNECTED_EXCEPTION
			// and map it to BT_ERROR_NO_CONNECTION.
			if (m_connectThread == null) {
				releaseReadLock();
				throw new BTAdapterException(
						BT_RF_HEAD_DISCONNECTED_EXCEPTION);
			}
			// A zero-byte request never reaches the thread and yields BT_ERROR_INVALID_PARAM.
			// getRFHeadSessionSeed and getConfirmEncryptionResponse end up here when the declared
			// size is 1, because they ask for the size minus 1.
			if (bytesToRead != 0) {
				readBuffer = m_connectThread.readData(bytesToRead,
						timeOutInMilliSeconds);
			} else {
				readBuffer.data = null;
				readBuffer.size = BTResultCodes.BT_ERROR_INVALID_PARAM
						.getValue();
			}
			// Released before the result is inspected, so the exception below never leaves the
			// lock held.
			releaseReadLock();
			// Successes are recorded too, so after a good read m_lastBtError holds a positive byte
			// count rather than a code.
			if (null != readBuffer) {
				setLastBTError(readBuffer.size);
			}
			// A -2 from the thread is the only code turned into an exception here; every other
			// code comes back in the size field.
			if (null != readBuffer
					&& BTResultCodes.BT_ERROR_REMOTE_CONNECTION_FAILED
							.getValue() == readBuffer.getBTDataSize()) {
				throw new BTAdapterException(BT_RF_HEAD_OFF_EXCEPTION);
			}
		}
		return readBuffer;
	}

	/**
	 * readData is the only caller of this setter in this class.
	 */
	public void setLastBTError(int lastBtError) {
		this.m_lastBtError = lastBtError;
	}

	public int getLastBTError() {
		return m_lastBtError;
	}

	/**
	 * Notifies the user of Bluetooth related events or errors.
	 */
	public native void reverseCallBack(int statusCode);

	/**
	 * Notifies the user of Bluetooth related events or errors.
	 * 
	 * @param connectStatusValue
	 *            Error code related to the event
	 * @param locksToRelease
	 *            BTCommunicationLock value of the locks to release
	 */
	public void executeCallBack(int connectStatusValue, int locksToRelease) {
		// Central completion step. It releases the locks named by locksToRelease, then either runs
		// the post-connect handshake (for a connection-success or already-exists status) or resets
		// the connect thread (for any other status). Finally it releases s_lock and reports the
		// possibly rewritten status. The handshake reads the socket with one-second sleeps between
		// tries, so this call can block for a long time.
		VV_LOGGER.logDebug(TAG,
				"executeCallBack is invoked :: " + connectStatusValue);
		// Release acquired locks before callback

		if (BTCommunicationLock.BT_ALL_LOCKED.getValue() == locksToRelease) {
			// The locks are released first so that readData and writeData, used by the handshake
			// below, can take them again.
			releaseWriteLock();
			releaseReadLock();
		} else if (BTCommunicationLock.BT_READ_LOCKED.getValue() == locksToRelease) {
			releaseReadLock();
		} else if (BTCommunicationLock.BT_WRITE_LOCKED.getValue() == locksToRelease) {
			releaseWriteLock();
		} else {
			// No locks to be released
		}

		// Don't reset connect thread, if bonding dialog is active and RF head
		// is found,
		// as it may serve purpose when pairing is success.
		if (BTResultCodes.BT_ERROR_DEVICE_OFF.getValue() == connectStatusValue
				&& m_isBondingDialogLaunched) {
			// While a pairing dialog is active, a DEVICE_OFF status is dropped: no reset, no
			// callback, and s_lock is not released. The bond state receiver's later
			// executeCallBack releases it and reports the pairing outcome.
			VV_LOGGER.logDebug(TAG, "Wait for pairing result");
		} else {
			// The handshake order is fixed: self-identify, then session key, then confirm
			// encryption with host event logging. A step is skipped when its static flag shows it
			// is already done, and any failure disconnects and rewrites connectStatusValue.
			if ((BTResultCodes.BT_CONNECTION_SUCCESS.getValue() == connectStatusValue ||
					 BTResultCodes.BT_CONNECTION_ALREADY_EXISTS.getValue() == connectStatusValue)) {
				if (!m_selfIdentifyValidated) {
					try {
						// validateSelfIdentifyMessage disconnects on its own when it fails, and
						// the check after this block disconnects again before reporting
						// BT_ERROR_SESSION_CREATE_FAILED.
						if (!validateSelfIdentifyMessage()) {
							VV_LOGGER.logError(TAG,
									"Self Identify Message failed",
									"" + BTResultCodes.BT_ERROR_GENERAL_ERROR
											.getValue());
							// Connection success but Self identify failed.
							m_selfIdentifyValidated = false;
						} else {
							VV_LOGGER.logInfo(TAG,
									"Self Identify Message successful");
							m_selfIdentifyValidated = true;
						}
					} catch (BTAdapterException e) {
						// Exceptions map as in readMessage, but the status set here is overwritten
						// by BT_ERROR_SESSION_CREATE_FAILED (-25) in the next check, because the
						// flag is false. A self-identify exception therefore always reports -25.
						m_selfIdentifyValidated = false;
						if (isRFHeadOffException(e)) {
							VV_LOGGER
									.logError(
											TAG,
											"validateSelfIdentifyMessage failed "
													+ "since RF head is turned OFF "
													+ VV_LOGGER
															.getExceptionMessage(e),
											"" + BTResultCodes.BT_ERROR_RECOVERABLE
													.getValue());
							connectStatusValue = BTResultCodes.BT_ERROR_DEVICE_OFF
									.getValue();
						} else if (isRFHeadDisconnectedException(e)) {
							VV_LOGGER
									.logError(
											TAG,
											"validateSelfIdentifyMessage failed since RF head is disconnected "
													+ VV_LOGGER
															.getExceptionMessage(e),
											"" + BTResultCodes.BT_ERROR_GENERAL_ERROR
													.getValue());
							connectStatusValue = BTResultCodes.BT_ERROR_NO_CONNECTION
									.getValue();
						} else {
							VV_LOGGER
									.logError(
											TAG,
											"validateSelfIdentifyMessage failed due to generic error "
													+ VV_LOGGER
															.getExceptionMessage(e),
											"" + BTResultCodes.BT_ERROR_GENERAL_ERROR
													.getValue());
							connectStatusValue = BTResultCodes.BT_ERROR_GENERAL_ERROR
									.getValue();
						}
						btaDisconnectFromRfHead(BT_DISCONNECT_HANDLE);
					}
				}
				if (!m_selfIdentifyValidated) {
					/**
					 * Self identify failed, we are closing the connection and
					 * reporting session create failure.
					 */
					connectStatusValue = BTResultCodes.BT_ERROR_SESSION_CREATE_FAILED
							.getValue();
					btaDisconnectFromRfHead(BT_DISCONNECT_HANDLE);
				} else if (m_sessionKeyEstablished == false) {
					// establishSessionKey only exchanges seeds and derives the key.
					// m_sessionKeyEstablished becomes true only when confirmEncryption succeeds
					// below.
					try {
						// establishSessionKey() throws BTAdapterException due to
						// writeData
						if (!establishSessionKey()) {
							VV_LOGGER
									.logError(
											TAG,
											"establishSessionKey failed",
											"" + BTResultCodes.BT_ERROR_GENERAL_ERROR
													.getValue());
							connectStatusValue = BTResultCodes.BT_ERROR_SESSION_CREATE_FAILED
									.getValue();
							btaDisconnectFromRfHead(BT_DISCONNECT_HANDLE);
						} else {
							try {
								byte confirmEncryptionResult;
								// This branch is entered with the flag false, so
								// confirmEncryption's early REJECTED return does not apply; a
								// successful confirmation then sends the telem state update before
								// returning.
								confirmEncryptionResult = confirmEncryption();

								// Host events are logged only after encryption is confirmed, so
								// they go out encrypted through writeMessage. A false result is
								// only logged and does not change the reported status, while an
								// exception is handled by the catch below with a disconnect.
								if (confirmEncryptionResult == BT_CONFIRM_ENCRYPTION_SUCCESS) {
									VV_LOGGER.logDebug(TAG,
											"confirmEncryption successful : "
													+ confirmEncryptionResult);
									// Log host events
									if (!logHostEvents()) {
										VV_LOGGER.logDebug(TAG,
												"Host events logging failed");
									} else {
										VV_LOGGER.logDebug(TAG,
												"Host events logging successful");
									}
									/*
									 * Session create success is reported only
									 * if a callback is specified.
									 */
									if (m_bluetoothConnectCallback != null) {
										// Without a callback, the status stays
										// BT_CONNECTION_SUCCESS or BT_CONNECTION_ALREADY_EXISTS
										// and goes to reverseCallBack.
										connectStatusValue = BTResultCodes.BT_SESSION_CREATE_SUCCESS
												.getValue();
									}
								} else {
									if (confirmEncryptionResult == BT_CONFIRM_ENCRYPTION_REJECTED) {
										VV_LOGGER.logDebug(TAG,
												"confirmEncryption rejected");
									} else {
										VV_LOGGER
												.logError(
														TAG,
														"confirmEncryption failed- "
																+ "The userprovided an invalid "
																+ "security/Pairing/PIN code: ",
														"" + BTResultCodes.BT_ERROR_ENCRYPTION_FAILED_INVALID_PIN
																.getValue());
									}
									// A rejected and an invalid confirmation end the same way:
									// BT_ERROR_CONFIRM_ENCRYPTION_FAILED, the QR code file
									// deletion call, then a disconnect. Only the log line differs.
									// The QR code is kept when the head gave no status.
									connectStatusValue = BTResultCodes.BT_ERROR_CONFIRM_ENCRYPTION_FAILED
											.getValue();
									if (confirmEncryptionResult != BT_CONFIRM_ENCRYPTION_NOT_ANSWERED) {
										m_rfHeadEncryption.deleteQRCodeFile();
									}
									btaDisconnectFromRfHead(BT_DISCONNECT_HANDLE);
								}
							} catch (BTAdapterException e) {
								// Exceptions from confirmEncryption, updateTelemState or
								// logHostEvents all land here and are mapped like readMessage's,
								// followed by a disconnect.
								if (isRFHeadOffException(e)) {
									VV_LOGGER
											.logError(
													TAG,
													"confirmEncryption: failed"
															+ " since RF head is OFF "
															+ VV_LOGGER
																	.getExceptionMessage(e),
													"" + BTResultCodes.BT_ERROR_GENERAL_ERROR
															.getValue());
									connectStatusValue = BTResultCodes.BT_ERROR_DEVICE_OFF
											.getValue();
								} else if (isRFHeadDisconnectedException(e)) {
									VV_LOGGER
											.logError(
													TAG,
													"confirmEncryption: failed"
															+ " since RF head is disconnected "
															+ VV_LOGGER
																	.getExceptionMessage(e),
													"" + BTResultCodes.BT_ERROR_GENERAL_ERROR
															.getValue());
									connectStatusValue = BTResultCodes.BT_ERROR_NO_CONNECTION
											.getValue();
								} else {
									VV_LOGGER
											.logError(
													TAG,
													"confirmEncryption: "
															+ "BTAdapterException occured : "
															+ VV_LOGGER
																	.getExceptionMessage(e),
													"" + BTResultCodes.BT_ERROR_GENERAL_ERROR
															.getValue());
									connectStatusValue = BTResultCodes.BT_ERROR_GENERAL_ERROR
											.getValue();
								}
								btaDisconnectFromRfHead(BT_DISCONNECT_HANDLE);
							}
						}
					} catch (SecurityException se) {
						// A SecurityException from establishSessionKey's RfHeadEncryption calls is
						// reported as BT_ERROR_SYSTEM_ERROR and ends the connection.
						VV_LOGGER.logError(TAG,
								"SecurityException occured: "
										+ VV_LOGGER.getExceptionMessage(se),
								"" + BTResultCodes.BT_ERROR_SYSTEM_ERROR.getValue());
						connectStatusValue = BTResultCodes.BT_ERROR_SYSTEM_ERROR
								.getValue();
						btaDisconnectFromRfHead(BT_DISCONNECT_HANDLE);
					} catch (BTAdapterException e) {
						// Exceptions from establishSessionKey's own reads and writes are mapped
						// the same way as in the confirm step.
						if (isRFHeadOffException(e)) {
							VV_LOGGER
									.logError(
											TAG,
											"executeCallback: BTAdapterException occured since RF head is "
													+ "OFF "
													+ VV_LOGGER
															.getExceptionMessage(e),
											"" + BTResultCodes.BT_ERROR_GENERAL_ERROR
													.getValue());
							connectStatusValue = BTResultCodes.BT_ERROR_DEVICE_OFF
									.getValue();
						} else if (isRFHeadDisconnectedException(e)) {
							VV_LOGGER
									.logError(
											TAG,
											"executeCallback: BTAdapterException occured since RF head is "
													+ "disconnected "
													+ VV_LOGGER
															.getExceptionMessage(e),
											"" + BTResultCodes.BT_ERROR_GENERAL_ERROR
													.getValue());
							connectStatusValue = BTResultCodes.BT_ERROR_NO_CONNECTION
									.getValue();
						} else {
							VV_LOGGER
									.logError(
											TAG,
											"executeCallback: BTAdapterException occured : "
													+ VV_LOGGER
															.getExceptionMessage(e),
											"" + BTResultCodes.BT_ERROR_GENERAL_ERROR
													.getValue());
							connectStatusValue = BTResultCodes.BT_ERROR_GENERAL_ERROR
									.getValue();
						}
						btaDisconnectFromRfHead(BT_DISCONNECT_HANDLE);
					}
				} else if (m_bluetoothConnectCallback != null) {
					/*
					 * Session create success is reported only if a callback is
					 * specified.
					 */
					connectStatusValue = BTResultCodes.BT_SESSION_CREATE_SUCCESS
							.getValue();
				}
			} else if (!resetConnectThread()) {
				// Any status other than the two connection results drops the connect thread
				// reference. If both locks cannot be taken, the status becomes
				// BT_ERROR_ACQUIRING_LOCK_FAILED.
				VV_LOGGER.logWarn(TAG,
						"executeCallBack: reset connect Thread failed",
						"" + BTResultCodes.BT_ERROR_RECOVERABLE.getValue());
				connectStatusValue = BTResultCodes.BT_ERROR_ACQUIRING_LOCK_FAILED
						.getValue();
			}

			// Released whether or not the handshake succeeded, so another btaConnectWithRFHead
			// waiting on s_lock can go ahead once this result is out.
			if (s_lock.isLocked())
				s_lock.unlock();

			// A callback given to btaConnectWithRFHead takes precedence; reverseCallBack is the
			// native path used when none was given.
			if (m_bluetoothConnectCallback != null) {
				m_bluetoothConnectCallback.onConnectCB(connectStatusValue);
			} else {
				reverseCallBack(connectStatusValue);
			}
		}
	}

	/**
	 * Helper function - decode the HostEventLog Response
	 * 
	 * @return
	 * @throws BTAdapterException
	 */
	private boolean getLogEventResponseStatus() throws BTAdapterException {
		// Reads one reply through readLogEventResponse and returns true only when index 6 holds
		// the log event response ID and index 7 holds SUCCESS. REJECTED, INVALID and any other
		// status all give false.
		byte[] logEventResponseBytes = readLogEventResponse();
		boolean logEventResponseStatus = false;
		if (logEventResponseBytes == null
				|| BT_LOG_EVENT_RESPONSE_SIZE != logEventResponseBytes.length) {
			return logEventResponseStatus;
		}

		// A buffer of any length other than 8, including NULL_BYTE_ARRAY from a failed wait, has
		// already returned false above.
		if (BT_LOG_EVENT_RESPONSE_ID != logEventResponseBytes[BT_LOG_EVENT_RESPONSE_BYTE]) {
			VV_LOGGER.logDebug(TAG,
					"getLogEventResponseStatus: incorrect response ID");
			return logEventResponseStatus;
		} else {
			if (logEventResponseBytes[BT_LOG_EVENT_RESPONSE_STATUS_BYTE] == BT_LOG_EVENT_RESPONSE_STATUS_SUCCESS) {
				VV_LOGGER.logDebug(TAG, " logs successfully written to RF head");
				logEventResponseStatus = true;
			} else if (BT_LOG_EVENT_RESPONSE_STATUS_REJECTED == logEventResponseBytes[BT_LOG_EVENT_RESPONSE_STATUS_BYTE]) {
				VV_LOGGER.logDebug(TAG, " logs rejected by RF head");
				logEventResponseStatus = false;
			} else if (BT_LOG_EVENT_RESPONSE_STATUS_INVALID == logEventResponseBytes[BT_LOG_EVENT_RESPONSE_STATUS_BYTE]) {
				VV_LOGGER.logDebug(TAG, " logs are invalid");
				logEventResponseStatus = false;
			}
		}

		return logEventResponseStatus;
	}

	/**
	 * Helper function - logs various host events to the RF head during startup
	 * 
	 * @return
	 * @throws BTAdapterException
	 */
	private boolean logHostEvents() throws BTAdapterException {
		// Five events go out in a fixed order, each written and then confirmed by its reply. The
		// first missing data, failed write or non-success reply stops the sequence, so true means
		// all five were accepted.
		boolean loggingStatus = false;
		int writeStatus;
		// Log Time Of day
		byte[] timeOfDayLogs = getHostEventBytes(BTLogEvent.TIME_OF_DAY);
		// writeMessage encrypts these messages once a session key is established, which is always
		// the case when executeCallBack calls this.
		if (null != timeOfDayLogs && 0 != timeOfDayLogs.length) {
			VV_LOGGER.logDebug(TAG,
					"logHostEvents: timeOfDayLogs: "
							+ bytesToHex(timeOfDayLogs));
			// Only BT_WRITE_SUCCESS (1) counts as success; any other code, such as
			// BT_ERROR_NO_CONNECTION, ends the sequence.
			writeStatus = writeMessage(timeOfDayLogs, BT_COMMUNICATION_TIMEOUT);
			if (BTResultCodes.BT_WRITE_SUCCESS.getValue() != writeStatus) {
				VV_LOGGER.logDebug(TAG, "logHostEvents write failed for"
						+ " TIME_OF_DAY logs");
				return loggingStatus;
			}

			// A BTAdapterException from the reply wait propagates to the caller instead of
			// becoming false.
			boolean logEventResponseStatus = getLogEventResponseStatus();

			if (!logEventResponseStatus) {
				VV_LOGGER.logDebug(TAG, "TIME_OF_DAY logging failed");
				return loggingStatus;
			} else {
				VV_LOGGER.logDebug(TAG, "TIME_OF_DAY logging successful");
			}
		} else {
			VV_LOGGER.logDebug(TAG,
					"logHostEvents: getHostEventBytes failed for"
							+ " TIME_OF_DAY logs");
			return loggingStatus;
		}

		// Log MOBILE_OS_VERSION
		byte[] versionLogs = getHostEventBytes(BTLogEvent.MOBILE_OS_VERSION);
		// The MOBILE_OS_VERSION, MOBILE_PLATFORM_ID, MOBILE_APP_VERSION and MOBILE_MODEL_ID steps
		// repeat the same write-then-confirm pattern, reusing versionLogs.
		if (null != versionLogs && 0 != versionLogs.length) {
			VV_LOGGER.logDebug(TAG,
					"logHostEvents: mobileOSVersionLogs: "
							+ bytesToHex(versionLogs));
			writeStatus = writeMessage(versionLogs, BT_COMMUNICATION_TIMEOUT);
			if (BTResultCodes.BT_WRITE_SUCCESS.getValue() != writeStatus) {
				return loggingStatus;
			}

			boolean logEventResponseStatus = getLogEventResponseStatus();

			if (!logEventResponseStatus) {
				VV_LOGGER.logDebug(TAG, "MOBILE_OS_VERSION logging failed");
				return loggingStatus;
			} else {
				VV_LOGGER.logDebug(TAG, "MOBILE_OS_VERSION logging successful");
			}
		} else {
			VV_LOGGER.logDebug(TAG,
					"logHostEvents: getHostEventBytes failed for"
							+ " MOBILE_OS_VERSION logs");
			return loggingStatus;
		}

		// Log MOBILE_PLATFORM_ID
		versionLogs = getHostEventBytes(BTLogEvent.MOBILE_PLATFORM_ID);
		if (null != versionLogs && 0 != versionLogs.length) {
			VV_LOGGER.logDebug(TAG,
					"logHostEvents: mobilePlatformIdLogs: "
							+ bytesToHex(versionLogs));

			writeStatus = writeMessage(versionLogs, BT_COMMUNICATION_TIMEOUT);
			if (BTResultCodes.BT_WRITE_SUCCESS.getValue() != writeStatus) {
				return loggingStatus;
			}

			boolean logEventResponseStatus = getLogEventResponseStatus();

			if (!logEventResponseStatus) {
				VV_LOGGER.logDebug(TAG, "MOBILE_PLATFORM_ID logging failed");
				return loggingStatus;
			} else {
				VV_LOGGER.logDebug(TAG,
						"MOBILE_PLATFORM_ID logging successful");
			}
		} else {
			VV_LOGGER.logDebug(TAG,
					"logHostEvents: getHostEventBytes failed for"
							+ " MOBILE_PLATFORM_ID logs");
			return loggingStatus;
		}

		// Log MOBILE_APP_VERSION
		versionLogs = getHostEventBytes(BTLogEvent.MOBILE_APP_VERSION);
		if (null != versionLogs && 0 != versionLogs.length) {
			VV_LOGGER.logDebug(TAG,
					"logHostEvents: mobileAppVersionLogs: "
							+ bytesToHex(versionLogs));
			writeStatus = writeMessage(versionLogs, BT_COMMUNICATION_TIMEOUT);
			if (BTResultCodes.BT_WRITE_SUCCESS.getValue() != writeStatus) {
				return loggingStatus;
			}

			boolean logEventResponseStatus = getLogEventResponseStatus();

			if (!logEventResponseStatus) {
				VV_LOGGER.logDebug(TAG, "MOBILE_APP_VERSION logging failed");
				return loggingStatus;
			} else {
				VV_LOGGER
						.logDebug(TAG, "MOBILE_APP_VERSION logging successful");
			}
		} else {
			VV_LOGGER.logDebug(TAG,
					"logHostEvents: getHostEventBytes failed for"
							+ " MOBILE_APP_VERSION logs");
			return loggingStatus;
		}

		// Log MOBILE_MODEL_ID
		versionLogs = getHostEventBytes(BTLogEvent.MOBILE_MODEL_ID);
		if (null != versionLogs && 0 != versionLogs.length) {
			VV_LOGGER.logDebug(TAG,
					"logHostEvents: mobileModelIdLogs: "
							+ bytesToHex(versionLogs));
			writeStatus = writeMessage(versionLogs, BT_COMMUNICATION_TIMEOUT);
			if (BTResultCodes.BT_WRITE_SUCCESS.getValue() != writeStatus) {
				return loggingStatus;
			}

			boolean logEventResponseStatus = getLogEventResponseStatus();

			if (!logEventResponseStatus) {
				VV_LOGGER.logDebug(TAG, "MOBILE_MODEL_ID logging failed");
				return loggingStatus;
			} else {
				VV_LOGGER.logDebug(TAG, "MOBILE_MODEL_ID logging successful");
				// Only this last step sets the result, so true requires every earlier step to have
				// passed.
				loggingStatus = true;
			}
		} else {
			VV_LOGGER.logDebug(TAG,
					"logHostEvents: getHostEventBytes failed for"
							+ " MOBILE_MODEL_ID logs");
			return loggingStatus;
		}

		return loggingStatus;

	}

	/**
	 * Helper function - returns routing header and payload for a passed event
	 * type. The payload contains the host event message ID, the event type and
	 * the event data.
	 * 
	 * @param eventType
	 *            Type of BTLogEvent
	 * @return
	 */
	@SuppressLint("SimpleDateFormat")
	private byte[] getHostEventBytes(BTLogEvent eventType) {
		// Builds a complete message: a 6-byte header from mobile to telemetry with the plain
		// instrument type, then the 3 known bytes and the event text. Returns NULL_BYTE_ARRAY when
		// there is no text or the text exceeds 250 bytes.
		VV_LOGGER.logDebug(TAG, "getHostEventBytes invoked: " + eventType);

		// The size bytes at indexes 4 and 5 start at 0 and are filled below; byte 1 is the same
		// for every host event.
		byte[] routingHeaderBytes = { BT_MOBILE_DATA_BYTE, 7,
				BT_INSTRUMENT_MESSAGE_DATA_TYPE, BT_TELEMETRY_DATA_BYTE, 0x0,
				0x0 };
		String data = null;

		if (BTLogEvent.TIME_OF_DAY == eventType) {
			// Date Format: Month/Day/Year Hour:Minute:Seconds
			SimpleDateFormat sdf = new SimpleDateFormat(PRIRIREX_TIME_FORMAT);
			// Formatting in UTC makes the logged time independent of the phone's own time zone
			// setting.
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			data = sdf.format(new Date());
		} else if (BTLogEvent.MOBILE_OS_VERSION == eventType) {
			data = PRIRIREX_MOBILE_OS + " " + Build.VERSION.RELEASE;
		} else if (BTLogEvent.MOBILE_PLATFORM_ID == eventType) {
			// Sent as decimal text, so a two-digit level becomes 2 data bytes and a 5-byte
			// payload.
			data = Integer.toString(Build.VERSION.SDK_INT);
		} else if (BTLogEvent.MOBILE_MODEL_ID == eventType) {
			data = Build.MODEL;
		} else if (BTLogEvent.MOBILE_APP_VERSION == eventType) {
			try {
				// A NameNotFoundException or a null versionName leaves data null, which makes
				// logHostEvents stop at the app version step.
				PackageInfo pInfo = m_hostContext.getPackageManager()
						.getPackageInfo(m_hostContext.getPackageName(), 0);
				data = pInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				VV_LOGGER.logDebug(TAG, "MOBILE_APP_VERSION not found : " + e.getMessage());
			}
		}

		if (null == data) {
			VV_LOGGER.logDebug(TAG, "No data to log");
			return NULL_BYTE_ARRAY;
		}

		// Uses the platform default charset (UTF-8 on Android), so non-ASCII text takes more bytes
		// than characters; the 250 limit applies to bytes.
		byte[] byteData = data.getBytes();
		if (BT_MAX_LOG_SIZE < byteData.length) {
			VV_LOGGER.logDebug(TAG, "Log data size should not exceed 250");
			return NULL_BYTE_ARRAY;
		}

		/**
		 * 3 for 2 byte EventType(0x02 0x18) and 1 byte Nvid(0x80 - 0x84)
		 */
		int payloadSize = byteData.length + BT_LOG_EVENT_KNOWN_PAYLOAD_SIZE;
		// For payloads up to 255 this gives one byte, which lands at header index 4 while index 5
		// keeps its initial 0. A TIME_OF_DAY log of 19 bytes gives 22 = 0x16, so the header size
		// bytes are 0x16 0x00.
		byte[] payloadSizeBytes = getPayloadSizeBytes(payloadSize);
		if (null == payloadSizeBytes || 0 == payloadSizeBytes.length) {
			VV_LOGGER.logDebug(TAG, "Invalid payload size bytes");
			return NULL_BYTE_ARRAY;
		}
		VV_LOGGER.logDebug(TAG, "getHostEventBytes payload size bytes : "
				+ bytesToHex(payloadSizeBytes));
		// Always copies to offset 4; a two-byte result would fill indexes 4 and 5, low byte first.
		System.arraycopy(payloadSizeBytes, 0, routingHeaderBytes,
				BT_ROUTING_HEADER_SIZE - 2, payloadSizeBytes.length);

		byte[] logpayLoadBytes = new byte[payloadSize];

		// Payload layout: message ID low byte, message ID high byte, event byte, then the text
		// starting at index 3.
		logpayLoadBytes[0] = BT_LOG_HOST_EVENT_MESSAGE_LSB;
		logpayLoadBytes[1] = BT_LOG_HOST_EVENT_MESSAGE_MSB;

		if (BTLogEvent.TIME_OF_DAY == eventType) {
			logpayLoadBytes[2] = BT_TIME_OF_DAY_EVENT;
		} else if (BTLogEvent.MOBILE_OS_VERSION == eventType) {
			logpayLoadBytes[2] = BT_MOBILE_OS_VERSION_EVENT;
		} else if (BTLogEvent.MOBILE_PLATFORM_ID == eventType) {
			logpayLoadBytes[2] = BT_MOBILE_PLATFORM_ID_EVENT;
		} else if (BTLogEvent.MOBILE_APP_VERSION == eventType) {
			logpayLoadBytes[2] = BT_MOBILE_APP_VERSION_EVENT;
		} else if (BTLogEvent.MOBILE_MODEL_ID == eventType) {
			logpayLoadBytes[2] = BT_MOBILE_MODEL_ID_EVENT;
		}

		System.arraycopy(byteData, 0, logpayLoadBytes,
				BT_LOG_EVENT_KNOWN_PAYLOAD_SIZE, byteData.length);

		// Total length is 6 plus the payload: 28 bytes for a TIME_OF_DAY log.
		byte[] timeStampdMessage = new byte[routingHeaderBytes.length
				+ logpayLoadBytes.length];
		System.arraycopy(routingHeaderBytes, 0, timeStampdMessage, 0,
				routingHeaderBytes.length);
		System.arraycopy(logpayLoadBytes, 0, timeStampdMessage,
				routingHeaderBytes.length, logpayLoadBytes.length);
		return timeStampdMessage;
	}

	/**
	 * Helper function - returns payload size in bytes
	 * 
	 * @param payloadSize
	 *            integer
	 * @return bytes of the payload size
	 */
	private byte[] getPayloadSizeBytes(int payloadSize) {
		VV_LOGGER.logDebug(TAG, "getPayloadSizeBytes invoked");
		// Turns the size into lowercase hex text, padded to an even number of digits, and then
		// into bytes, low byte first. 13 gives d, then 0d, then {0x0D}; 260 gives 104, then 0104,
		// then {0x04, 0x01}.
		String payloadSizeString = Integer.toString(payloadSize, BT_HEX_RADIX);
		if (payloadSizeString == null) {
			return NULL_BYTE_ARRAY;
		} else {
			if (payloadSizeString.length() % 2 != 0) {
				payloadSizeString = "0" + payloadSizeString;
			}
		}
		return getByteArrayLittleEndian(payloadSizeString);

	}

	/**
	 * Helper function - returns Little Endian bytes
	 * 
	 * @param hexStr
	 *            passed string
	 * @return equivalent byte array
	 */
	private byte[] getByteArrayLittleEndian(final String hexStr) {
		int len;
		byte[] retval;
		if (hexStr == null) {
			return NULL_BYTE_ARRAY;
		} else {
			len = hexStr.length();
			retval = new byte[len / 2];
			for (int i = 0; i < len; i += 2) {
				// Walks the hex text two digits at a time and fills the result from its end, which
				// reverses the byte order. An odd-length string would make charAt(i + 1) throw;
				// the padding in getPayloadSizeBytes prevents that.
				retval[len / 2 - 1 - i / 2] = (byte) ((Character.digit(
						hexStr.charAt(i), BT_HEX_RADIX) << 4) + Character.digit(
						hexStr.charAt(i + 1), BT_HEX_RADIX));
			}
			return retval;
		}
	}

	/**
	 * @return m_firmwareVersionMinor
	 */
	public int getRfheadFirmwareVersionMinor() {
		return m_firmwareVersionMinor;
	}

	/**
	 * @return m_firmwareVersionMajor
	 */
	public int getRfheadFirmwareVersionMajor() {
		return m_firmwareVersionMajor;
	}

	/**
	 * @return m_executingImage
	 */
	public int getExecutingImageType() {
		return m_executingImage;
	}

	/**
	 * @return m_platformID
	 */
	public int getRfheadFirmwarePlatformID() {
		return m_platformID;
	}

	/**
	 * Getter for the private field to access the battery level information from
	 * the firmware.
	 * 
	 * @return m_batteryChargeLevel
	 */
	public int getRfheadBatteryLevel() {
		// A BTBatteryLevel value: 1 for medium, 2 for low, or -1 until a self-identify reply
		// reports one.
		return m_batteryChargeLevel;
	}

	/**
	 * 
	 * @return
	 * @throws BTAdapterException
	 */
	private byte confirmEncryption() throws BTAdapterException {

		// Sends the confirm-encryption request unencrypted through writeData, waits for the reply
		// header, then checks the response ID and the status byte. On success it marks the session
		// key as established and sends the telem state update. A refusal returns the head's status
		// byte; every other failure path returns BT_CONFIRM_ENCRYPTION_NOT_ANSWERED.
		VV_LOGGER.logDebug(TAG, "confirmEncryption invoked");
		if (m_sessionKeyEstablished) {
			return BT_CONFIRM_ENCRYPTION_REJECTED;
		}
		// The declared payload is 0x12 = 18 bytes: the 2-byte message ID plus 16 bytes. This
		// matches the message only when encryptAesCustom returns 16 bytes.
		final byte[] ConfirmEncryption = { BT_MOBILE_DATA_BYTE, 2,
				BT_INSTRUMENT_MESSAGE_DATA_TYPE, BT_TELEMETRY_DATA_BYTE, 0x12,
				0x0 };
		final byte[] ConfirmEncryptionMessageID = { 2, 32 };
		// Sixteen zero bytes are encrypted with encryptAesCustom and sent as the payload; only the
		// status byte of the reply is checked afterwards.
		final byte[] ConfirmEncryptionPayload = new byte[] { 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		m_rfHeadEncryption = RfHeadEncryption.getInstance(m_hostContext);
		if (null == m_rfHeadEncryption) {
			VV_LOGGER.logError(TAG,
					"RFHead Encryption instance is NULL  in confirmEncryption ",
					"" + BTResultCodes.BT_ERROR_GENERAL_ERROR.getValue());
			return BT_CONFIRM_ENCRYPTION_NOT_ANSWERED;
		} else {
			final byte[] encryptedPayload = m_rfHeadEncryption
					.encryptAesCustom(ConfirmEncryptionPayload);
			if (null == encryptedPayload) {
				VV_LOGGER.logError(TAG,
						"Encrypted payload is NULL  in confirmEncryption",
						"" + BTResultCodes.BT_ERROR_GENERAL_ERROR.getValue());
				return BT_CONFIRM_ENCRYPTION_NOT_ANSWERED;
			} else {
				// Prepare the confirm encryption message
				byte[] encryptedMessage = new byte[ConfirmEncryption.length
						+ ConfirmEncryptionMessageID.length
						+ encryptedPayload.length];

				VV_LOGGER.logDebug(TAG,
						"confirmEncryption: encryptedMessage :: "
								+ bytesToHex(encryptedPayload));
				// Copy Routing header
				System.arraycopy(ConfirmEncryption, 0, encryptedMessage, 0,
						ConfirmEncryption.length);
				// Copy Message ID
				System.arraycopy(ConfirmEncryptionMessageID, 0,
						encryptedMessage, ConfirmEncryption.length,
						ConfirmEncryptionMessageID.length);
				// Copy Payload
				System.arraycopy(encryptedPayload, 0, encryptedMessage,
						ConfirmEncryption.length
								+ ConfirmEncryptionMessageID.length,
						encryptedPayload.length);

				VV_LOGGER.logDebug(TAG,
						"confirmEncryption finalPayload to write : "
								+ bytesToHex(encryptedMessage));

				int status = writeData(encryptedMessage,
						BT_COMMUNICATION_TIMEOUT);
				if (BTResultCodes.BT_WRITE_SUCCESS.getValue() == status) {
					// Waits through up to 21 header reads for an instrument reply, plain or
					// encrypted, discarding other messages in between.
					byte[] routingHeaderBytes = getConfirmEncryptionRoutingHeader();
					if (!isHeaderValid(routingHeaderBytes)) {
						VV_LOGGER
								.logDebug(TAG,
										"confirmEncryption routingHeaderBytes"
												+ " is NOT proper");
						return BT_CONFIRM_ENCRYPTION_NOT_ANSWERED;
					}
					// The reply payload is consumed in two parts: one byte for the response ID,
					// then payloadSize - 1 bytes whose first byte is the status.
					int payloadSize = getPayloadSize(routingHeaderBytes);

					if (BT_MAX_PAYLOAD_SIZE < payloadSize || 0 >= payloadSize) {
						VV_LOGGER.logDebug(TAG,
								"confirmEncryption invalid payload size");
						return BT_CONFIRM_ENCRYPTION_NOT_ANSWERED;
					}

					// If the response ID does not match, the rest of that payload is left unread
					// in the stream.
					byte responseID = readSingleByte();

					if (BT_CONFIRMENCRYPTION_RESPONSE_ID != responseID) {
						VV_LOGGER.logDebug(TAG, "confirmEncryption"
								+ " responseID is NOT "
								+ "BT_CONFIRMENCRYPTION_RESPONSE_ID");
						return BT_CONFIRM_ENCRYPTION_NOT_ANSWERED;
					}
					VV_LOGGER
							.logDebug(TAG, "confirmEncryption"
									+ " responseID is "
									+ "BT_CONFIRMENCRYPTION_RESPONSE_ID");
					byte[] confirmEncryptionResponse = getConfirmEncryptionResponse(payloadSize);

					if (confirmEncryptionResponse != null
							&& confirmEncryptionResponse.length > 0) {
						byte response = confirmEncryptionResponse[0];
						if (response == BT_CONFIRM_ENCRYPTION_SUCCESS) {
							// Set before updateTelemState so that its message goes out encrypted
							// through writeMessage, and cleared again if the update gets no
							// answer.
							m_sessionKeyEstablished = true;
							// Update Telem state
							if (updateTelemState()) {
								VV_LOGGER
										.logDebug(TAG,
												"confirmEncryption: updateTelemState successful");
								return BT_CONFIRM_ENCRYPTION_SUCCESS;
							} else {
								VV_LOGGER
										.logDebug(TAG,
												"confirmEncryption: updateTelemState failed");
								m_sessionKeyEstablished = false;
							}
						} else {
							return response;
						}
					} else {
						VV_LOGGER.logDebug(TAG,
								"ConfirmEncryption - getConfirmEncryptionResponse"
										+ " NOT proper");
					}
				}
			}
		}
		// Reached for a failed write, a missing status byte and a failed update alike
		return BT_CONFIRM_ENCRYPTION_NOT_ANSWERED;

	}

	/**
	 * 
	 * @return
	 * @throws BTAdapterException
	 */
	private boolean updateTelemState() throws BTAdapterException {
		// Sends the telem state update, encrypted through writeMessage because confirmEncryption
		// has just set the flag, then reads up to 20 headers. The first instrument message, plain
		// or encrypted, counts as the reply; its payload is read and discarded without inspection.
		// Notifications are skipped.
		boolean updateTelemState = false;
		int status;
		// Maximum number of routing headers read while waiting for the response
		final int UPDATE_TELEM_MESSAGE_RESPONSE_COUNT = 20;

		VV_LOGGER.logDebug(TAG, "updateTelemState invoked");
		// Six header bytes declaring a 2-byte payload, followed by that 2-byte payload, 8 bytes in
		// all.
		final byte[] UpdateTelemState = { BT_MOBILE_DATA_BYTE, 2,
				BT_INSTRUMENT_MESSAGE_DATA_TYPE, BT_TELEMETRY_DATA_BYTE, 0x2,
				0x0, 0x2, 0x4 };
		int updateTelemStateCounter = 0;
		status = writeMessage(UpdateTelemState, BT_COMMUNICATION_TIMEOUT);

		if (BTResultCodes.BT_WRITE_SUCCESS.getValue() == status) {
			VV_LOGGER.logDebug(TAG, "UpdateTelemState write complete");
			BTData response;
			byte[] responseBuffer;
			// Each pass is one 6-byte readData with the communication timeout and no sleep in
			// between, unlike the other reply loops.
			while (updateTelemStateCounter != UPDATE_TELEM_MESSAGE_RESPONSE_COUNT) {
				updateTelemStateCounter++;
				response = readData(BT_ROUTING_HEADER_SIZE,
						BT_COMMUNICATION_TIMEOUT);
				if (response != null && response.getBTDataSize() > 0) {
					responseBuffer = response.getBTDataBytes();

					// An empty read, or one that is not exactly 6 bytes, is skipped but still
					// counts toward the 20.
					if (responseBuffer == null
							|| BT_ROUTING_HEADER_SIZE != response.getBTDataSize()) {
						continue;
					}

					if (responseBuffer[BT_DATA_TYPE_INDEX] == BT_INSTRUMENT_MESSAGE_DATA_TYPE) {
						VV_LOGGER.logDebug(TAG, "updateTelemState:"
								+ " is Instrument message");
						int payloadSize = getPayloadSize(responseBuffer);
						if (BT_MAX_PAYLOAD_SIZE < payloadSize
								|| 0 >= payloadSize) {
							VV_LOGGER.logDebug(TAG,
									"updateTelemState: invalid payload size");
							break;
						}
						// The content of the reply is not checked; any plain instrument message
						// ends the wait with true.
						readBytesAndDiscard(payloadSize);

						// Response for updateTelemState was Received.
						return true;
					} else if (responseBuffer[BT_DATA_TYPE_INDEX] == BT_ENCRYPTED_INSTRUMENT_MESSAGE_DATA_TYPE) {
						VV_LOGGER.logDebug(TAG,
								"updateTelemState: is Encrypted"
										+ " Instrument message");
						// An encrypted reply is read and decrypted, its result dropped, and it
						// also ends the wait with true.
						readEncryptedBytesAndDiscard(responseBuffer);
						// Response for updateTelemState was Received.
						return true;
					} else {
						VV_LOGGER.logDebug(TAG,
								"updateTelemState: is NOT Instrument"
										+ " message data type: "
										+ responseBuffer[BT_DATA_TYPE_INDEX]);

						// A bad size on a non-instrument message ends the loop with false, because
						// without a valid size there is no way to know how many bytes to skip.
						int payloadSize = getPayloadSize(responseBuffer);
						if (BT_MAX_PAYLOAD_SIZE < payloadSize
								|| 0 >= payloadSize) {
							VV_LOGGER.logDebug(TAG,
									"updateTelemState: invalid payload size");
							break;
						}
						readBytesAndDiscard(payloadSize);
					}
				}

			}
		} else {
			VV_LOGGER.logDebug(TAG, "updateTelemState: write failed");
			return updateTelemState;
		}
		return updateTelemState;
	}

	/**
	 * 
	 * @param data_length
	 * @return
	 * @throws BTAdapterException
	 */
	private byte[] getConfirmEncryptionResponse(int data_length)
			throws BTAdapterException {
		// Reads the rest of the confirm reply after its one-byte response ID, so data_length - 1
		// bytes. A declared length of 1 asks readData for 0 bytes and returns null.
		VV_LOGGER.logDebug(TAG,
				"getConfirmEncryptionResponse invoked with size: " + data_length);
		if (data_length <= 0) {
			VV_LOGGER.logDebug(TAG, "getConfirmEncryptionResponse invalid size");
			return null;
		}
		// data_length - 1 is to avoid reading response ID that was already read
		// from socket
		byte[] confirmEncryptionResponse = null;
		BTData response = readData(data_length - 1, BT_COMMUNICATION_TIMEOUT);
		if (response != null && response.getBTDataSize() > 0) {
			confirmEncryptionResponse = response.getBTDataBytes();
		}
		return confirmEncryptionResponse;
	}

	/**
	 * Helper function - validates if Self Identify Message was received
	 * 
	 * @return
	 * @throws BTAdapterException
	 */

	private boolean validateSelfIdentifyMessage() throws BTAdapterException {

		VV_LOGGER.logDebug(TAG, "validateSelfIdentifyMessage invoked");
		// Evaluates to false, because -1 > 0 is false. It becomes true only if the write succeeds
		// and a valid reply is read.
		boolean selfIdentifyMessage_Status = BTResultCodes.BT_ERROR_NO_CONNECTION
				.getValue() > 0;
		int status;

		// A header declaring a 2-byte payload, then those 2 payload bytes, 8 bytes in all.
		final byte[] routingHeader = { BT_MOBILE_DATA_BYTE, 6,
				BT_INSTRUMENT_MESSAGE_DATA_TYPE, BT_TELEMETRY_DATA_BYTE, 2,
				0x0 };

		final byte[] selfIdentifyPayload = { 1, 6 };

		byte[] selfIdentifyMessage = new byte[routingHeader.length
				+ selfIdentifyPayload.length];

		VV_LOGGER.logDebug(TAG,
				"validateSelfIdentifyMessage: routingHeader = "
						+ bytesToHex(routingHeader));

		VV_LOGGER.logDebug(TAG,
				"validateSelfIdentifyMessage: selfIdentifyPayload = "
						+ bytesToHex(selfIdentifyPayload));

		System.arraycopy(routingHeader, 0, selfIdentifyMessage, 0,
				routingHeader.length);
		System.arraycopy(selfIdentifyPayload, 0, selfIdentifyMessage,
				routingHeader.length, selfIdentifyPayload.length);

		// Encrypted through writeMessage only when a session key already exists; on a first
		// connection the request is written in the clear.
		if (m_sessionKeyEstablished) {
			status = writeMessage(selfIdentifyMessage,
					BT_COMMUNICATION_TIMEOUT);
		} else {
			status = writeData(selfIdentifyMessage, BT_COMMUNICATION_TIMEOUT);
		}

		if (BTResultCodes.BT_WRITE_SUCCESS.getValue() == status) {
			selfIdentifyMessage_Status = readSelfIdentifyResponse();
		}

		// Any false result, including a failed write, disconnects from the RF head before
		// returning. Exceptions from the reads skip this disconnect and propagate to the caller.
		if (!selfIdentifyMessage_Status) {
			btaDisconnectFromRfHead(BT_DISCONNECT_HANDLE);
		}
		return selfIdentifyMessage_Status;
	}

	/**
	 * Helper function - reads and returns logEvent Response Message
	 * 
	 * @return
	 * @throws BTAdapterException
	 */
	private byte[] readLogEventResponse() throws BTAdapterException {
		// Reads up to 40 messages, sleeping one second before each, until an instrument reply
		// arrives; notifications and other types are read and skipped. An invalid header or size
		// ends the wait immediately with NULL_BYTE_ARRAY instead of retrying.
		VV_LOGGER.logDebug(TAG, "readLogEventResponse invoked");

		int logEventResponseCounter = 0;
		while (logEventResponseCounter != BT_SELF_IDENTIFY_READ_RETRY_COUNTER) {
			logEventResponseCounter++;
			try {
				Thread.sleep(BT_WAIT_TIME);
			} catch (InterruptedException e) {
				VV_LOGGER.logDebug(TAG,
						"readLogEventResponse: InterruptedException occured : "
								+ e.getMessage());
			}
			VV_LOGGER.logDebug(TAG,
					"Log Event response header read count : "
							+ logEventResponseCounter);
			byte[] logEventHeader = getRoutingHeader(BT_COMMUNICATION_TIMEOUT);

			if (!isHeaderValid(logEventHeader)) {
				VV_LOGGER.logDebug(TAG,
						"readLogEventResponse logEventHeader is NOT proper");
				return NULL_BYTE_ARRAY;
			}
			VV_LOGGER.logDebug(TAG, "readLogEventResponse logEventHeader: "
					+ bytesToHex(logEventHeader));

			int payloadSize = getPayloadSize(logEventHeader);

			if (BT_MAX_PAYLOAD_SIZE < payloadSize || 0 >= payloadSize) {
				VV_LOGGER.logDebug(TAG,
						"readLogEventResponse: invalid payload size");
				return NULL_BYTE_ARRAY;
			}
			byte[] logEventResponsePayload;

			// An empty payload read counts as one try, and the loop continues with a new header
			// read.
			BTData response = readData(payloadSize, BT_COMMUNICATION_TIMEOUT);
			if (response != null && response.getBTDataSize() > 0) {
				logEventResponsePayload = response.getBTDataBytes();
				if (logEventResponsePayload == null) {
					VV_LOGGER.logDebug(TAG,
							"readLogEventResponse logEventResponsePayload is NULL");
					return NULL_BYTE_ARRAY;
				} else {
					VV_LOGGER.logDebug(TAG,
							"readLogEventResponse responsePayload: "
									+ bytesToHex(logEventResponsePayload));
				}
			} else {
				continue;
			}
			// Check for ENCRYPTED_INSTRUMENT_MESSAGE_DATA_TYPE first to avoid
			// discarding it in data type check.
			if (BT_ENCRYPTED_INSTRUMENT_MESSAGE_DATA_TYPE == logEventHeader[BT_DATA_TYPE_INDEX]) {

				byte[] decrptedLogEventResponsePayload;
				// An encrypted reply is decrypted only when a session key exists. Without one,
				// NULL_BYTE_ARRAY is returned and getLogEventResponseStatus reports false.
				if (!m_sessionKeyEstablished) {
					VV_LOGGER
							.logDebug(TAG,
									"readLogEventResponse: got encrypted data without configEncryption");
					decrptedLogEventResponsePayload = NULL_BYTE_ARRAY;
				} else {
					decrptedLogEventResponsePayload = decryptMessage(logEventResponsePayload, logEventHeader);
					VV_LOGGER.logDebug(TAG,
							"readLogEventResponse Encrypted logEventResponsePayload found :"
									+ bytesToHex(decrptedLogEventResponsePayload));
				}
				return decrptedLogEventResponsePayload;

			} else if (BT_INSTRUMENT_MESSAGE_DATA_TYPE != logEventHeader[BT_DATA_TYPE_INDEX]) {
				// Checking for battery notification Message.
				if (BT_NOTIFICATION_MESSAGE_DATA_TYPE == logEventHeader[BT_DATA_TYPE_INDEX]) {
					VV_LOGGER.logDebug(TAG,
							"readLogEventResponse Notification message found: "
									+ bytesToHex(logEventResponsePayload));
				}
				// Notifications and other non-instrument types are dropped after their payload has
				// been read, so the next header read starts at a message boundary.
				continue; // Discard and continue reading the buffer for next
							// incoming message.
			}

			VV_LOGGER.logDebug(TAG,
					"readLogEventResponse logEventResponsePayload(un-encrypted) found :"
							+ bytesToHex(logEventResponsePayload));

			// A plain reply is returned as header plus payload, 8 bytes for a 2-byte payload,
			// which is the layout getLogEventResponseStatus indexes into.
			byte[] logEventResponseBytes = new byte[logEventHeader.length
					+ logEventResponsePayload.length];
			System.arraycopy(logEventHeader, 0, logEventResponseBytes, 0,
					logEventHeader.length);
			System.arraycopy(logEventResponsePayload, 0,
					logEventResponseBytes, logEventHeader.length,
					logEventResponsePayload.length);
			return logEventResponseBytes;

		}
		return NULL_BYTE_ARRAY;
	}

	/**
	 * Helper function - reads and validates the SelfIdentify Response Message
	 * 
	 * @return
	 * @throws BTAdapterException
	 */
	private boolean readSelfIdentifyResponse() throws BTAdapterException {

		// Same loop shape as readLogEventResponse, with 40 one-second tries. An accepted reply
		// also updates the battery level, and a plain reply additionally updates the firmware,
		// image and platform fields.
		VV_LOGGER.logDebug(TAG, "readSelfIdentifyResponse invoked");

		int selfIdentifyResponseFound = 0;

		while (selfIdentifyResponseFound != BT_SELF_IDENTIFY_READ_RETRY_COUNTER) {
			selfIdentifyResponseFound++;
			try {
				Thread.sleep(BT_WAIT_TIME);
			} catch (InterruptedException e) {
				VV_LOGGER.logWarn(TAG,
						"readSelfIdentifyResponse: InterruptedException occured : "
								+ e.getMessage(),
						"" + BTResultCodes.BT_ERROR_RECOVERABLE.getValue());
			}
			VV_LOGGER.logDebug(TAG, "Self Identify header read count : "
					+ selfIdentifyResponseFound);
			byte[] selfIdentifyHeader = getRoutingHeader(BT_COMMUNICATION_TIMEOUT);

			// An invalid header or size returns false at once; only an empty payload read or a
			// skipped message type leads to another try.
			if (!isHeaderValid(selfIdentifyHeader)) {
				VV_LOGGER.logDebug(TAG,
						"readSelfIdentifyResponse routingHeaderBytes"
								+ " is NOT proper");
				return false;
			}
			VV_LOGGER.logDebug(TAG, "readSelfIdentifyResponse selfIdentifyHeader: "
							+ bytesToHex(selfIdentifyHeader));

			int payloadSize = getPayloadSize(selfIdentifyHeader);

			if (BT_MAX_PAYLOAD_SIZE < payloadSize || 0 >= payloadSize) {
				VV_LOGGER.logDebug(TAG,
						"readSelfIdentifyResponse: invalid payload size");
				return false;
			}
			byte[] selfIdentifyResponsePayload;

			BTData response = readData(payloadSize, BT_COMMUNICATION_TIMEOUT);
			if (response != null && response.getBTDataSize() > 0) {
				selfIdentifyResponsePayload = response.getBTDataBytes();
				VV_LOGGER.logDebug(TAG,
						"readSelfIdentifyResponse responsePayload: "
								+ bytesToHex(selfIdentifyResponsePayload));
			} else {
				continue;
			}

			if (BT_DATA_TYPE_INDEX >= selfIdentifyHeader.length) {
				continue;
			}
			// Check for ENCRYPTED_INSTRUMENT_MESSAGE_DATA_TYPE first to avoid
			// discarding it in data type check.
			if (BT_ENCRYPTED_INSTRUMENT_MESSAGE_DATA_TYPE == selfIdentifyHeader[BT_DATA_TYPE_INDEX]) {
				byte[] decryptedBootSequencePayload = decryptMessage(selfIdentifyResponsePayload, selfIdentifyHeader);
				VV_LOGGER.logDebug(TAG,
						"readSelfIdentifyResponse Encrypted selfIdentifyResponsePayload found :"
								+ bytesToHex(decryptedBootSequencePayload));
				// In the decrypted data the response ID and status follow the
				// routing header.
				if (null != decryptedBootSequencePayload
						&& BT_ROUTING_HEADER_SIZE + BT_SELF_IDENTIFY_RESPONSE_INDEX < decryptedBootSequencePayload.length
						&& BT_SELF_IDENTIFY_RESPONSE_ID == decryptedBootSequencePayload[BT_ROUTING_HEADER_SIZE + BT_SELF_IDENTIFY_RESPONSE_ID_INDEX]
						&& BT_SELF_IDENTIFY_RESPONSE_SUCCESS == decryptedBootSequencePayload[BT_ROUTING_HEADER_SIZE + BT_SELF_IDENTIFY_RESPONSE_INDEX]) {
					// The content is checked before the session flag, so a correct encrypted reply
					// still returns false when no session key has been established.
					if (!m_sessionKeyEstablished) {
						VV_LOGGER
								.logDebug(TAG,
										"readSelfIdentifyResponse: got encrypted data without configEncryption");
						return false;
					}
					// Only the battery level is taken from an encrypted reply; the firmware, image
					// and platform fields keep their earlier values.
					if (BT_SELF_IDENTIFY_BATTERY_LEVEL_LOW == decryptedBootSequencePayload[BT_ROUTING_HEADER_SIZE + BT_SELF_IDENTIFY_BATTERY_LEVEL_INDEX]) {
						VV_LOGGER.logDebug(TAG, "SelfIdentify battery low");
						m_batteryChargeLevel = BTBatteryLevel.BT_BATTERY_LEVEL_LOW
								.getValue();
					} else if (BT_SELF_IDENTIFY_BATTERY_LEVEL_MEDIUM == decryptedBootSequencePayload[BT_ROUTING_HEADER_SIZE + BT_SELF_IDENTIFY_BATTERY_LEVEL_INDEX]) {
						VV_LOGGER.logDebug(TAG, "SelfIdentify battery Medium");
						m_batteryChargeLevel = BTBatteryLevel.BT_BATTERY_LEVEL_MEDIUM
								.getValue();
					}
					return true;
				}
				VV_LOGGER
						.logDebug(TAG,
								"SelfIdentify encrypted response incorrect");
				return false;
			} else if (BT_INSTRUMENT_MESSAGE_DATA_TYPE != selfIdentifyHeader[BT_DATA_TYPE_INDEX]) {
				// Checking for battery notification Message.
				if (BT_NOTIFICATION_MESSAGE_DATA_TYPE == selfIdentifyHeader[BT_DATA_TYPE_INDEX]) {
					VV_LOGGER
							.logDebug(TAG,
									"readSelfIdentifyResponse Notification message found: "
											+ bytesToHex(selfIdentifyResponsePayload));
				}
				// Non-instrument messages are skipped after their payload has been read, so the
				// stream stays aligned on the next header.
				continue; // Discard and continue reading the buffer for
							// next incoming message.
			}
			VV_LOGGER.logDebug(TAG,
					"readSelfIdentifyResponse selfIdentifyResponsePayload(un-encrypted) found :"
							+ bytesToHex(selfIdentifyResponsePayload));

			// A plain reply needs at least 8 payload bytes, BT_SELF_IDENTIFY_RESPONSE_ID at index
			// 0 and BT_SELF_IDENTIFY_RESPONSE_SUCCESS at index 1. Any other plain instrument reply
			// ends the search with false.
			if (null != selfIdentifyResponsePayload
					&& BT_SELF_IDENTIFY_BATTERY_LEVEL_INDEX < selfIdentifyResponsePayload.length
					&& (BT_SELF_IDENTIFY_RESPONSE_ID == selfIdentifyResponsePayload[BT_SELF_IDENTIFY_RESPONSE_ID_INDEX])
					&& (BT_SELF_IDENTIFY_RESPONSE_SUCCESS == selfIdentifyResponsePayload[BT_SELF_IDENTIFY_RESPONSE_INDEX])) {
				VV_LOGGER.logDebug(TAG, "readSelfIdentifyResponseproper ");

				if (BT_SELF_IDENTIFY_BATTERY_LEVEL_LOW == selfIdentifyResponsePayload[BT_SELF_IDENTIFY_BATTERY_LEVEL_INDEX]) {
					VV_LOGGER.logDebug(TAG, "SelfIdentify battery low");
					m_batteryChargeLevel = BTBatteryLevel.BT_BATTERY_LEVEL_LOW
							.getValue();
				} else if (BT_SELF_IDENTIFY_BATTERY_LEVEL_MEDIUM == selfIdentifyResponsePayload[BT_SELF_IDENTIFY_BATTERY_LEVEL_INDEX]) {
					VV_LOGGER.logDebug(TAG, "SelfIdentify battery Medium");
					m_batteryChargeLevel = BTBatteryLevel.BT_BATTERY_LEVEL_MEDIUM
							.getValue();
				}
				// The bytes are masked to 0..255 so that values above 127 do not come out
				// negative.
				Byte firmwareVersionMinor = selfIdentifyResponsePayload[BT_SELF_IDENTIFY_MINOR_VERSION_INDEX];
				Byte firmwareVersionMajor = selfIdentifyResponsePayload[BT_SELF_IDENTIFY_MAJOR_VERSION_INDEX];
				Byte executingImage = selfIdentifyResponsePayload[BT_SELF_IDENTIFY_EXECUTING_IMAGE_INDEX];
				VV_LOGGER.logDebug(TAG, "executingImage" + executingImage);
				m_firmwareVersionMinor = firmwareVersionMinor & 0xFF;
				m_firmwareVersionMajor = firmwareVersionMajor & 0xFF;
				m_executingImage = executingImage & 0xFF;
				// The platform ID is little-endian: bytes 0x34 0x12 at indexes 3 and 4 give 0x1234
				// = 4660.
				m_platformID = (selfIdentifyResponsePayload[BT_SELF_IDENTIFY_PLATFORM_ID_INDEX + 1] & 0xFF) << 8 | selfIdentifyResponsePayload[BT_SELF_IDENTIFY_PLATFORM_ID_INDEX] & 0xFF;

				return true;
			} else {
				VV_LOGGER.logDebug(TAG, "SeldIdentify response incorrect");
				return false;
			}

		}
		// All 40 tries were used without an acceptable instrument reply.
		return false;
	}

	/**
	 * Helper function - establishes session key with the RF head.
	 * 
	 * @return
	 * @throws SecurityException
	 * @throws BTAdapterException
	 */
	private boolean establishSessionKey() throws SecurityException,
			BTAdapterException {
		// Sends the host's session seed in a config encryption message and waits on an executor
		// thread for the reply header. It then checks the response ID, reads the RF head's seed,
		// and has RfHeadEncryption derive the session key from it. If the flag shows a key is
		// already established, it returns true without any exchange.
		VV_LOGGER.logDebug(TAG, "establishSessionKey invoked");
		boolean sessionCreateStatus = false;
		int status;
		// The declared payload is 0xA = 10 bytes: the 2-byte message ID plus the seed. This
		// matches only when createSessionSeed returns 8 bytes.
		final byte[] configEncryptionHeader = { BT_MOBILE_DATA_BYTE, 1,
				BT_INSTRUMENT_MESSAGE_DATA_TYPE, BT_TELEMETRY_DATA_BYTE, 0xA,
				0x0 };

		final byte[] configEncryptionMessageID = { 5, 10 };

		m_rfHeadEncryption = RfHeadEncryption.getInstance(m_hostContext);

		if (null == m_rfHeadEncryption) {
			VV_LOGGER.logError(TAG,
					"Establish Session Key failed. m_rfHeadEncryption is null",
					"" + BTResultCodes.BT_ERROR_GENERAL_ERROR.getValue());
		} else {
			// Without a QR code, the method returns false before any seed is created or message
			// sent.
			if (!m_rfHeadEncryption.qrCodeExists()) {
				VV_LOGGER
						.logWarn(
								TAG,
								"establishSessionKey: No QRCode found",
								"" + BTResultCodes.BT_ERROR_RECOVERABLE
										.getValue());
				sessionCreateStatus = false;
			} else if (!m_sessionKeyEstablished) {
				// A null or empty seed skips the exchange and leaves the result false.
				byte[] sessionSeedBytes = m_rfHeadEncryption
						.createSessionSeed();

				if (null != sessionSeedBytes && 0 != sessionSeedBytes.length) {
					// Prepare the config encryption message
					byte[] configEncrytionMessage = new byte[configEncryptionHeader.length
							+ configEncryptionMessageID.length
							+ sessionSeedBytes.length];
					// Copy Routing header
					System.arraycopy(configEncryptionHeader, 0,
							configEncrytionMessage, 0,
							configEncryptionHeader.length);
					// Copy Message ID
					System.arraycopy(configEncryptionMessageID, 0,
							configEncrytionMessage, configEncryptionHeader.length,
							configEncryptionMessageID.length);
					// Copy Payload
					System.arraycopy(sessionSeedBytes, 0,
							configEncrytionMessage, configEncryptionHeader.length
									+ configEncryptionMessageID.length,
							sessionSeedBytes.length);
					// Send to RF Head
					status = writeData(configEncrytionMessage, BT_COMMUNICATION_TIMEOUT);
					VV_LOGGER.logDebug(TAG,
							"establishSessionKey: writeToRFHead status: "
									+ status);
					// Each reply step returns false on a mismatch. A timed-out, interrupted or
					// failed executor wait also returns false instead of throwing.
					if (BTResultCodes.BT_WRITE_SUCCESS.getValue() == status) {
						// Reading Sequence
						byte[] routingHeaderBytes = null;
						try {
							// Runs the header search on a separate thread so the whole search is
							// bounded by BT_COMMUNICATION_TIMEOUT, even though the search itself
							// can make up to 21 read attempts.
							routingHeaderBytes = getConfigRoutingHeader(BT_COMMUNICATION_TIMEOUT);
						} catch (TimeoutException te) {
							VV_LOGGER
									.logWarn(
											TAG,
											"getRoutingHeader Timeout exception: "
													+ te.getMessage(),
											"" + BTResultCodes.BT_ERROR_RECOVERABLE
													.getValue());
							return false;
						} catch (InterruptedException ie) {
							VV_LOGGER
									.logError(
											TAG,
											"getRoutingHeader Interrupted exception: "
													+ ie.getMessage(),
											"" + BTResultCodes.BT_ERROR_GENERAL_ERROR
													.getValue());
							return false;
						} catch (ExecutionException ee) {
							VV_LOGGER
									.logError(
											TAG,
											"getRoutingHeader Execution exception: "
													+ ee.getMessage(),
											"" + BTResultCodes.BT_ERROR_GENERAL_ERROR
													.getValue());
							return false;
						}
						if (!isHeaderValid(routingHeaderBytes)) {
							VV_LOGGER
									.logError(
											TAG,
											"establishSessionKey routingHeaderBytes"
													+ " is NOT proper",
											"" + BTResultCodes.BT_ERROR_GENERAL_ERROR
													.getValue());
							return false;
						}
						// Only header index 4 is used for the size here, not both size bytes as in
						// getPayloadSize. The size includes the response ID byte that is read
						// next.
						int payloadSize = routingHeaderBytes[BT_PAYLOAD_SIZE_INDEX];

						byte responseID = readSingleByte();
						if (BT_CONFIGENCRYPTION_TELEM_A_RESPONSE_ID != responseID) {
							VV_LOGGER
									.logDebug(TAG, "establishSessionKey"
											+ " responseID is NOT "
											+ "BT_CONFIGENCRYPTION_TELEM_A_RESPONSE_ID");
							return false;
						}
						// Reads payloadSize - 1 bytes, the part of the payload that follows the
						// response ID.
						byte[] rfHeadSessionSeedBytes = getRFHeadSessionSeed(payloadSize);

						if (rfHeadSessionSeedBytes == null) {
							return false;
						}
						// A SecurityException from createSessionKey is caught here and gives
						// false, while the one from qrCodeExists propagates to executeCallBack.
						try {
							// Create Session Key
							m_rfHeadEncryption
									.createSessionKey(rfHeadSessionSeedBytes);
							VV_LOGGER
									.logDebug(TAG,
											"establishSessionKey createSessionKey completed");
							sessionCreateStatus = true;
						} catch (SecurityException Ex) {
							VV_LOGGER
									.logWarn(
											TAG,
											"establishSessionKey createSessionKey Exception: "
													+ VV_LOGGER.getExceptionMessage(Ex),
											"" + BTResultCodes.BT_ERROR_GENERAL_ERROR
													.getValue());
							sessionCreateStatus = false;
						}
					}

				}
			} else {
				VV_LOGGER
						.logDebug(TAG,
								"SessionKey Already established..reusing the same..");
				sessionCreateStatus = true;
			}
		}
		return sessionCreateStatus;
	}

	/**
	 * Helper function - reads the Session Seed from the RFhead
	 * 
	 * @param sessionSeedSize
	 * @return
	 * @throws BTAdapterException
	 */
	private byte[] getRFHeadSessionSeed(int sessionSeedSize)
			throws BTAdapterException {

		VV_LOGGER.logDebug(TAG,
				"getRFHeadSessionSeed invoked with sessionSeedSize: " + sessionSeedSize);
		// Reads the seed that follows the one-byte response ID. A size of 1 or less gives null,
		// and so does an empty read.
		if (sessionSeedSize <= 0) {
			VV_LOGGER.logDebug(TAG, "getRFHeadSessionSeed: invalid sessionSeedSize");
			return null;
		}
		// sessionSeedSize - 1 is to avoid reading response ID that was already
		// read from socket
		byte[] rfHeadSessionSeedBytes = null;
		BTData response = readData(sessionSeedSize - 1, BT_COMMUNICATION_TIMEOUT);
		if (response != null && 0 < response.getBTDataSize()) {
			rfHeadSessionSeedBytes = response.getBTDataBytes();
		}
		return rfHeadSessionSeedBytes;
	}

	/**
	 * Helper function - read only one byte from the buffer. This should be used
	 * carefully.
	 * 
	 * @return
	 * @throws BTAdapterException
	 */
	private byte readSingleByte() throws BTAdapterException {
		// A failed read returns 0x00. The shown callers compare the result against non-zero
		// response IDs, so a failed read counts as a mismatch.
		byte responseID = 0x0;
		byte[] responseBytes = null;

		VV_LOGGER.logDebug(TAG, "readSingleByte invoked");

		BTData response = readData(1, BT_COMMUNICATION_TIMEOUT);
		if (response != null && 0 < response.getBTDataSize()) {
			responseBytes = response.getBTDataBytes();
			if (responseBytes == null) {
				VV_LOGGER.logDebug(TAG, "readSingleByte response bytes is NULL");
			} else {
				responseID = responseBytes[0];
			}
		}
		return responseID;
	}

	/**
	 * Reads the routing header of the config encryption response on an
	 * executor thread within the given timeout.
	 * 
	 * @param timeOutInMilliSeconds
	 *            timeout, or a negative value to wait indefinitely
	 * @return byte[]
	 * @throws BTAdapterException
	 */
	private byte[] getConfigRoutingHeader(int timeOutInMilliSeconds)
			throws TimeoutException, InterruptedException, ExecutionException,
			BTAdapterException {

		// Runs getRoutingHeader() on a fresh single-thread executor and waits for it. A negative
		// timeout waits without limit; any other value, 0 included, throws TimeoutException if the
		// search is still running after that many milliseconds.
		VV_LOGGER.logDebug(TAG,
				"getConfigRoutingHeader invoked with time out = "
						+ timeOutInMilliSeconds);
		byte headerBytes[] = NULL_BYTE_ARRAY;

		ExecutorService executor = Executors.newSingleThreadExecutor();
		if (null == executor) {
			VV_LOGGER
					.logError(
							TAG,
							"Get Config Routing Header failed : executor object null",
							"" + BTResultCodes.BT_ERROR_GENERAL_ERROR
									.getValue());
			return headerBytes;
		}

		// The task writes its result to m_btData rather than returning it, so the Future is only
		// used for waiting.
		Future<?> future = executor.submit(new ReadTask());
		if (null == future) {
			VV_LOGGER
					.logError(
							TAG,
							"Get Config Routing Header failed : future object null",
							"" + BTResultCodes.BT_ERROR_GENERAL_ERROR
									.getValue());
			executor.shutdown();
			return headerBytes;
		}

		// If else condition for discrete timeout value or indefinite wait
		try {
			if (timeOutInMilliSeconds < 0) {
				future.get();
			} else {
				future.get(timeOutInMilliSeconds, TimeUnit.MILLISECONDS);
			}
		} finally {
			// A search still running when the wait ends is interrupted, so it stops reading.
			executor.shutdownNow();
		}
		// The search reports an RF head that is off as BT_ERROR_DEVICE_OFF in its size field. It
		// is turned back into the exception here so that callers handle it the same way as
		// readData's. Other failures return null data, which isHeaderValid rejects.
		if (null != m_btData
				&& BTResultCodes.BT_ERROR_DEVICE_OFF.getValue() == m_btData
						.getBTDataSize()) {
			throw new BTAdapterException(BT_RF_HEAD_OFF_EXCEPTION);
		}
		return m_btData.getBTDataBytes();
	}

	/**
	 * Helper function - reads routing headers, discarding non instrument
	 * messages, until an instrument message header is found or the retries
	 * are exhausted
	 * 
	 * @return
	 */
	private BTData getRoutingHeader() {
		// Loops while no instrument header has been found and the counter is at most 20, so up to
		// 21 reads, each after a one-second sleep; an interrupt ends it. readData exceptions are
		// caught and turned into codes in the returned BTData, because ReadTask's run cannot throw
		// checked exceptions.
		VV_LOGGER.logDebug(TAG, "getRoutingHeader invoked");
		boolean configEncryptionResponseFound = false;
		int responseRetryCounter = 0;
		BTData response = new BTData();
		byte[] routingHeaderBytes;
		while (configEncryptionResponseFound == false
				&& BT_CONFIGENCRYPTION_RESPONSE_RETRY_COUNTER >= responseRetryCounter) {
			responseRetryCounter++;
			// Sleep for one second to allow response ID to reach the buffer.
			try {
				Thread.sleep(BT_WAIT_TIME);
			} catch (InterruptedException e) {
				VV_LOGGER
						.logWarn(TAG,
								"getRoutingHeader: InterruptedException occured : "
										+ e.getMessage(),
								"" + BTResultCodes.BT_ERROR_GENERAL_ERROR
										.getValue());
				break;
			}
			try {
				response = readData(BT_ROUTING_HEADER_SIZE,
						BT_COMMUNICATION_TIMEOUT);

				if (null == response || response.getBTDataSize() <= 0) {
					continue;
				} else {
					routingHeaderBytes = response.getBTDataBytes();
					if (null == routingHeaderBytes
							|| BT_ROUTING_HEADER_SIZE != response.getBTDataSize()) {
						continue;
					}
				}

				// Only the plain instrument type counts as the reply. Its payload is left in the
				// stream for readSingleByte and getRFHeadSessionSeed.
				if (BT_INSTRUMENT_MESSAGE_DATA_TYPE == routingHeaderBytes[BT_DATA_TYPE_INDEX]) {
					VV_LOGGER.logDebug(TAG,
							"getRoutingHeader: is Instrument message data type");
					configEncryptionResponseFound = true;
				} else if (BT_ENCRYPTED_INSTRUMENT_MESSAGE_DATA_TYPE == routingHeaderBytes[BT_DATA_TYPE_INDEX]) {
					VV_LOGGER
							.logDebug(TAG,
									"getRoutingHeader: is Encrypted Instrument message data type");
					// Encrypted instrument messages are read, decrypted and dropped, and the
					// search goes on.
					readEncryptedBytesAndDiscard(routingHeaderBytes);
					continue; // Discard and continue reading the buffer for next
								// incoming message.
				} else {
					VV_LOGGER
							.logDebug(TAG,
									"getRoutingHeader: is NOT Instrument message data type: "
											+ routingHeaderBytes[BT_DATA_TYPE_INDEX]);

					// A bad size returns BT_ERROR_INVALID_BUFFER at once, because the number of
					// bytes to skip is unknown.
					int payloadSize = getPayloadSize(routingHeaderBytes);

					if (0 >= payloadSize || BT_MAX_PAYLOAD_SIZE < payloadSize) {
						VV_LOGGER.logDebug(TAG,
								"getRoutingHeader: invalid payload size");
						response.data = null;
						response.size = BTResultCodes.BT_ERROR_INVALID_BUFFER
								.getValue();
						return response;
					}
					readBytesAndDiscard(payloadSize);
					continue; // Discard and continue reading the buffer for next
								// incoming message.
				}
			} catch (BTAdapterException e) {
				response.data = null;
				if (isRFHeadOffException(e)) {
					VV_LOGGER
							.logError(
									TAG,
									"getRoutingHeader: BTAdapterException occured since RF head is OFF "
											+ VV_LOGGER
													.getExceptionMessage(e),
									"" + BTResultCodes.BT_ERROR_GENERAL_ERROR
											.getValue());
					response.size = BTResultCodes.BT_ERROR_DEVICE_OFF
							.getValue();
				} else if (isRFHeadDisconnectedException(e)) {
					VV_LOGGER
							.logError(
									TAG,
									"getRoutingHeader: BTAdapterException occured since RF head is disconnected "
											+ VV_LOGGER
													.getExceptionMessage(e),
									"" + BTResultCodes.BT_ERROR_GENERAL_ERROR
											.getValue());
					response.size = BTResultCodes.BT_ERROR_NO_CONNECTION
							.getValue();
				} else {
					VV_LOGGER.logError(TAG,
							"getRoutingHeader: BTAdapterException occured: "
									+ VV_LOGGER.getExceptionMessage(e),
							"" + BTResultCodes.BT_ERROR_GENERAL_ERROR
									.getValue());
					response.size = BTResultCodes.BT_ERROR_GENERAL_ERROR
							.getValue();
				}
				return response;
			}
		}
		// After 21 reads without an instrument header, the result is BT_ERROR_INVALID_BUFFER with
		// null data.
		if (!configEncryptionResponseFound) {
			response.data = null;
			response.size = BTResultCodes.BT_ERROR_INVALID_BUFFER.getValue();
		}
		return response;
	}

	/**
	 * Helper function - reads routing headers, discarding non instrument
	 * messages, until the ConfirmEncryption response header is found or the
	 * retries are exhausted
	 * 
	 * @return
	 * @throws BTAdapterException
	 */
	private byte[] getConfirmEncryptionRoutingHeader() throws BTAdapterException {
		// Same retry rule as getRoutingHeader(): up to 21 reads, each after a one-second sleep.
		// Here both plain and encrypted instrument headers count, and readData exceptions
		// propagate instead of becoming codes.
		VV_LOGGER.logDebug(TAG,
				"getConfirmEncryptionRoutingHeader invoked");
		boolean configEncryptionResponseFound = false;
		byte[] response = null;
		int responseRetryCounter = 0;
		BTData responseBTData;
		byte[] responseBuffer = null;
		while (configEncryptionResponseFound == false
				&& BT_CONFIGENCRYPTION_RESPONSE_RETRY_COUNTER >= responseRetryCounter) {
			responseRetryCounter++;
			// Sleep for one second to allow response ID to reach the buffer.
			try {
				Thread.sleep(BT_WAIT_TIME);
			} catch (InterruptedException e) {
				VV_LOGGER
						.logError(
								TAG,
								"getConfirmEncryptionRoutingHeader: InterruptedException occured : "
										+ e.getMessage(),
								"" + BTResultCodes.BT_ERROR_GENERAL_ERROR
										.getValue());
			}
			responseBTData = readData(BT_ROUTING_HEADER_SIZE,
					BT_COMMUNICATION_TIMEOUT);
			if (responseBTData == null || responseBTData.getBTDataSize() <= 0) {
				continue;
			} else {
				responseBuffer = responseBTData.getBTDataBytes();
				if (responseBuffer == null
						|| BT_ROUTING_HEADER_SIZE != responseBTData.getBTDataSize()) {
					continue;
				}
			}

			// The encrypted type is accepted too; confirmEncryption then reads the reply's ID and
			// status bytes without decrypting them.
			if (responseBuffer[BT_DATA_TYPE_INDEX] == BT_ENCRYPTED_INSTRUMENT_MESSAGE_DATA_TYPE) {
				VV_LOGGER.logDebug(TAG,
						"getConfirmEncryptionRoutingHeader: is Encrypted Instrument message data type");
				configEncryptionResponseFound = true;
			} else if (responseBuffer[BT_DATA_TYPE_INDEX] == BT_INSTRUMENT_MESSAGE_DATA_TYPE) {
				VV_LOGGER
						.logDebug(TAG,
								"getConfirmEncryptionRoutingHeader: is Instrument message data type");
				configEncryptionResponseFound = true;
			} else {
				VV_LOGGER
						.logDebug(TAG,
								"getConfirmEncryptionRoutingHeader: is NOT Instrument message data type: "
										+ responseBuffer[BT_DATA_TYPE_INDEX]);

				// Non-instrument messages are skipped by reading their declared payload. A bad
				// size ends the search with NULL_BYTE_ARRAY.
				int payloadSize = getPayloadSize(responseBuffer);

				if (BT_MAX_PAYLOAD_SIZE < payloadSize || 0 >= payloadSize) {
					VV_LOGGER.logDebug(TAG,
							"getConfirmEncryptionRoutingHeader: invalid payload size");
					return NULL_BYTE_ARRAY;
				}
				readBytesAndDiscard(payloadSize);
				continue; // Discard and continue reading the buffer for next
							// incoming message.
			}

		}
		// After 21 reads without a match, the result is NULL_BYTE_ARRAY.
		if (configEncryptionResponseFound) {
			response = responseBuffer;
		} else {
			response = NULL_BYTE_ARRAY;
		}
		return response;
	}

	/**
	 * Helper function - reads encrypted data and discard
	 * 
	 * @param routingHeaderBytes
	 *            general routing header
	 * @throws BTAdapterException
	 */

	private void readEncryptedBytesAndDiscard(byte[] routingHeaderBytes)
			throws BTAdapterException {
		VV_LOGGER.logDebug(TAG,
				"readEncryptedBytesAndDiscard invoked ");
		// A malformed header is only logged. getPayloadSize then returns 0 for it, so the size
		// check below ends the method without reading anything.
		if (null == routingHeaderBytes
				|| BT_ROUTING_HEADER_SIZE != routingHeaderBytes.length) {
			VV_LOGGER.logDebug(TAG, "readEncryptedBytesAndDiscard:"
					+ " invalid header");
		}

		int payloadSize = getPayloadSize(routingHeaderBytes);

		if (BT_MAX_PAYLOAD_SIZE < payloadSize || 0 >= payloadSize) {
			VV_LOGGER.logDebug(TAG,
					"getConfirmEncryptionRoutingHeader: invalid payload size");
			return;
		}
		// The payload is always consumed. It is decrypted only for the encrypted type, and the
		// decrypted result is not used.
		BTData response = readData(payloadSize, BT_COMMUNICATION_TIMEOUT);
		if (response != null && response.getBTDataSize() > 0) {
			byte[] payloadBuffer = response.getBTDataBytes();
			if (routingHeaderBytes != null
					&& routingHeaderBytes[BT_DATA_TYPE_INDEX] == BT_ENCRYPTED_INSTRUMENT_MESSAGE_DATA_TYPE) {
				decryptMessage(payloadBuffer, routingHeaderBytes);
			}
		}
	}

	/**
	 * Helper function - reads and discard based on size
	 * 
	 * @param size
	 * @throws BTAdapterException
	 */
	private void readBytesAndDiscard(int size) throws BTAdapterException {
		// Consumes size bytes so the next read starts at a header. The returned BTData, including
		// any error code, is ignored, but readData's exceptions still propagate.
		VV_LOGGER
				.logDebug(TAG, "readBytesAndDiscard invoked :: size: " + size);
		readData(size, BT_COMMUNICATION_TIMEOUT);
	}

	/**
	 * Checks whether the device name carries an RF head prefix.
	 */
	private boolean isRFHead(BluetoothDevice device) {
		return device != null
				&& device.getName() != null
				&& (device.getName().startsWith(PRIRIREX_RF_HEAD_PREFIX) || device
						.getName().startsWith(PRIRIREX_RF_HEAD_PREFIX_OLD));
	}

	private boolean isRFHeadOffException(Exception exception) {
		boolean isRFHeadOff = false;
		// Compares the text from VV_LOGGER.getExceptionMessage with BT_RF_HEAD_OFF_EXCEPTION,
		// ignoring case; a null text gives false.
		String message = VV_LOGGER.getExceptionMessage(exception);
		if (message != null
				&& message.equalsIgnoreCase(BT_RF_HEAD_OFF_EXCEPTION)) {
			isRFHeadOff = true;
		}
		return isRFHeadOff;
	}

	private boolean isRFHeadDisconnectedException(Exception exception) {
		boolean isRFHeadDisconnected = false;
		// Same check as isRFHeadOffException, against BT_RF_HEAD_DISCONNECTED_EXCEPTION.
		String message = VV_LOGGER.getExceptionMessage(exception);
		if (message != null
				&& message.equalsIgnoreCase(BT_RF_HEAD_DISCONNECTED_EXCEPTION)) {
			isRFHeadDisconnected = true;
		}
		return isRFHeadDisconnected;
	}

	/**
	 * Calls the thread's disconnect only while both locks are held, so no read or write is using
	 * the thread at that moment. If only one lock can be taken, it is released and
	 * BT_ERROR_NO_CONNECTION is returned without disconnecting.
	 */
	private int disconnectConnectThread() {
		VV_LOGGER.logDebug(TAG, "disconnectConnectThread invoked");
		int disconnectStatus = BTResultCodes.BT_ERROR_NO_CONNECTION.getValue();
		BTCommunicationLock lockStatus = acquireCommunicationLock();
		if (BTCommunicationLock.BT_ALL_LOCKED == lockStatus) {
			if (m_connectThread != null) {
				disconnectStatus = m_connectThread.disconnect();
				VV_LOGGER.logDebug(TAG, "BT Disconnected");
			}
			releaseWriteLock();
			releaseReadLock();
		} else if (BTCommunicationLock.BT_READ_LOCKED == lockStatus) {
			releaseReadLock();
		} else if (BTCommunicationLock.BT_WRITE_LOCKED == lockStatus) {
			releaseWriteLock();
		}
		return disconnectStatus;
	}

	/**
	 * Works like disconnectConnectThread, except that when cancel returns BT_SUCCESS_CODE the two
	 * locks are left held, for executeCallBack to release as the log line says. Any other result
	 * releases them here.
	 */
	private int cancelConnectThread() {
		VV_LOGGER.logDebug(TAG, "cancelConnectThread invoked");
		int cancelStatus = BTResultCodes.BT_ERROR_NO_CONNECTION.getValue();
		BTCommunicationLock lockStatus = acquireCommunicationLock();
		if (BTCommunicationLock.BT_ALL_LOCKED == lockStatus) {
			if (m_connectThread != null) {
				cancelStatus = m_connectThread.cancel();
				VV_LOGGER.logDebug(TAG, "BT Connection Cancelled");
			}
			if (BTResultCodes.BT_SUCCESS_CODE.getValue() != cancelStatus) {
				VV_LOGGER.logDebug(TAG, "cancelConnectThread: releasing locks");
				releaseWriteLock();
				releaseReadLock();
			} else {
				VV_LOGGER.logDebug(TAG,
						"cancelConnectThread: NOT releasing locks because it is released in executecallback");
			}
		} else if (BTCommunicationLock.BT_READ_LOCKED == lockStatus) {
			releaseReadLock();
		} else if (BTCommunicationLock.BT_WRITE_LOCKED == lockStatus) {
			releaseWriteLock();
		}
		return cancelStatus;
	}

	/**
	 * Takes both locks before asking the thread, so the answer is never read while a read or write
	 * is in progress. If either lock cannot be taken, it reports false.
	 */
	private boolean isConnected() {
		boolean isConnected = false;
		BTCommunicationLock lockStatus = acquireCommunicationLock();
		if (BTCommunicationLock.BT_ALL_LOCKED == lockStatus) {
			if (m_connectThread != null) {
				isConnected = m_connectThread.isConnected();
				VV_LOGGER.logInfo(TAG, "BT Connected");
			}
			releaseWriteLock();
			releaseReadLock();
		} else if (BTCommunicationLock.BT_READ_LOCKED == lockStatus) {
			releaseReadLock();
		} else if (BTCommunicationLock.BT_WRITE_LOCKED == lockStatus) {
			releaseWriteLock();
		}
		return isConnected;
	}

	/**
	 * Acquires both read and write locks and reports which of them are held.
	 */
	private BTCommunicationLock acquireCommunicationLock() {
		// Takes the read lock first, then the write lock. Each helper returns its lock or
		// BT_LOCK_ERROR, so the combined result tells the caller exactly which locks it now holds
		// and must release.
		VV_LOGGER.logDebug(TAG, "acquireCommunicationLock invoked");
		boolean isReadLocked = false;
		boolean isWriteLocked = false;
		if (BTCommunicationLock.BT_READ_LOCKED == acquireReadLock()) {
			isReadLocked = true;
		}
		if (BTCommunicationLock.BT_WRITE_LOCKED == acquireWriteLock()) {
			isWriteLocked = true;
		}
		if (isWriteLocked && isReadLocked) {
			return BTCommunicationLock.BT_ALL_LOCKED;
		} else if (isWriteLocked) {
			return BTCommunicationLock.BT_WRITE_LOCKED;
		} else if (isReadLocked) {
			return BTCommunicationLock.BT_READ_LOCKED;
		}
		return BTCommunicationLock.BT_NO_LOCKS;
	}

	private BTCommunicationLock acquireReadLock() {
		BTCommunicationLock lockStatus;
		try {
			// An interrupted wait is the only failure, and it becomes BT_LOCK_ERROR.
			m_readLock.lock();
			lockStatus = BTCommunicationLock.BT_READ_LOCKED;
		} catch (InterruptedException e) {
			VV_LOGGER.logDebug(TAG, "acquireReadLock failed");
			lockStatus = BTCommunicationLock.BT_LOCK_ERROR;
		}
		return lockStatus;
	}

	private BTCommunicationLock acquireWriteLock() {
		BTCommunicationLock lockStatus;
		try {
			m_writeLock.lock();
			lockStatus = BTCommunicationLock.BT_WRITE_LOCKED;
		} catch (InterruptedException e) {
			VV_LOGGER.logDebug(TAG, "acquireWriteLock failed");
			lockStatus = BTCommunicationLock.BT_LOCK_ERROR;
		}
		return lockStatus;
	}

	private void releaseReadLock() {
		// Unlocks only when the lock's isLocked field is set, so releasing a lock that is not held
		// does nothing.
		if (m_readLock.isLocked) {
			m_readLock.unlock();
		}
	}

	private void releaseWriteLock() {
		if (m_writeLock.isLocked) {
			m_writeLock.unlock();
		}
	}

	/**
	 * Not synchronized, as executeCallBack calls it while a connect request may hold the monitor
	 * waiting for s_lock. The reference is cleared only under both locks, so no read or write is
	 * using the thread when it is cleared. Returns true only when the reference was actually
	 * cleared.
	 */
	private boolean resetConnectThread() {
		VV_LOGGER.logDebug(TAG, "resetConnectThread invoked");
		boolean resetStatus = false;
		BTCommunicationLock communicationLock = acquireCommunicationLock();
		if (BTCommunicationLock.BT_ALL_LOCKED == communicationLock) {
			m_connectThread = null;
			releaseWriteLock();
			releaseReadLock();
			resetStatus = true;
		} else if (BTCommunicationLock.BT_READ_LOCKED == communicationLock) {
			releaseReadLock();
			resetStatus = false;
		} else if (BTCommunicationLock.BT_WRITE_LOCKED == communicationLock) {
			releaseWriteLock();
			resetStatus = false;
		}
		return resetStatus;
	}

	private void registerReceivers() {
		// Receivers for ACTION_FOUND and ACTION_DISCOVERY_FINISHED; unregisterReceivers removes
		// both.
		IntentFilter deviceFoundFilter = new IntentFilter(
				BluetoothDevice.ACTION_FOUND);
		IntentFilter discoverFinishFilter = new IntentFilter(
				BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		m_hostContext.registerReceiver(deviceFoundReceiver, deviceFoundFilter);
		m_hostContext.registerReceiver(discoverFinishReceiver,
				discoverFinishFilter);
	}

	/**
	 * Entry point kept for executing the unit test cases of this adapter.
	 * 
	 * @param callback
	 *            BT connect callback
	 */
	public void btaExecuteUnitTestCases(BTConnectCB callback) {
	}

	/**
	 * Callback interface used in the API BTConnect.
	 */
	public interface BTConnectCB {
		/**
		 * Receives the final status from executeCallBack, such as BT_SESSION_CREATE_SUCCESS (-26)
		 * or an error code. The test classes also send BTATestResults values through it.
		 */
		public void onConnectCB(int isConnected);
	}

	/**
	 * Reads the config routing header on the executor thread of
	 * getConfigRoutingHeader.
	 * 
	 * @private
	 */
	private class ReadTask implements Runnable {
		@Override
		public void run() {
			// The result goes through the m_btData field because Runnable returns nothing;
			// getConfigRoutingHeader reads it after future.get returns.
			m_btData = getRoutingHeader();
		}
	}

	/**
	 * A linear search over all BTResultCodes. It returns true for any defined value, error codes
	 * included, so the tests that use it pass whenever a known code comes back.
	 */
	private boolean isBTResultCode(int resultVal) {
		boolean isSuccess = false;
		BTResultCodes[] resultArray = BTResultCodes.values();
		if (resultArray != null) {
			for (int resultCounter = 0; resultCounter < resultArray.length; resultCounter++) {

				if (resultVal == resultArray[resultCounter].value) {
					isSuccess = true;
					break;
				}
			}
		}
		return isSuccess;
	}

	/**
	 * Test callback. On a connect result it runs another self-identify check, then reconnects with
	 * a TestConnection, which runs the test sequence.
	 */
	private class TestDummyConnection implements BTConnectCB {

		BTConnectCB m_callback = null;
		final String TEST_TAG = "BTADAPTER_UNITTEST";

		public TestDummyConnection(BTConnectCB mcallback) {
			m_callback = mcallback;
		}

		@Override
		public void onConnectCB(int status) {
			boolean bSelfIdentify = false;
			try {
				// Here a false result is logged as a pass and a true result as a failure, the
				// reverse of the other checks.
				bSelfIdentify = validateSelfIdentifyMessage();

				if (!bSelfIdentify) {
					VV_LOGGER.logDebug(TEST_TAG,
							"validateSelfIdentifyMessage failed after ConfigEncryption"
									+ ": Test Passed");
				} else {
					VV_LOGGER
							.logDebug(TEST_TAG,
									"validateSelfIdentifyMessage successful after ConfigEncryption"
											+ ": Test Failed");
				}
				btaConnectWithRFHead(new TestConnection(m_callback));
			} catch (BTAdapterException e) {
				VV_LOGGER
						.logDebug(TAG,
								"onConnectCB: BTAdapterException occured : "
										+ VV_LOGGER
												.getExceptionMessage(e));
			}

		}
	}

	/**
	 * Runs each helper once against the live connection and reports every outcome to the wrapped
	 * callback as a BTATestResults value, finishing with 0.
	 */
	private class TestConnection implements BTConnectCB {
		final String TEST_TAG = "BTADAPTER_UNITTEST";
		BTConnectCB m_callback = null;

		public TestConnection(BTConnectCB mcallback) {
			m_callback = mcallback;
		}

		@Override
		public void onConnectCB(int status) {
			executeTestCases();
		}

		private void executeTestCases() {

			BTData btdata;
			int writeStatus;

			// A header from mobile to telemetry with the plain instrument type and a declared
			// payload of 2, but no payload bytes. getPayloadSize and bytesToHex are checked
			// against it.
			byte[] TEST_BYTES = new byte[] { 0x11, 0x6, 0x1D, 0x31, 0x2, 0x0 };

			// Test Get HostEvent Bytes
			byte[] timeOfDayLogs = getHostEventBytes(BTLogEvent.TIME_OF_DAY);
			if (null != timeOfDayLogs && 0 != timeOfDayLogs.length) {
				VV_LOGGER.logDebug(TEST_TAG, "Test '" + "getHostEventBytes"
						+ "' Successful");
			} else {
				VV_LOGGER.logDebug(TEST_TAG, "Test '" + "getHostEventBytes"
						+ "' Failed ");
			}

			// Test Log Host Events
			try {
				boolean loggingStatus;
				loggingStatus = logHostEvents();
				if (loggingStatus) {
					VV_LOGGER.logDebug(TEST_TAG, "Test '" + "logHostEvents"
							+ "' Successful ");
				} else {

					VV_LOGGER.logDebug(TEST_TAG, "Test '" + "logHostEvents"
							+ "' Failed ");
				}
			} catch (BTAdapterException e1) {
				VV_LOGGER.logDebug(TEST_TAG, "Test '" + "logHostEvents"
						+ "' Failed " + VV_LOGGER.getExceptionMessage(e1));
			}

			// Test Update Telem State
			try {
				boolean loggingStatus;
				loggingStatus = updateTelemState();
				if (loggingStatus) {
					VV_LOGGER.logDebug(TEST_TAG, "Test '" + "updateTelemState"
							+ "' Success ");
				} else {
					VV_LOGGER.logDebug(TEST_TAG, "Test '" + "updateTelemState"
							+ "' Failed ");
				}
			} catch (BTAdapterException e1) {
				VV_LOGGER.logDebug(TEST_TAG, "Test '" + "updateTelemState"
						+ "' Failed " + VV_LOGGER.getExceptionMessage(e1));
			}

			// Test Write Message
			writeStatus = writeMessage(TEST_BYTES, BT_COMMUNICATION_TIMEOUT);
			// TEST_BYTES is only 6 bytes long, so writeMessage returns BT_ERROR_WRITE_FAILED
			// (-23), which isBTResultCode still accepts.
			if (isBTResultCode(writeStatus)) {
				VV_LOGGER.logDebug(TEST_TAG, "Test '" + "writeMessage"
						+ "' Success ");
				m_callback
						.onConnectCB(BTATestResults.BTA_TEST_BTA_WRITE_MESSAGE_SUCCESS
								.getValue());
			} else {
				VV_LOGGER.logDebug(TEST_TAG, "Test '" + "writeMessage"
						+ "' Failed ");
				m_callback
						.onConnectCB(BTATestResults.BTA_TEST_BTA_WRITE_MESSAGE_FAILED
								.getValue());
			}

			// Test Read Message
			btdata = readMessage(10, BT_COMMUNICATION_TIMEOUT);
			// readMessage(10) can return at most a header with a 4-byte payload. Any non-negative
			// size or any known code counts as a pass.
			if (null != btdata && (0 <= btdata.size || isBTResultCode(btdata.size))) {
				VV_LOGGER.logDebug(TEST_TAG, "Test '" + "readMessage"
						+ "' Success ");
				m_callback
						.onConnectCB(BTATestResults.BTA_TEST_BTA_READ_MESSAGE_SUCCESS
								.getValue());
			} else {
				VV_LOGGER.logDebug(TEST_TAG, "Test '" + "readMessage"
						+ "' Failed ");
				m_callback
						.onConnectCB(BTATestResults.BTA_TEST_BTA_READ_MESSAGE_FAILED
								.getValue());

			}

			byte[] decryptRoutingHeader = new byte[] { 0x31, 0x6, (byte) 0x9D,
					0x11, 0x6, 0x0 };
			byte[] dataPayload = new byte[] { 0x1, 0x6 };
			byte[] encryptRoutingHeader = new byte[] { 0x11, 0x6, 0x1D, 0x31,
					0x2, 0x0 };

			// Test Encrypt Message
			byte[] encryptedData;
			encryptedData = encryptMessage(dataPayload, encryptRoutingHeader);

			if (null != encryptedData && 0 < encryptedData.length) {
				VV_LOGGER.logDebug(TEST_TAG, "Test '" + "encryptMessage"
						+ "' Success ");
				m_callback
						.onConnectCB(BTATestResults.BTA_TEST_ENCRYPTMESSAGE_SUCCESS
								.getValue());
			} else {
				VV_LOGGER.logDebug(TEST_TAG, "Test '" + "encryptMessage"
						+ "' Failed ");
				m_callback
						.onConnectCB(BTATestResults.BTA_TEST_ENCRYPTMESSAGE_FAILED
								.getValue());
			}

			// Test Decrypt Message
			if (null != encryptedData) {

				byte[] decryptPayload = new byte[encryptedData.length - BT_ROUTING_HEADER_SIZE];
				System.arraycopy(encryptedData, BT_ROUTING_HEADER_SIZE, decryptPayload, 0,
						encryptedData.length - BT_ROUTING_HEADER_SIZE);

				byte[] decryptedData;

				decryptedData = decryptMessage(decryptPayload, decryptRoutingHeader);

				if (null != decryptedData
						&& 0 < decryptedData.length
						&& decryptedData.length == ((decryptPayload.length
								+ decryptRoutingHeader.length - 4))) {
					VV_LOGGER.logDebug(TEST_TAG, "Test '" + "decryptMessage"
							+ "' Success ");
					m_callback
							.onConnectCB(BTATestResults.BTA_TEST_DECRYPTMESSAGE_SUCCESS
									.getValue());
				} else {
					VV_LOGGER.logDebug(TEST_TAG, "Test '" + "decryptMessage"
							+ "' Failed ");
					m_callback
							.onConnectCB(BTATestResults.BTA_TEST_DECRYPTMESSAGE_FAILED
									.getValue());
				}
			}

			byte[] routingHeaderBytes = null;
			try {
				routingHeaderBytes = getRoutingHeader(0);
			} catch (BTAdapterException e1) {
				VV_LOGGER.logDebug(TEST_TAG, "Test '"
						+ "getRoutingHeader with timeout" + "' failed "
						+ VV_LOGGER.getExceptionMessage(e1));
			}
			if (routingHeaderBytes != null && routingHeaderBytes.length == BT_ROUTING_HEADER_SIZE) {
				VV_LOGGER.logDebug(TEST_TAG, "Test '"
						+ "getRoutingHeader with timeout" + "' Success ");
				m_callback
						.onConnectCB(BTATestResults.BTA_TEST_GET_ROUTINGHEADER_WITH_TIMEOUT_SUCCESS
								.getValue());
			} else {
				VV_LOGGER.logDebug(TEST_TAG, "Test '"
						+ "getRoutingHeader with timeout" + "' failed ");
				m_callback
						.onConnectCB(BTATestResults.BTA_TEST_GET_ROUTINGHEADER_WITH_TIMEOUT_FAILED
								.getValue());
			}

			byte[] payLoadBytes = null;
			try {
				payLoadBytes = getMessagePayload(routingHeaderBytes,
						BT_COMMUNICATION_TIMEOUT);
			} catch (BTAdapterException e1) {
				VV_LOGGER.logDebug(TEST_TAG, "Test '" + "getMessagePayload"
						+ "' failed " + VV_LOGGER.getExceptionMessage(e1));
			}
			if (payLoadBytes != null && payLoadBytes.length > 0) {
				VV_LOGGER.logDebug(TEST_TAG, "Test '" + "getMessagePayload"
						+ "' Success ");
				m_callback
						.onConnectCB(BTATestResults.BTA_TEST_GET_MESSAGE_PAYLOAD_SUCCESS
								.getValue());
			} else {
				VV_LOGGER.logDebug(TEST_TAG, "Test '" + "getMessagePayload"
						+ "' failed ");
				m_callback
						.onConnectCB(BTATestResults.BTA_TEST_GET_MESSAGE_PAYLOAD_FAILED
								.getValue());
			}

			// The size bytes 0x02 0x00 of TEST_BYTES give 2.
			int payloadSize = getPayloadSize(TEST_BYTES);
			if (payloadSize != 2) {
				VV_LOGGER.logDebug(TEST_TAG, "Test '" + "getPayloadSize"
						+ "' failed ");
				m_callback
						.onConnectCB(BTATestResults.BTA_TEST_GET_PAYLOAD_SIZE_FAILED
								.getValue());
			} else {
				VV_LOGGER.logDebug(TEST_TAG, "Test '" + "getPayloadSize"
						+ "' Success ");
				m_callback
						.onConnectCB(BTATestResults.BTA_TEST_GET_PAYLOAD_SIZE_SUCCESS
								.getValue());
			}

			String hexStr = bytesToHex(TEST_BYTES);
			// The expected text is the uppercase hex of TEST_BYTES.
			if (!"11061D310200".equalsIgnoreCase(hexStr)) {
				VV_LOGGER.logDebug(TEST_TAG, "Test '" + "bytesToHex"
						+ "' failed ");
				m_callback
						.onConnectCB(BTATestResults.BTA_TEST_BYTES_TO_HEX_FAILED
								.getValue());
			} else {
				VV_LOGGER.logDebug(TEST_TAG, "Test '" + "bytesToHex"
						+ "' Success ");
				m_callback
						.onConnectCB(BTATestResults.BTA_TEST_BYTES_TO_HEX_SUCCESS
								.getValue());
			}

			byte[] payloadBuffer = null;
			try {
				// getRFHeadSessionSeed(2) reads a single byte, the declared size minus 1.
				payloadBuffer = getRFHeadSessionSeed(2);
			} catch (BTAdapterException e1) {
				VV_LOGGER.logDebug(TEST_TAG, "Test '"
						+ "getRFHeadSessionSeed" + "' failed "
						+ VV_LOGGER.getExceptionMessage(e1));
			}
			if (payloadBuffer != null) {
				VV_LOGGER.logDebug(TEST_TAG, "Test '"
						+ "getRFHeadSessionSeed" + "' Success ");
				m_callback
						.onConnectCB(BTATestResults.BTA_TEST_GET_RF_HEAD_SESSION_SEED_SUCCESS
								.getValue());
			} else {
				VV_LOGGER.logDebug(TEST_TAG, "Test '"
						+ "getRFHeadSessionSeed" + "' failed ");
				m_callback
						.onConnectCB(BTATestResults.BTA_TEST_GET_RF_HEAD_SESSION_SEED_FAILED
								.getValue());
			}

			byte responseID = 0;
			try {
				responseID = readSingleByte();
			} catch (BTAdapterException e1) {
				VV_LOGGER.logDebug(TEST_TAG, "Test '" + "readSingleByte"
						+ "' failed " + VV_LOGGER.getExceptionMessage(e1));
			}
			if (responseID >= 0) {
				VV_LOGGER.logDebug(TEST_TAG, "Test '" + "readSingleByte"
						+ "' Success ");
				m_callback
						.onConnectCB(BTATestResults.BTA_TEST_READ_SINGLE_BYTE_SUCCESS
								.getValue());
			} else {
				VV_LOGGER.logDebug(TEST_TAG, "Test '" + "readSingleByte"
						+ "' failed ");
				m_callback
						.onConnectCB(BTATestResults.BTA_TEST_READ_SINGLE_BYTE_FAILED
								.getValue());
			}

			boolean configRoutingHeaderStatus;
			try {
				// With a timeout of 0, the Future wait throws TimeoutException unless the search
				// has already finished, and that case is also counted as a pass.
				routingHeaderBytes = getConfigRoutingHeader(0);
				configRoutingHeaderStatus = true;
			} catch (TimeoutException te) {
				VV_LOGGER.logDebug(TAG, "getConfigRoutingHeader Timeout exception: "
								+ te.getMessage());
				configRoutingHeaderStatus = true;
			} catch (InterruptedException ie) {
				VV_LOGGER.logDebug(TAG,
						"getConfigRoutingHeader Interrupted exception: "
								+ ie.getMessage());
				configRoutingHeaderStatus = false;
			} catch (ExecutionException ee) {
				VV_LOGGER.logDebug(TAG,
						"getConfigRoutingHeader Execution exception: "
								+ ee.getMessage());
				configRoutingHeaderStatus = false;
			} catch (BTAdapterException e) {
				VV_LOGGER
						.logDebug(
								TAG,
								"getConfigRoutingHeader BTAdapterException exception: "
										+ VV_LOGGER
												.getExceptionMessage(e));
				configRoutingHeaderStatus = false;
			}

			if (configRoutingHeaderStatus) {
				VV_LOGGER.logDebug(TEST_TAG, "Test '"
						+ "getConfigRoutingHeader" + "' Success ");
				m_callback
						.onConnectCB(BTATestResults.BTA_TEST_GET_CONFIG_ROUTING_HEADER_SUCCESS
								.getValue());
			} else {
				VV_LOGGER.logDebug(TEST_TAG, "Test '"
						+ "getConfigRoutingHeader" + "' Failed ");
				m_callback
						.onConnectCB(BTATestResults.BTA_TEST_GET_CONFIG_ROUTING_HEADER_FAILED
								.getValue());
			}

			try {
				routingHeaderBytes = getRoutingHeader(BT_COMMUNICATION_TIMEOUT);
			} catch (BTAdapterException e1) {
				VV_LOGGER.logDebug(TEST_TAG, "Test '" + "getRoutingHeader"
						+ "' Failed "
						+ VV_LOGGER.getExceptionMessage(e1));
			}
			if (routingHeaderBytes != null
					&& routingHeaderBytes.length == BT_ROUTING_HEADER_SIZE) {
				VV_LOGGER.logDebug(TEST_TAG, "Test '" + "getRoutingHeader"
						+ "' Success ");
				m_callback
						.onConnectCB(BTATestResults.BTA_TEST_GET_ROUTING_HEADER_SUCCESS
								.getValue());
			} else {
				VV_LOGGER.logDebug(TAG, "getRoutingHeader"
						+ " routingHeaderBytes is NOT proper");
				VV_LOGGER.logDebug(TEST_TAG, "Test '" + "getRoutingHeader"
						+ "' Failed ");
				m_callback
						.onConnectCB(BTATestResults.BTA_TEST_GET_ROUTING_HEADER_FAILED
								.getValue());
			}

			byte cnfrmEncrStatus = 0;
			try {
				cnfrmEncrStatus = confirmEncryption();
				if (cnfrmEncrStatus == BT_CONFIRM_ENCRYPTION_SUCCESS
						|| cnfrmEncrStatus == BT_CONFIRM_ENCRYPTION_REJECTED
						|| cnfrmEncrStatus == BT_CONFIRM_ENCRYPTION_INVALID) {
					VV_LOGGER.logDebug(TEST_TAG, "Test '" + "confirmEncryption"
							+ "' Success ");
				} else {
					VV_LOGGER.logDebug(TEST_TAG, "Test '" + "confirmEncryption"
							+ "' failed ");
				}
			} catch (BTAdapterException e) {
				VV_LOGGER.logDebug(TEST_TAG, "Test '" + "confirmEncryption"
						+ "' Failed "
						+ VV_LOGGER.getExceptionMessage(e));
			}

			byte[] cnfrmEncrResp = null;
			try {
				// Asks readData for 3 - 1 = 2 bytes, so the check below expects a 2-byte result.
				cnfrmEncrResp = getConfirmEncryptionResponse(3);
			} catch (BTAdapterException e) {
				VV_LOGGER.logDebug(TEST_TAG, "Test '"
						+ "getConfirmEncryptionResponse" + "' Failed "
						+ VV_LOGGER.getExceptionMessage(e));
			}

			if (cnfrmEncrResp == null) {
				VV_LOGGER.logDebug(TEST_TAG, "Test '"
						+ "getConfirmEncryptionResponse" + "' Failed ");
			} else {
				if (cnfrmEncrResp.length != 2) {
					VV_LOGGER.logDebug(TEST_TAG, "Test '"
							+ "getConfirmEncryptionResponse" + "' Failed ");
				} else {
					VV_LOGGER.logDebug(TEST_TAG, "Test '"
							+ "getConfirmEncryptionResponse" + "' Success ");
				}
			}

			// Test Write Data
			writeStatus = writeData(TEST_BYTES, BT_COMMUNICATION_TIMEOUT);
			if (isBTResultCode(writeStatus)) {
				VV_LOGGER.logDebug(TEST_TAG, "Test '" + "writeData"
						+ "' Success ");
				m_callback
						.onConnectCB(BTATestResults.BTA_TEST_WRITE_DATA_SUCCESS
								.getValue());
			} else {
				VV_LOGGER.logDebug(TEST_TAG, "Test '" + "writeData"
						+ "' Failed ");
				m_callback
						.onConnectCB(BTATestResults.BTA_TEST_WRITE_DATA_FAILED
								.getValue());
			}
			// Test Read Data
			btdata = null;
			try {
				btdata = readData(10, BT_COMMUNICATION_TIMEOUT);
			} catch (BTAdapterException e) {
				VV_LOGGER.logDebug(TEST_TAG, "Test '" + "readData"
						+ "' Failed " + VV_LOGGER.getExceptionMessage(e));
			}

			if (null != btdata && (0 <= btdata.size || isBTResultCode(btdata.size))) {
				VV_LOGGER.logDebug(TEST_TAG, "Test '" + "readData"
						+ "' Success ");
				m_callback
						.onConnectCB(BTATestResults.BTA_TEST_READ_DATA_SUCCESS
								.getValue());
			} else {
				VV_LOGGER.logDebug(TEST_TAG, "Test '" + "readData"
						+ "' Failed ");
				m_callback
						.onConnectCB(BTATestResults.BTA_TEST_READ_DATA_FAILED
								.getValue());
			}

			// Test Disconnect From RfHead
			int disconnectStatus = btaDisconnectFromRfHead(BT_DISCONNECT_HANDLE);
			// This disconnect also clears both handshake flags and the connect thread, so any
			// later use of the adapter needs a new btaConnectWithRFHead.
			if (isBTResultCode(disconnectStatus)) {
				VV_LOGGER.logDebug(TEST_TAG, "Test '"
						+ "btaDisconnectFromRfHead" + "' Success ");
				m_callback
						.onConnectCB(BTATestResults.BTA_TEST_BTA_DISCONNECT_FROM_RFHEAD_SUCCESS
								.getValue());
			} else {
				VV_LOGGER.logDebug(TEST_TAG, "Test '"
						+ "btaDisconnectFromRfHead" + "' Failed ");
				m_callback
						.onConnectCB(BTATestResults.BTA_TEST_BTA_DISCONNECT_FROM_RFHEAD_FAILED
								.getValue());
			}

			// 0, the BT_SUCCESS_CODE value, is sent last to mark the end of the sequence.
			m_callback.onConnectCB(0);
		}
	}
}
