/*
 * Runs the application self-test for a Cordova plugin and reports each stage through
 * ISelfTestResult as PluginResults that keep the callback open for more results. An AsyncTask
 * gathers asset and native library paths and hands them to SoftwareUpdateAdapter for an integrity
 * check. On success it reports that, then compares the installed version with the market version
 * cached in shared preferences. When no newer version is cached, it starts a two-second timer and
 * asks the adapter for an update; onUpdateCB receives the answer and rewrites the cache. If the
 * timer fires first, it runs a platform compatibility check and may start a fifteen-second wait
 * for a late answer, with timeout, answer and platform flags and a static lock around preference
 * access shared by the callback and both timers.
 */
package com.pririrex.ServicePlugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;

import com.pririrex.bluetoothadapter.BTLock;
import com.pririrex.networkadapter.NWConstants;
import com.pririrex.networkadapter.NWUtility;
import com.pririrex.servicecontroller.ServiceController;
import com.pririrex.softwareupdate.SoftwareUpdateAdapter;
import com.pririrex.vvlogger.VVLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This Class implements SelfTest Functionalities
 */
public class SelfTest implements SoftwareUpdateAdapter.IRfHeadFWUpdateStatus {
	private Context m_context = null;
	private AssetManager m_assetManager = null;
	private SoftwareUpdateAdapter m_swUpdateAdapter = null;
	private ISelfTestResult m_callback = null;
	private SharedPreferences m_preferences = null;
	private ConnectivityManager m_connManager = null;
	private AppUpdateTimer m_appUpdateTimer = null;
	private PlatformCompatibilityWaitTimer m_platformCompatibilityFailedTimer = null;
	/**
	 * Set when AppUpdateTimer or the wait timer fires; while true, onUpdateCB only rewrites the
	 * cache and sends no status. AppUpdateTimer clears it again when the platform check fails, so
	 * a late adapter answer can still report.
	 */
	private boolean m_isTimeoutOccurred = false;
	/**
	 * Set once the platform check has failed after the update timeout; it lets onUpdateCB report a
	 * platform failure for a later non-update answer even when no wait timer exists.
	 */
	private boolean m_isPlatformCheckFailed = false;
	/**
	 * Starts true and turns false, for the rest of this instance's life, the first time
	 * getFileList meets an asset entry it cannot open. From then on every asset file is listed by
	 * its relative asset path instead of a files-directory path.
	 */
	private boolean m_appendAbsolutePath = true;
	/**
	 * Set by every onUpdateCB call whose result is not an available update, including the call
	 * AppUpdateTimer makes itself.
	 */
	private boolean m_isCallbackReturned = false;
	/**
	 * Ordered path list built by getAssetFileList and then getLibsFileList, and passed in this
	 * order to the integrity check.
	 */
	private ArrayList<String> m_fileNames = null;

	// Constant Strings to mention on position arguments
	public static final int FIRMWARE_UP_TO_DATE = 100;
	public static final int APP_UPDATE_REQUIRED = 101;
	public static final int FIRMWARE_UPDATE_REQUIRED = 102;
	public static final String FIRMWARE_UPDATE_TIMEOUT = "FIRMWARE_UPDATE_TIMEOUT";

	public static final String INTEGRITY_CHECK_SUCCEEDED = "INTEGRITY_CHECK_SUCCEEDED";
	public static final String ERROR_INTEGRITY_CHECK_FAILED = "ERROR_INTEGRITY_CHECK_FAILED";
	public static final String ERROR_RF_HEAD_BATTERIES_LOW = "ERROR_RF_HEAD_BATTERIES_LOW";
	public static final String APP_UPDATES_AVAILABLE = "APP_UPDATES_AVAILABLE";
	public static final String APP_UPDATES_NOT_AVAILABLE = "APP_UPDATES_NOT_AVAILABLE";
	public static final String PLATFORM_COMPATIBILITY_CHECK_SUCCEEDED = "PLATFORM_COMPATIBILITY_CHECK_SUCCEEDED";
	public static final String ERROR_PLATFORM_COMPATIBILITY_CHECK_FAILED = "ERROR_PLATFORM_COMPATIBILITY_CHECK_FAILED";
	public static final String RF_HEAD_BATTERIES_INVALID_STATE = "RF_HEAD_BATTERIES_INVALID_STATE";
	public static final String RF_HEAD_BATTERIES_NOT_LOW = "RF_HEAD_BATTERIES_NOT_LOW";
	public static final String CELLULAR_OR_WIFI_AVAILABLE = "CELLULAR_OR_WIFI_AVAILABLE";
	public static final String CELLULAR_OR_WIFI_NOT_AVAILABLE = "CELLULAR_OR_WIFI_NOT_AVAILABLE";
	public static final String ERRORS_AUTOID = "ERRORS_AUTO_ID";
	public static final String ERROR_AUTO_ID_UNSUPPORTED_DEVICE_FOUND = "ERROR_AUTO_ID_UNSUPPORTED_DEVICE_FOUND";
	public static final String ERROR_AUTO_ID_NO_DEVICE_FOUND = "ERROR_AUTO_ID_NO_DEVICE_FOUND";
	public static final String ERROR_AUTO_ID_MULTIPLE_DEVICES_FOUND = "ERROR_AUTO_ID_MULTIPLE_DEVICES_FOUND";
	public static final String ERROR_AUTOID_INIT_TELEMETRY_CONNECTION_FAILED = "ERROR_INIT_TELEMETRY_CONNECTION_FAILED";
	public static final String ERROR_AUTOID_BLUETOOTHLOST = "ERROR_AUTOID_BLUETOOTHLOST";
	public static final String ERROR_AUTOID_FAILED_DEVPATH = "ERROR_AUTO_ID_FAIL_DEVPATH";
	public static final String ERROR_AUTOID_MEMORY_ALLOCATION_FAILED = "ERROR_AUTOID_MEMORY_ALLOCATION_FAILED";
	public static final String ERROR_AUTOID_RUN_FAILED = "ERROR_AUTO_ID_RUN_FAIL";
	public static final String LAST_TRANSMISSION_DATE = "last_transmission_date";
	

	public static final String RF_HEAD_STATUS = "rf head status";
	public static final String WIFI_SIGNAL_WEAK = "WIFI_SIGNAL_WEAK";

	// Error Codes
	public static final String PLATFORM_COMPATIBILITY_ERROR = "0060";
	public static final int SW_UPDATE_ERROR = 8218;
	public static final int GENERIC_RECOVERABLE_ERROR = 2337;
	public static final int SYSTEM_ERROR = 2328;
	public static final int CATASTROPHIC_ERROR = 2316;
	public static final int BATTERY_LOW_ERROR = 3253;
	public static final int BLUETOOTH_LOST_ERROR = 3269;
	public static final int FIRMWARE_UPDATE_ERROR = 400;
	public static final int CONNECTION_ERROR = 402;
	public static final int GENERAL_ERROR = 401;
	public static final int PLATFORM_COMPATIBILITY_FAILED = 60;
	public static final int NO_DEVICE_FOUND_ERROR = 3517;
	public static final int UNSUPPORTED_DEVICE_ERROR = 8239;

	/**
	 * Zero requests no optional PackageManager data; only versionName and targetSdkVersion are
	 * read from the results.
	 */
	private static final int FLAGS = 0;

	/**
	 * Compared with Build.VERSION.RELEASE by exact string match, so a release such as 4.1.2 is not
	 * caught by it.
	 */
	private static final String JB_4_1_1 = "4.1.1";

	// Application Market Version related Keys
	private static final String KEY_APP_MARKET_MAJOR_VERSION = "appMarketMajorVersion";
	private static final String KEY_APP_MARKET_MINOR_VERSION = "appMarketMinorVersion";
	private static final String KEY_APP_MARKET_BUILD_VERSION = "appMarketBuildVersion";
	/**
	 * With the three market-version keys, caches the last known market version and whether an
	 * update is available in VIRTUAL_VEGA_PREFERENCES; onUpdateCB writes them and the update
	 * checks read them, defaulting to 0 and false.
	 */
	private static final String KEY_IS_UPDATE_AVAILABLE = "isUpdateAvailable";
	/**
	 * A versionName must split into exactly this many dot-separated integers, e.g. 2.3.1;
	 * VERSION_INDEX offsets the field the parse starts from.
	 */
	private static final int VERSION_FIELDS = 3;
	private static final int VERSION_INDEX = 0;

	/**
	 * AppUpdateTimer waits TIMER_2_SEC for the adapter's answer and the wait timer TIMER_15_SEC;
	 * INTERVAL is the tick rate, and both timers ignore ticks.
	 */
	private static final long TIMER_2_SEC = 2000;
	private static final long TIMER_15_SEC = 15000;
	private static final long INTERVAL = 1000;

	/**
	 * When found in the asset tree this file goes to the front of the integrity list, with its
	 * relative asset path.
	 */
	private static final String TC_SCHEMA_FILE = "TCConfigSchema.xsd";

	private static final String TAG = "PGAP_SERVICE_PLUGIN";
	public static final String VIRTUAL_VEGA_PREFERENCES = "VIRTUAL_VEGA_PREFERENCES";

	private static VVLogger m_vvLogger = new VVLogger();
	/**
	 * Static, so every SelfTest instance shares it. getSharedPreferenceInstance acquires it and
	 * returns with it held, and each caller must release it on every path after using the
	 * preferences.
	 */
	private static BTLock m_lock = new BTLock();

	/**
	 * Receives every result of the self-test; one run may call it several times, e.g. integrity
	 * success and then the update or platform outcome.
	 */
	public interface ISelfTestResult {

		public void selfTestResultCb(PluginResult result);

	}

	/**
	 * Only stores collaborators and gets the SoftwareUpdateAdapter through getInstance; no check
	 * starts until doApplicationSelfTest or checkApplicationUpdateStatus is called.
	 */
	public SelfTest(Context context, AssetManager assetManager,
			ISelfTestResult callback) {
		m_vvLogger.logDebug(TAG, "SelfTest constructor invoked");
		m_context = context;
		m_assetManager = assetManager;
		m_callback = callback;
		m_swUpdateAdapter = SoftwareUpdateAdapter.getInstance(m_context,
				m_assetManager);
		m_fileNames = new ArrayList<String>();
	}

	/**
	 * Starts the full test on a background task; the integrity result, and on success the update
	 * check, follow from its onPostExecute, so this returns before any result is sent.
	 */
	public void doApplicationSelfTest() {
		m_vvLogger.logInfo(TAG, " Application Self Test Started.");
		CheckAppIntegrityThread checkIntegrity = new CheckAppIntegrityThread();
		checkIntegrity.execute();
	}

	/**
	 * Runs only the update check, skipping the integrity step; passing true makes a newer cached
	 * version report at the first comparison block.
	 */
	public void checkApplicationUpdateStatus() {
		m_vvLogger.logDebug(TAG, "checkApplicationUpdateStatus method invoked");
		pgap_checkAppUpdateAvailable(true);
	}

	/**
	 * Returns the stored last-transmission time, a millisecond epoch long, as a date-only string
	 * in the device's locale format. Returns null when the preferences or lock are unavailable,
	 * the value is not a long, or it is zero or negative.
	 */
	public String getLastTransmissionDate() {
		m_vvLogger.logDebug(TAG, "Inside getLastTransmissionDate method");
		Long lastUploadedTime = 0L;
		String selectedTime = null;
		SharedPreferences preferences = getSharedPreferenceInstance();
		if (null == preferences) {
			m_vvLogger.logDebug(TAG,
					"getLastTransmissionDate failed due to"
							+ "invaild preferences");
			return null;
		}
		try {
			lastUploadedTime = preferences.getLong(LAST_TRANSMISSION_DATE, 0);
		} catch (ClassCastException e) {
			m_vvLogger
					.logWarn(
							TAG,
							"Fetching of last uploaded time failed"
									+ "due to ClassCastException",
							"2337");
			return selectedTime;
		}
		
		// Releases the lock taken by getSharedPreferenceInstance before formatting, since the
		// value is already read.
		if (m_lock.isLocked()) {
			m_lock.unlock();
		}
		
		// A missing key reads as 0, so a device that never transmitted gets null rather than a
		// 1970 date.
		if (lastUploadedTime > 0) {
			DateFormat formatter;
			formatter = android.text.format.DateFormat.getDateFormat(m_context);
			selectedTime = formatter.format(new Date(lastUploadedTime));
		}
		return selectedTime;
	}

	/**
	 * Appends the native library files from the lib folder of the app data directory, sorted by
	 * name, each as a full path; a missing or unreadable folder adds nothing and only logs.
	 */
	private void getLibsFileList() {
		m_vvLogger.logDebug(TAG, "getLibsFileList invoked");
		String libsFilesPath = m_context.getApplicationInfo().dataDir + "/lib";
		File filesDir = new File(libsFilesPath);
		String[] libsFileList = filesDir.list();
		if (libsFileList == null) {
			m_vvLogger
					.logError(
							TAG,
							"Get File List failed due to invalid libsFileList",
							"2316");
		} else {
			// Sorting fixes the order, since File.list makes no ordering promise.
			Arrays.sort(libsFileList);
			for (String fileName : libsFileList) {
				m_fileNames.add(libsFilesPath + "/" + fileName);
			}
		}
	}

	/**
	 * The asset walk starts at the mdt folder; every path found beneath it lands in m_fileNames
	 * before any library path.
	 */
	private void getAssetFileList() {
		m_vvLogger.logDebug(TAG, "getAssetFileList invoked");
		getFileList("mdt");
	}

	/**
	 * Walks the asset tree depth first: the files of one directory are sorted and appended before
	 * its subdirectories, themselves sorted, are visited. For example, a directory holding b.js,
	 * a.js and folder x yields a.js, b.js, then the contents of x.
	 */
	private void getFileList(String directory) {
		m_vvLogger.logDebug(TAG, "getFileList invoked");
		ArrayList<String> fileNames = new ArrayList<String>();
		ArrayList<String> dirNames = new ArrayList<String>();
		try {
			InputStream istr = null;
			String[] files = m_assetManager.list(directory);
			m_vvLogger.logDebug(TAG, "getFileList assetManager.list "
					+ directory);

			for (String file : files) {
				try {
					// an entry that cannot be opened as a file is treated as a folder
					istr = m_context.getAssets().open(
							directory + "/" + file);
					istr.close();
					// While the flag holds, the name is joined to the app files directory rather
					// than to the asset directory, so subfolder structure is dropped from these
					// paths.
					if (true == m_appendAbsolutePath) {
						File file1 = m_context.getFilesDir();
						String absoluteFile = file1.getAbsolutePath()
								+ File.separator;

						// The schema file is matched case-insensitively and inserted at index 0 of
						// the shared list, ahead of everything gathered so far.
						if (file.equalsIgnoreCase(TC_SCHEMA_FILE)) {
							m_fileNames.add(0, directory + "/"
									+ file);
						} else
							fileNames.add(absoluteFile + file);
					} else {
						fileNames.add(directory + "/" + file);
					}
				} catch (IOException e1) {
					// Any IOException on open, not only a folder, flips the flag and queues the
					// entry for recursion.
					m_appendAbsolutePath = false;
					dirNames.add(file);
				}
			}
			// Files of this level are sorted among themselves and appended after the existing
			// entries, so an entry placed at index 0 stays first.
			Collections.sort(fileNames);
			for (String fileName : fileNames) {
				m_fileNames.add(fileName);
			}
			Collections.sort(dirNames);
			for (String dirName : dirNames) {
				getFileList(directory + "/" + dirName);
			}
		} catch (IOException e1) {
			// A failed list call logs and leaves the entries gathered so far in place.
			m_vvLogger.logError(TAG,
					"getFileList failed due to IOException",
					"2316");
		}
	}

	/**
	 * Acquires m_lock, then opens VIRTUAL_VEGA_PREFERENCES once and caches it. On success it
	 * returns with the lock still held; it returns null with the lock released if no preferences
	 * are obtained, or null without holding it if the wait is interrupted.
	 */
	private SharedPreferences getSharedPreferenceInstance() {
		m_vvLogger.logDebug(TAG, "getSharedPreferenceInstance invoked");
		try {
			m_lock.lock();
		} catch (InterruptedException e) {
			m_vvLogger.logError(TAG,
					"InterruptedException " + e.getMessage(),
					"2316");
			return null;
		}
		
		if (null == m_preferences) {
			m_preferences = m_context.getSharedPreferences(
					VIRTUAL_VEGA_PREFERENCES, Context.MODE_PRIVATE);
		}
		if (null == m_preferences) {
			if (m_lock.isLocked()) {
				m_lock.unlock();
			} 
			return null;
		}
		return m_preferences;
	}

	/**
	 * Compares the installed versionName with the cached market version. A newer cache reports
	 * APP_UPDATES_AVAILABLE at once; an equal or older one, including the all-zero default before
	 * any answer, starts searchApplicationUpdate and leaves the outcome to onUpdateCB or
	 * AppUpdateTimer. For example, installed 2.3.1 against cached 2.4.0 reports available, against
	 * 2.3.1 or 2.2.9 it searches.
	 */
	private void pgap_checkAppUpdateAvailable(boolean onUpdate) {
		m_vvLogger.logDebug(TAG, "pgap_checkAppUpdateAvailable invoked");

		int currentVersion[] = new int[VERSION_FIELDS];
		boolean isLocked = false;
		int appMarketMajorVersion = 0;
		int appMarketMinorVersion = 0;
		int appMarketBuildVersion = 0;
		
		try {
			if (null == m_context) {
				m_vvLogger.logError(TAG, "PhoneGap: Check AppUpdate Available "
						+ "failed due to context null", "2316");
				updateSelfTestStatus(Status.ERROR,
						SelfTest.CATASTROPHIC_ERROR);
				return;
			}
			PackageInfo packageInfo = m_context.getPackageManager()
					.getPackageInfo(m_context.getPackageName(), FLAGS);
			if (packageInfo == null) {
				m_vvLogger.logError(TAG, "PhoneGap: Check AppUpdate Available "
						+ " failed due to invalid packageInfo", "2328");
				updateSelfTestStatus(Status.ERROR,
						SelfTest.SYSTEM_ERROR);
				return;
			}
			String existingVersionName = packageInfo.versionName;

			if (existingVersionName == null) {
				m_vvLogger.logError(TAG, "PhoneGap: Check AppUpdate Available "
						+ " failed due to invalid existing VersionName",
						"2328");
				updateSelfTestStatus(Status.ERROR,
						SelfTest.SYSTEM_ERROR);
				return;
			}
			// The dot is escaped because split takes a regular expression, where a bare dot
			// matches any character.
			String arraySplit[] = existingVersionName.split("\\.");
			if (arraySplit == null) {
				m_vvLogger.logError(TAG, "PhoneGap: Check AppUpdate Available "
						+ " failed due to invalid existing VersionName",
						"2328");
				updateSelfTestStatus(Status.ERROR,
						SelfTest.SYSTEM_ERROR);
				return;
			}
			if (arraySplit.length != VERSION_FIELDS) {
				m_vvLogger.logError(TAG, "PhoneGap: Check AppUpdate Available "
						+ " failed due to invalid existing VersionName",
						"2328");
				updateSelfTestStatus(Status.ERROR,
						SelfTest.SYSTEM_ERROR);
				return;
			}

			// Fields are parsed as decimal integers, so 2.10.0 compares as minor 10, above 2.9.x.
			for (int i = 0; i < VERSION_FIELDS; i++) {
				currentVersion[i] = Integer
						.parseInt(arraySplit[i + VERSION_INDEX].trim());
			}

			SharedPreferences preferences = getSharedPreferenceInstance();
			if (preferences == null) {
				m_vvLogger.logError(TAG, "PhoneGap: Check AppUpdate Available "
						+ " failed due to invalid preferences",
						"2328");
				updateSelfTestStatus(Status.ERROR,
						SelfTest.SYSTEM_ERROR);
				return;
			}
			// From here the lock is held and isLocked tracks it, so each exit below releases it
			// once.
			isLocked = true;
			appMarketMajorVersion = preferences.getInt(
					KEY_APP_MARKET_MAJOR_VERSION, 0);
			appMarketMinorVersion = preferences.getInt(
					KEY_APP_MARKET_MINOR_VERSION, 0);
			appMarketBuildVersion = preferences.getInt(
					KEY_APP_MARKET_BUILD_VERSION, 0);
			
			// With true, a newer cache is caught here and returns early; with false, the same
			// three comparisons in the else branch below give the same outcome.
			if (true == onUpdate) {
				if (appMarketMajorVersion > currentVersion[0]) {
					if (isLocked) {
						m_lock.unlock();
						isLocked = false;
					}
					updateSelfTestStatus(Status.OK,
							APP_UPDATES_AVAILABLE);
					return;
				} else if ((appMarketMajorVersion == currentVersion[0])
						&& (appMarketMinorVersion > currentVersion[1])) {
					if (isLocked) {
						m_lock.unlock();
						isLocked = false;
					}
					updateSelfTestStatus(Status.OK,
							APP_UPDATES_AVAILABLE);
					return;
				} else if ((appMarketMajorVersion == currentVersion[0])
						&& (appMarketMinorVersion == currentVersion[1])
						&& (appMarketBuildVersion > currentVersion[2])) {
					if (isLocked) {
						m_lock.unlock();
						isLocked = false;
					}
					updateSelfTestStatus(Status.OK,
							APP_UPDATES_AVAILABLE);
					return;
				}
			}

			// Equal versions still search the market, so a cache written by an earlier answer is
			// checked again on each run.
			if ((currentVersion[0] == appMarketMajorVersion)
					&& (currentVersion[1] == appMarketMinorVersion)
					&& (currentVersion[2] == appMarketBuildVersion)) {
				m_vvLogger.logDebug(TAG, "application is up to date");
				if (isLocked) {
					m_lock.unlock();
					isLocked = false;
				}
				if (m_swUpdateAdapter == null) {
					m_vvLogger.logError(TAG, "PhoneGap: Check AppUpdate Available "
							+ "failed due to invalid swUpdateAdapter",
							"2316");
					updateSelfTestStatus(Status.ERROR,
							SelfTest.CATASTROPHIC_ERROR);
					stopTimers();
				} else {
					// A false return means no request was made; the timer just started is
					// cancelled so it cannot later report over this error.
					if (searchApplicationUpdate() == false) {
						m_vvLogger.logError(TAG, "PhoneGap: Check AppUpdate Available "
								+ "failed due to invalid Application update",
								"2316");
						stopTimers();
						// The code is sent in both fields, e.g. status "2316" and value 2316.
						JSONObject jsObject = createJSONObject(
								Integer.toString(SelfTest.CATASTROPHIC_ERROR),
								SelfTest.CATASTROPHIC_ERROR);
						if (null == jsObject) {
							m_vvLogger.logError(TAG,
									"pgap_checkAppUpdateAvailable failed due to "
											+ "invalid jsObject",
									"2316");
							updateSelfTestStatus(Status.ERROR,
									SelfTest.CATASTROPHIC_ERROR);
						} else {
							updateSelfTestStatus(Status.ERROR, jsObject);
						}
					}
				}
			} else {
				if (appMarketMajorVersion > currentVersion[0]) {
					if (isLocked) {
						m_lock.unlock();
						isLocked = false;
					}
					updateSelfTestStatus(Status.OK,
							APP_UPDATES_AVAILABLE);
				} else if ((appMarketMajorVersion == currentVersion[0])
						&& (appMarketMinorVersion > currentVersion[1])) {
					if (isLocked) {
						m_lock.unlock();
						isLocked = false;
					}
					updateSelfTestStatus(Status.OK,
							APP_UPDATES_AVAILABLE);
				} else if ((appMarketMajorVersion == currentVersion[0])
						&& (appMarketMinorVersion == currentVersion[1])
						&& (appMarketBuildVersion > currentVersion[2])) {
					if (isLocked) {
						m_lock.unlock();
						isLocked = false;
					}
					updateSelfTestStatus(Status.OK,
							APP_UPDATES_AVAILABLE);
				} else {
					// Reached when the cache is older, e.g. cached 2.2.9 against installed 2.3.1,
					// or the default 0.0.0.
					m_vvLogger
							.logDebug(TAG,
									"Cache version is less than current"
											+ "application version");
					if (isLocked) {
						m_lock.unlock();
						isLocked = false;
					}
					if (searchApplicationUpdate() == false) {
						m_vvLogger.logError(TAG, "PhoneGap: Check AppUpdate Available "
								+ "failed due to invalid Application update",
								"2316");
						stopTimers();
						JSONObject jsObject = createJSONObject(
								Integer.toString(SelfTest.CATASTROPHIC_ERROR),
								SelfTest.CATASTROPHIC_ERROR);
						if (null == jsObject) {
							m_vvLogger.logError(TAG,
									"pgap_checkAppUpdateAvailable failed due to "
											+ "invalid jsObject",
									"2316");
							updateSelfTestStatus(Status.ERROR,
									SelfTest.CATASTROPHIC_ERROR);
						} else {
							updateSelfTestStatus(Status.ERROR, jsObject);
						}
					}
				}
			}
		} catch (NameNotFoundException E) {
			m_vvLogger
					.logError(TAG, "PhoneGap: Check AppUpdate Available "
							+ " failed due to NameNotFoundException",
							"2316");
			// Thrown by the package lookup; the lock is released only if this method had taken it.
			if ((isLocked == true) && (m_lock.isLocked())) {
				m_lock.unlock();
			}
			updateSelfTestStatus(Status.ERROR,
					SelfTest.CATASTROPHIC_ERROR);
		}
	}

	/**
	 * Starts AppUpdateTimer before asking the adapter, so the two-second window covers the
	 * request; this object is passed as the listener whose onUpdateCB takes the answer. Returns
	 * false without a request when the context or package name is null, with the timer already
	 * running.
	 */
	private boolean searchApplicationUpdate() {
		m_vvLogger.logDebug(TAG, "searchApplicationUpdate invoked");
		m_appUpdateTimer = new AppUpdateTimer(TIMER_2_SEC, INTERVAL);
		m_appUpdateTimer.start();

		if ((m_context == null) || 
				(m_context.getPackageName() == null)) {
			return false;
		} else {
			return m_swUpdateAdapter.checkApplicationUpdateAvailable(this);
		}
	}

	/**
	 * Logs the running platform and the app's target SDK, then fails on any API level below
	 * JELLY_BEAN or on a release of exactly 4.1.1. For example, API 16 with release 4.1.2 succeeds
	 * and API 15 fails. A failed package lookup is only logged and does not change the result.
	 */
	private String pgap_verifyPlatformCompatibility() {
		m_vvLogger.logInfo(TAG, "Platform Compatibility Check Started");
		m_vvLogger
				.logDebug(TAG, "Inside pgap_verifyPlatformCompatibility method");

		int sdkVersion = Build.VERSION.SDK_INT;
		String release = Build.VERSION.RELEASE;
		m_vvLogger.logInfo(TAG, "Platform Version : " + sdkVersion);
		m_vvLogger.logInfo(TAG, "Android Release : " + release);
	
		try {
			ApplicationInfo appInfo = m_context.getPackageManager()
					.getApplicationInfo(m_context.getPackageName(),
							FLAGS);
			m_vvLogger.logInfo(TAG, "targetSdkVersion Version : "
					+ appInfo.targetSdkVersion);
		} catch (NameNotFoundException E) {
			m_vvLogger
					.logError(TAG, "Package details not available exception");
		}
		String result;
		if ((sdkVersion < Build.VERSION_CODES.JELLY_BEAN)
				|| release.equals(JB_4_1_1)) {
			m_vvLogger
					.logError(TAG,
							"Application does not support platform version "
									+ "lower than or equal to JB 4.1.1",
							PLATFORM_COMPATIBILITY_ERROR);
			result = ERROR_PLATFORM_COMPATIBILITY_CHECK_FAILED;
		} else {
			m_vvLogger.logInfo(TAG,
					"Platform Compatibility Check Succeeded");
			result = PLATFORM_COMPATIBILITY_CHECK_SUCCEEDED;
		}

		return result;
	}

	/**
	 * Returns the status code NWUtility gives for the current connection, or
	 * WIFI_NO_NETWORKS_AVAILABLE when there is no context; the ConnectivityManager is fetched once
	 * and reused.
	 */
	public int getNetworkStatus() {
		m_vvLogger.logDebug(TAG, "getNetworkStatus invoked");
		int result;
		if (null == m_context) {
			m_vvLogger.logError(TAG, "Failed to get Network"
					+ "Statusdue to context null",
					"5409");
			return NWConstants.WIFI_NO_NETWORKS_AVAILABLE;
		} else {
			if (null == m_connManager) {
				m_connManager = (ConnectivityManager) m_context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
			}
			result = NWUtility.checkNetworkStatus(m_context, m_connManager);
			// refresh the network time offset (in seconds) for status codes 1 and 2
			if ((NWConstants.WIFI_SERVICE_AVAILABLE == result) || 
					(NWConstants.CELLULAR_SERVICE_AVAILABLE == result)) {
				NWUtility.getUTCTime(m_context);
				// Integer division truncates: a difference of 2999 ms is stored as 2.
				ServiceController.m_networkTimeDifference = NWUtility
						.getUTCTimeDiff()
						/ (1000L);
			}
			return result;
		}
	}
	
	/**
	 * Takes the adapter's answer, or the forced failure answer from AppUpdateTimer. It first
	 * caches a version: the market version when an update is available, otherwise the installed
	 * version with the flag false. Then, unless a timeout is active, it sends the final status,
	 * either update available or platform failure when the platform check already failed. A
	 * non-update answer before any timeout sends nothing, leaving the result to AppUpdateTimer.
	 */
	@Override
	public void onUpdateCB(String result) {
		boolean isLocked = false;
		try {
			m_vvLogger.logDebug(TAG, "onUpdateCB invoked with result :" + result);
			// A null result or adapter ends with CATASTROPHIC_ERROR before any cache write.
			if ((result == null) || (null == m_swUpdateAdapter)) {
				updateSelfTestStatus(Status.ERROR, SelfTest.CATASTROPHIC_ERROR);
				return;
			}
			if (result.equalsIgnoreCase("APPLICATION_UPDATES_AVAILABLE")) {
				// The returned array is read at indices 0 to 2 as major, minor and build.
				int[] version = m_swUpdateAdapter
						.getMarketVersion();
				SharedPreferences preferences = getSharedPreferenceInstance();
				if (null == preferences) {
					m_vvLogger.logError(TAG, "Update CallBack failed due to "
							+ "invalid preferences", "2328");
					updateSelfTestStatus(Status.ERROR,
							SelfTest.SYSTEM_ERROR);
					return;
				}
				isLocked = true;
				Editor editor = preferences.edit();
				if (null == editor) {
					m_vvLogger.logError(TAG, "Update CallBack failed due to "
							+ "invalid editor", "2328");
					if (isLocked == true) {
						m_lock.unlock();
						isLocked = false;
					}
					updateSelfTestStatus(Status.ERROR,
							SelfTest.SYSTEM_ERROR);
					return;
				}
				editor.putBoolean(KEY_IS_UPDATE_AVAILABLE, true);
				editor.putInt(KEY_APP_MARKET_MAJOR_VERSION, version[0]);
				editor.putInt(KEY_APP_MARKET_MINOR_VERSION, version[1]);
				editor.putInt(KEY_APP_MARKET_BUILD_VERSION, version[2]);
				// commit writes synchronously before the lock is released, so the next holder of
				// the lock reads these values.
				editor.commit();
				if (isLocked == true) {
					m_lock.unlock();
					isLocked = false;
				}
			} else {
				int currentVersion[] = new int[SelfTest.VERSION_FIELDS];
				// Marked before the version work, so even an early error return below counts as an
				// answer for AppUpdateTimer.
				m_isCallbackReturned = true;
				PackageInfo packageInfo;
				packageInfo = m_context.getPackageManager()
						.getPackageInfo(m_context.getPackageName(),
								SelfTest.FLAGS);
				String existingVersionName = packageInfo.versionName;
				String arraySplit[] = existingVersionName.split("\\.");
				if (arraySplit == null) {
					m_vvLogger
							.logError(
									TAG,
									"PhoneGap: Check AppUpdate Available "
											+ " failed due to invalid existing VersionName",
									"2328");
					updateSelfTestStatus(Status.ERROR,
							SelfTest.SYSTEM_ERROR);
					return;
				}

				if (arraySplit.length != SelfTest.VERSION_FIELDS) {
					m_vvLogger
							.logError(
									TAG,
									"PhoneGap: Check AppUpdate Available "
											+ " failed due to invalid existing VersionName",
									"2328");
					updateSelfTestStatus(Status.ERROR,
							SelfTest.SYSTEM_ERROR);
					return;
				}

				for (int i = 0; i < SelfTest.VERSION_FIELDS; i++) {
					currentVersion[i] = Integer
							.parseInt(arraySplit[i + SelfTest.VERSION_INDEX].trim());
				}

				m_vvLogger.logDebug(TAG,
						"Current App Version : " + currentVersion[0] + ", "
								+ currentVersion[1] + ", " + currentVersion[2]);
				SharedPreferences preferences = getSharedPreferenceInstance();
				if (null == preferences) {
					m_vvLogger.logError(TAG, "Update CallBack failed due to "
							+ "invalid preferences", "2328");
					updateSelfTestStatus(Status.ERROR,
							SelfTest.SYSTEM_ERROR);
					return;
				}
				isLocked = true;
				Editor editor = preferences.edit();
				if (null == editor) {
					m_vvLogger.logError(TAG, "Update CallBack failed due"
							+ " to invalid editor", "2328");
					if (isLocked == true) {
						m_lock.unlock();
						isLocked = false;
					}
					updateSelfTestStatus(Status.ERROR,
							SelfTest.SYSTEM_ERROR);
					return;
				}
				// Caching the installed version as the market version makes the next
				// pgap_checkAppUpdateAvailable take its equal-versions path.
				editor.putBoolean(KEY_IS_UPDATE_AVAILABLE, false);
				editor.putInt(KEY_APP_MARKET_MAJOR_VERSION, currentVersion[0]);
				editor.putInt(KEY_APP_MARKET_MINOR_VERSION, currentVersion[1]);
				editor.putInt(KEY_APP_MARKET_BUILD_VERSION, currentVersion[2]);
				m_vvLogger.logDebug(TAG, "Writing to catch : "
						+ currentVersion[0] + ", " + currentVersion[1] + ", "
						+ currentVersion[2]);
				editor.commit();
				if (isLocked == true) {
					m_lock.unlock();
					isLocked = false;
				}
			}

			if (false == m_isTimeoutOccurred) {
				if (result
						.equalsIgnoreCase("APPLICATION_UPDATES_AVAILABLE")) {
					// Cancels the update timer, and the wait timer if one exists, so neither fires
					// after this final result.
					stopTimers();
					updateSelfTestStatus(Status.OK,
							SelfTest.APP_UPDATES_AVAILABLE);
				} else if (m_platformCompatibilityFailedTimer != null) {
					stopTimers();
					m_vvLogger
							.logWarn(
									TAG,
									" Application Self Test Completed - Failed:Platform "
											+ "Compatibility Failed",
									SelfTest.PLATFORM_COMPATIBILITY_ERROR);

					JSONObject jsObject = createJSONObject(
							SelfTest.ERROR_PLATFORM_COMPATIBILITY_CHECK_FAILED,
							SelfTest.PLATFORM_COMPATIBILITY_FAILED);
					if (null == jsObject) {
						m_vvLogger.logError(TAG,
								"CheckPlatformCompatibilityThread failed due"
										+ " to invalid jsObject",
								"2316");
						updateSelfTestStatus(Status.ERROR,
								SelfTest.CATASTROPHIC_ERROR);
					} else {
						updateSelfTestStatus(Status.ERROR, jsObject);
					}
				} else if (m_isPlatformCheckFailed) {
					stopTimers();
					m_vvLogger
							.logWarn(
									TAG,
									" Application Self Test Completed - Failed:Platform "
											+ "Compatibility Failed",
									SelfTest.PLATFORM_COMPATIBILITY_ERROR);

					JSONObject jsObject = createJSONObject(
							SelfTest.ERROR_PLATFORM_COMPATIBILITY_CHECK_FAILED,
							SelfTest.PLATFORM_COMPATIBILITY_FAILED);
					if (null == jsObject) {
						m_vvLogger.logError(TAG,
								"CheckPlatformCompatibilityThread failed due"
										+ " to invalid jsObject", "2316");
						updateSelfTestStatus(Status.ERROR,
								SelfTest.CATASTROPHIC_ERROR);
					} else {
						updateSelfTestStatus(Status.ERROR, jsObject);
					}
				}
			}
		} catch (NameNotFoundException e) {
			m_vvLogger.logError(TAG, "Update CallBack failed due to"
					+ " NameNotFoundException ", "2316");
			if ((isLocked == true) && (m_lock.isLocked())) {
				m_lock.unlock();
			}	
			updateSelfTestStatus(Status.ERROR,
					SelfTest.CATASTROPHIC_ERROR);
		}
	}

	/**
	 * Cancels AppUpdateTimer and, only when it exists, the wait timer, which is created inside
	 * AppUpdateTimer.onFinish. Cancelled timers are not set to null, so the non-null test on the
	 * wait timer in onUpdateCB stays true afterwards.
	 */
	private void stopTimers() {
		if (null != m_appUpdateTimer) {
			m_appUpdateTimer.cancel();

			if (null != m_platformCompatibilityFailedTimer) {
				m_platformCompatibilityFailedTimer.cancel();
			}
		}
	}

	/**
	 * All three overloads set keepCallback so the Cordova callback stays open for further results
	 * from the same run; a missing callback only logs.
	 */
	private void updateSelfTestStatus(Status status, int value) {
		m_vvLogger.logDebug(TAG, "updateSelfTestStatus invoked :");
		PluginResult result = new PluginResult(status, value);
		result.setKeepCallback(true);
		if (null == m_callback) {
			m_vvLogger.logError(TAG, "Update SelfTest Status failed due to"
					+ "invalid m_callback", "2316");
		} else {
			m_callback.selfTestResultCb(result);
		}
	}

	private void updateSelfTestStatus(Status status, String message) {
		m_vvLogger.logDebug(TAG, "updateSelfTestStatus invoked :");
		PluginResult result = new PluginResult(status, message);
		result.setKeepCallback(true);
		if (null == m_callback) {
			m_vvLogger.logError(TAG, "Update SelfTest Status failed due to"
					+ "invalid m_callback", "2316");
		} else {
			m_callback.selfTestResultCb(result);
		}
	}

	private void updateSelfTestStatus(Status status, JSONObject jsObject) {
		m_vvLogger.logDebug(TAG, "updateSelfTestStatus invoked :");
		PluginResult result = new PluginResult(status, jsObject);
		result.setKeepCallback(true);
		if (null == m_callback) {
			m_vvLogger.logError(TAG, "Update SelfTest Status failed due to"
					+ "invalid m_callback", "2316");
		} else {
			m_callback.selfTestResultCb(result);
		}
	}

	/**
	 * Builds {"status": key, "value": value}; on JSONException it returns the object as far as it
	 * was filled.
	 */
	private JSONObject createJSONObject(String key, int value) {
		m_vvLogger.logDebug(TAG, "Inside createJSONObject method");
		JSONObject jsObject = null;
		try {
			jsObject = new JSONObject();
			jsObject.put("status", key);
			jsObject.put("value", value);

		} catch (JSONException E) {
			m_vvLogger.logWarn(TAG, "import createJSONObject failed due to"
					+ " JSONException",
					"2337");
		}
		return jsObject;
	}

	/**
	 * Fires once, TIMER_2_SEC after searchApplicationUpdate starts it, unless stopTimers cancels
	 * it first.
	 */
	private class AppUpdateTimer extends CountDownTimer {

		public AppUpdateTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		/**
		 * Closes the update wait: records the timeout, forces a failed answer into onUpdateCB to
		 * cache the installed version, then reports the platform check. A pass ends the test as
		 * PLATFORM_COMPATIBILITY_CHECK_SUCCEEDED. A failure clears the timeout so a late answer
		 * can still report, then either reports the failure now, when the adapter had answered
		 * before the timer, or gives it TIMER_15_SEC more.
		 */
		@Override
		public void onFinish() {
			m_vvLogger.logDebug(TAG, "AppUpdateTimer onFinish invoked");
			// Set before onUpdateCB so that call only updates the cache and does not send a status
			// itself. Whether a real answer came is read before that call marks one.
			boolean isCallbackReturned = m_isCallbackReturned;
			set_isTimeoutOccurred(true);
			onUpdateCB("APPLICATION_UPDATE_CHECK_FAILED");
			// Runs only after the forced onUpdateCB, so the cache holds the installed version
			// before any result is sent.
			String result = pgap_verifyPlatformCompatibility();
			if (result == null) {
				m_vvLogger.logError(TAG,
						"PhoneGap: Platform Compatibility verify failed"
								+ " due to invalid result", "2316");
				updateSelfTestStatus(Status.ERROR,
						SelfTest.CATASTROPHIC_ERROR);
			} else if (result
					.equalsIgnoreCase(SelfTest.PLATFORM_COMPATIBILITY_CHECK_SUCCEEDED)) {
				m_vvLogger.logInfo(TAG,
						" Application Self Test Completed - succeeded.");
				updateSelfTestStatus(Status.OK,
						SelfTest.PLATFORM_COMPATIBILITY_CHECK_SUCCEEDED);
			} else if (result
					.equalsIgnoreCase(SelfTest.ERROR_PLATFORM_COMPATIBILITY_CHECK_FAILED)) {
				// Cleared so that onUpdateCB, on a late answer, reports through its wait-timer
				// branch.
				set_isTimeoutOccurred(false);
				m_isPlatformCheckFailed = true;
				if (false == isCallbackReturned) {
					m_platformCompatibilityFailedTimer = new PlatformCompatibilityWaitTimer(
							TIMER_15_SEC, INTERVAL);
					m_platformCompatibilityFailedTimer.start();
				} else {
					m_vvLogger
							.logWarn(
									TAG,
									" Application Self Test Completed - Failed:Platform "
											+ "Compatibility Failed",
									SelfTest.PLATFORM_COMPATIBILITY_ERROR);

					JSONObject jsObject = createJSONObject(
							SelfTest.ERROR_PLATFORM_COMPATIBILITY_CHECK_FAILED,
							SelfTest.PLATFORM_COMPATIBILITY_FAILED);
					if (null == jsObject) {
						m_vvLogger.logError(TAG,
								"CheckPlatformCompatibility Thread failed due"
										+ " to invalid jsObject", "2316");
						updateSelfTestStatus(Status.ERROR,
								SelfTest.CATASTROPHIC_ERROR);
					} else {
						updateSelfTestStatus(Status.ERROR, jsObject);
					}
				}
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// do nothing
		}
	}

	/**
	 * Started only when the platform check fails before the adapter has answered; a late answer
	 * reaching onUpdateCB cancels it through stopTimers.
	 */
	private class PlatformCompatibilityWaitTimer extends CountDownTimer {

		public PlatformCompatibilityWaitTimer(long millisInFuture,
				long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		/**
		 * On expiry with no late answer, blocks further results from onUpdateCB and ends the test
		 * from the cached flag: APP_UPDATES_AVAILABLE if set, otherwise the platform failure.
		 * Without preferences it reports the failure with SYSTEM_ERROR as its value.
		 */
		@Override
		public void onFinish() {
			m_vvLogger.logDebug(TAG,
					"PlatformCompatibilityWaitTimer onFinish invoked");
			set_isTimeoutOccurred(true);
			SharedPreferences preferences = getSharedPreferenceInstance();
			if (null == preferences) {
				m_vvLogger.logError(TAG,
						"Platform Compatibility WaitTimer failed due "
								+ "to invalid preferences", "2328");
				JSONObject jsObject = createJSONObject(
						ERROR_PLATFORM_COMPATIBILITY_CHECK_FAILED,
						SelfTest.SYSTEM_ERROR);
				if (null == jsObject) {
					m_vvLogger.logError(TAG,
							"CheckAppIntegrity Thread failed due to "
									+ "invalid jsObject", "2316");
					updateSelfTestStatus(Status.ERROR,
							SelfTest.CATASTROPHIC_ERROR);
				} else {
					updateSelfTestStatus(Status.ERROR, jsObject);
				}
			} else {
				// The lock is held here and released on both branches before reporting.
				boolean isUpdateAvailable = preferences.getBoolean(
						KEY_IS_UPDATE_AVAILABLE, false);
				if (isUpdateAvailable) {
					if (m_lock.isLocked()) {
						m_lock.unlock();
					}
					updateSelfTestStatus(Status.OK,
							SelfTest.APP_UPDATES_AVAILABLE);
				} else {
					if (m_lock.isLocked()) {
						m_lock.unlock();
					}
					m_vvLogger.logWarn(TAG,
							" Application Self Test Completed - Failed:Platform "
									+ "Compatibility Failed",
							SelfTest.PLATFORM_COMPATIBILITY_ERROR);

					JSONObject jsObject = createJSONObject(
							SelfTest.ERROR_PLATFORM_COMPATIBILITY_CHECK_FAILED,
							SelfTest.PLATFORM_COMPATIBILITY_FAILED);
					if (null == jsObject) {
						m_vvLogger.logError(TAG,
								"CheckPlatformCompatibility Thread failed due "
										+ "to invalid jsObject",
								"2316");
						updateSelfTestStatus(Status.ERROR,
								SelfTest.CATASTROPHIC_ERROR);
					} else {
						updateSelfTestStatus(Status.ERROR, jsObject);
					}
				}
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// do nothing
		}

	}

	/**
	 * Runs the integrity check off the main thread; onPostExecute, on the main thread, turns the
	 * returned code into a result and chains the update check.
	 */
	private class CheckAppIntegrityThread extends
			AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			m_vvLogger.logInfo(TAG, "CheckAppIntegrity Started");
			m_vvLogger.logDebug(TAG, "CheckAppIntegrityThread started");
			// Starts as CATASTROPHIC_ERROR so that a missing context returns that code.
			int intResult = SelfTest.CATASTROPHIC_ERROR;
			if (null == m_context) {
				m_vvLogger
						.logError(
								TAG,
								"CheckAppIntegrityThread failed" + "due to invalid m_context",
								"2316");
				return intResult;
			}

			getAssetFileList();
			getLibsFileList();
			// Copies the list into the array the adapter takes, keeping the order built above.
			String[] strArray = new String[m_fileNames.size()];
			int index = 0;
			for (String fileName : m_fileNames) {
				strArray[index++] = fileName;
			}

			m_vvLogger.logDebug(TAG, "Dynamic Sorted File list");
			for (String fileName : m_fileNames) {
				m_vvLogger.logDebug(TAG, fileName);
			}

			intResult = m_swUpdateAdapter.checkAppIntegrity(m_context,
					strArray);
			return intResult;
		}

		/**
		 * Maps the adapter's code to a result. Success reports INTEGRITY_CHECK_SUCCEEDED and then
		 * runs the update check with false; each failure sends {status:
		 * ERROR_INTEGRITY_CHECK_FAILED, value: code} and stops there. Codes not matched below are
		 * sent as INTEGRITY_CHECK_GENERAL_ERROR.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			if (SoftwareUpdateAdapter.INTEGRITY_CHECK_SUCCESS == result) {
				m_vvLogger.logInfo(TAG, "CheckAppIntegrity Succeeded");
				m_vvLogger.logDebug(TAG, "CheckAppIntegrityThread succeeded");
				updateSelfTestStatus(PluginResult.Status.OK,
						INTEGRITY_CHECK_SUCCEEDED);
				// Reached only after success, so the update and platform steps never follow a
				// failed integrity check.
				pgap_checkAppUpdateAvailable(false);
			} else if (result == SoftwareUpdateAdapter.FILE_READ_ERROR) {
				m_vvLogger.logDebug(TAG, "CheckAppIntegrityThread failed");
				m_vvLogger.logWarn(TAG,
						" Application Self Test Completed - Failed:File "
								+ "Read Error",
						"8009");

				// FILE_READ_ERROR is passed as the value, so the caller can tell this case apart
				// from INTEGRITY_CHECK_GENERAL_ERROR.
				JSONObject jsObject = createJSONObject(
						ERROR_INTEGRITY_CHECK_FAILED,
						SoftwareUpdateAdapter.FILE_READ_ERROR);
				if (null == jsObject) {
					m_vvLogger.logError(TAG,
							"CheckAppIntegrityThread failed due"
									+ " to invalid jsObject", "2316");
					updateSelfTestStatus(PluginResult.Status.ERROR,
							SelfTest.CATASTROPHIC_ERROR);
				} else {
					updateSelfTestStatus(PluginResult.Status.ERROR, jsObject);
				}
			} else if (result == SoftwareUpdateAdapter.INTEGRITY_CHECK_GENERAL_ERROR) {
				m_vvLogger.logWarn(TAG,
						" Application Self Test Completed - Failed:Application "
								+ "integrity failed",
						"0056");
				m_vvLogger.logDebug(TAG, "CheckAppIntegrityThread failed");

				JSONObject jsObject = createJSONObject(
						SelfTest.ERROR_INTEGRITY_CHECK_FAILED,
						SoftwareUpdateAdapter.INTEGRITY_CHECK_GENERAL_ERROR);
				if (null == jsObject) {
					m_vvLogger.logError(TAG,
							"CheckAppIntegrityThread failed due to "
									+ "invalid jsObject", "2316");
					updateSelfTestStatus(PluginResult.Status.ERROR,
							SelfTest.CATASTROPHIC_ERROR);
				} else {
					updateSelfTestStatus(PluginResult.Status.ERROR, jsObject);
				}
			} else if (result == SelfTest.SYSTEM_ERROR) {
				m_vvLogger.logDebug(TAG, "CheckAppIntegrityThread failed");
				m_vvLogger.logWarn(TAG,
						" Application Self Test Completed - Failed:System "
								+ "Error",
						"2328");

				JSONObject jsObject = createJSONObject(
						SelfTest.ERROR_INTEGRITY_CHECK_FAILED,
						SelfTest.SYSTEM_ERROR);
				if (null == jsObject) {
					m_vvLogger.logError(TAG,
							"CheckAppIntegrityThread failed due to "
									+ "invalid jsObject", "2316");
					updateSelfTestStatus(PluginResult.Status.ERROR,
							SelfTest.CATASTROPHIC_ERROR);
				} else {
					updateSelfTestStatus(PluginResult.Status.ERROR, jsObject);
				}
			} else if (result == SelfTest.CATASTROPHIC_ERROR) {
				m_vvLogger.logDebug(TAG, "CheckAppIntegrityThread failed");
				m_vvLogger.logWarn(TAG,
						" Application Self Test Completed - Failed:Catastrophic "
								+ "Error",
						"2316");

				JSONObject jsObject = createJSONObject(
						SelfTest.ERROR_INTEGRITY_CHECK_FAILED,
						SelfTest.CATASTROPHIC_ERROR);
				if (null == jsObject) {
					m_vvLogger.logError(TAG,
							"CheckAppIntegrityThread failed due to "
									+ "invalid jsObject", "2316");
					updateSelfTestStatus(PluginResult.Status.ERROR,
							SelfTest.CATASTROPHIC_ERROR);
				} else {
					updateSelfTestStatus(PluginResult.Status.ERROR, jsObject);
				}
			} else {
				m_vvLogger.logDebug(TAG, "CheckAppIntegrityThread failed");
				m_vvLogger
						.logWarn(
								TAG,
								" Application Self Test Completed - Failed:Application "
										+ "integrity failed",
								"0056");

				JSONObject jsObject = createJSONObject(
						SelfTest.ERROR_INTEGRITY_CHECK_FAILED,
						SoftwareUpdateAdapter.INTEGRITY_CHECK_GENERAL_ERROR);
				if (null == jsObject) {
					m_vvLogger.logError(TAG,
							"CheckAppIntegrityThread failed due to "
									+ "invalid jsObject", "2316");
					updateSelfTestStatus(PluginResult.Status.ERROR,
							SelfTest.CATASTROPHIC_ERROR);
				} else {
					updateSelfTestStatus(PluginResult.Status.ERROR, jsObject);
				}
			}
		}
	}

	/**
	 * Sole writer of m_isTimeoutOccurred, called from both timers.
	 */
	private void set_isTimeoutOccurred(boolean isTimeoutOccurred) {
		this.m_isTimeoutOccurred = isTimeoutOccurred;
	}
}
