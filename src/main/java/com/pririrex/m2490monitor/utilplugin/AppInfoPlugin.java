/*
 * Answers requests from the Cordova web layer for application and device information, with execute
 * choosing its work from the action string. "GetVersion" returns the package's version name and
 * "GetUDI" a number from ServicePluginAsync, each wrapped by createJSONObject.
 * "pgap_createChannel" enables UAirship push channel creation only when the stored push-support
 * flag equals "true" ignoring case, then adds region and manufacturer tags and logs device
 * diagnostics. Every outcome is reported through the CallbackContext, and any exception inside
 * execute is reported through error with a false return.
 */
package com.pririrex.m2490monitor.utilplugin;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

import com.pririrex.ServicePlugin.ServicePluginAsync;
import com.pririrex.vvlogger.VVLogger;
import com.urbanairship.UAirship;

import java.util.Locale;
import java.util.TimeZone;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin that provides the application version, the UDI number and push channel setup.
 */
@SuppressWarnings("deprecation")
public class AppInfoPlugin extends CordovaPlugin {
        public final String ACTION_GET_VERSION="GetVersion";
        public final String ACTION_GET_UDI="GetUDI";
        /**
         * Refreshed from the activity's application context at the start of every execute call,
         * before the ServicePluginAsync helpers receive it.
         */
        private Context m_context=null;
        private static final VVLogger VV_LOGGER = new VVLogger();
        private static final String LOG_TAG = "2490_MONITOR_APP";
        private static final String REGION_CODE = "RegionCode";
        private static final String PUSH_NOTIFICATIONS_SUPPORTED = "PushNotificationsSupported";
        private static final String PUSH_NOTIFICATIONS_SUPPORTED_FLAG = "flag";
        public final String ACTION_ENABLE_CHANNEL = "pgap_createChannel";
        private static final String REGION_CODE_TAG="regionCode";
        /**
         * Holds whether the GPS provider was on during the latest channel request; it is read only
         * for the diagnostics log.
         */
        private boolean deviceLocation = false;
        
        public AppInfoPlugin(){
                

        }

        @Override
        public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext)
                        throws JSONException {
                String pushNotificationsSupported = null;

                m_context=cordova.getActivity().getApplicationContext();
                // Read before the action is known, but used only in the channel branch, and logged
                // there only when it is non-null and non-empty.
                String m_channelID = UAirship.shared().getPushManager().getChannelId();
                try {
                        PackageManager packageManager;
                        String appVersion;
                        boolean result = true;
                        JSONObject jsData;
                        String udi;
                        PackageInfo packageInfo;

                        packageManager = cordova.getActivity().getPackageManager();
                        // Despite its name this holds the package name, which is the key
                        // getPackageInfo needs to look up the version.
                        appVersion = cordova.getActivity().getPackageName();
                        VV_LOGGER.logDebug("AppInfoPlugin","appVersion : UDI");
                        // A null action fails this constant-first comparison, then makes
                        // action.equals in the next branch throw a NullPointerException, which the
                        // catch reports as an error.
                        if (ACTION_GET_VERSION.equals(action)) {
                                packageInfo = packageManager.getPackageInfo(appVersion, 0);

                                // createJSONObject stores its first argument under "status", so a
                                // versionName of "2.1" yields
                                // {"status":"appVersion","value":"2.1"}.
                                jsData=createJSONObject("appVersion",packageInfo.versionName);
                                VV_LOGGER.logDebug(LOG_TAG,"appVersion : "+packageInfo.versionName);
                                callbackContext.success(jsData);
                        } else if (action.equals(ACTION_GET_UDI)) {
                                udi = ServicePluginAsync.getUDINumber(m_context);
                                // With org.json, putting a null value removes the key, so a null
                                // UDI yields an object holding only "status".
                                jsData=createJSONObject("UDI",udi);
                                VV_LOGGER.logDebug(LOG_TAG,"UDI : "+jsData.toString());
                                callbackContext.success(jsData);
                        }else if(action.equals(ACTION_ENABLE_CHANNEL))
                        {
                        	// Only a flag equal to "true", ignoring case, enables channel
                        	// creation; null or any other value logs and answers an error.
                        	pushNotificationsSupported  = ServicePluginAsync.getPushNotificationSupportedFlag(m_context);
							if (pushNotificationsSupported != null
									&& pushNotificationsSupported
											.equalsIgnoreCase("true")) {
								UAirship.shared().getPushManager()
										.enableChannelCreation();
								// The web layer is answered before the tags are added and the
								// diagnostics are logged.
								callbackContext.success("enable channel");

								//adding region code tag
								String regionCode = ServicePluginAsync.getPushNotificationRegionSupportedFlag(m_context);
								VV_LOGGER.logInfo(LOG_TAG,"RegionCode is : "+regionCode);
								// Each editTags()…apply() chain adds one tag, so the region code
								// and the manufacturer are added in two separate edits.
								UAirship.shared().getPushManager().editTags().addTag(regionCode).apply();
								
								//adding device manufacturer tag
								String deviceManufacturer = Build.MANUFACTURER;
								VV_LOGGER.logInfo(LOG_TAG,"MANUFACTURER name is : "+deviceManufacturer);
								UAirship.shared().getPushManager().editTags().addTag(deviceManufacturer).apply();
								
								// Package info is read again here only to put the version name
								// into the diagnostics log.
								packageInfo = packageManager.getPackageInfo(appVersion, 0);
								
								
								//checking if gps location is enabled by user in device or not 
								LocationManager lm = (LocationManager)m_context.getSystemService(Context.LOCATION_SERVICE);
								// This reports the device's GPS setting, which is separate from
								// the UAirship location-updates flag written to the same log.
								deviceLocation = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

								//Logging required Info in debug file
								VV_LOGGER.logInfo(LOG_TAG,
										"UA SDK VERSION : " + UAirship.getVersion()
										+"\nOPT-IN : "+UAirship.shared().getPushManager().isOptIn()
										+"\nDEVICE MANUFACTURER : "+UAirship.shared().getPushManager().getTags()
										+"\nLOCATION ENABLED : "+UAirship.shared().getLocationManager().isLocationUpdatesEnabled()
										+"\nCURRENT TIMEZONE : "+TimeZone.getDefault().getID()
										+"\nBUILD MANUFACTURER : "+ Build.MANUFACTURER
										+"\nBUILD MODEL : "+Build.MODEL
										+"\nLOCALE : "+Locale.getDefault()
										+"\nANDROID OS VERSION : "+ Build.VERSION.RELEASE
										+"\nAPP VERSION : "+packageInfo.versionName
										+"\nBACKGROUND ENABLED : " + "N/A, always enabled for Android"
										+"\nLOCATION SERVICE ENABLES IN DEVICE : " + deviceLocation);
								
								if(m_channelID != null && !m_channelID.isEmpty())
								{
									VV_LOGGER.logInfo(LOG_TAG,"\nCHANNEL ID : "+m_channelID);
								}

							} else {
								VV_LOGGER.logInfo(LOG_TAG,"Push Notification is not supported.");
								callbackContext.error("Push Notification is not supported.");
							}

                        }
                        else {
                                result = false;
                                callbackContext.error("Invalid action");
                        }
                        // All three known actions return true, including the unsupported-push case
                        // that answers with an error; only unknown actions and exceptions return
                        // false.
                        return result;
                } catch (Exception e) {
                        System.err.println("Exception: " + e.getMessage());
                        // The catch covers NameNotFoundException from getPackageInfo,
                        // JSONException from building the answer and runtime failures, each
                        // answered through error.
                        callbackContext.error(e.getMessage());
                        return false;
                }
        }

        /**
         * Creates a JSONObject object from data
         *
         * @param status status of the operation(success/failure)
         * @param value the value of corresponding status
         */
        private static JSONObject createJSONObject(final String status,final Object value)throws JSONException {
                JSONObject jsObject;

                jsObject = new JSONObject();

                jsObject.put("status", status);
                jsObject.put("value", value);
                VV_LOGGER.logDebug(LOG_TAG,"createJSONObject(): "+jsObject);
                return jsObject;
        }       
}
