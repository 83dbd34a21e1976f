/*
 * Checks whether the app store lists a newer app version, decides whether the connected RF head
 * needs new firmware or a newer app, and drives the native firmware flash with a 30 second
 * bluetooth-loss timeout. The app check fetches a store page on a background task, pulls a dotted
 * version out of it with regular expressions, compares it field by field with the installed
 * versionName, and reports the result through IRfHeadFWUpdateStatus. The firmware path parses a
 * component file laid out as version, payload, signed hash and certificate blocks.
 * checkForFirmwareCompatibility loads that buffer and the file versions into shared fields, and
 * updateRFHeadFirmware then depends on them. Progress passed into progressIndication is forwarded
 * to IRfHeadFWUpdateProgress, while checkAppIntegrity hashes listed files and hands them to native
 * signature verification.
 */
package com.pririrex.softwareupdate;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.pririrex.BTPlugin.BTHelper;
import com.pririrex.bluetoothadapter.BTAdapterException;
import com.pririrex.networkadapter.NWUtility;
import com.pririrex.vvlogger.VVLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.zip.CRC32;

/**
 * There is a single shared instance (see getInstance), and its fields carry state from one call to
 * the next. The firmware buffer and version bytes filled by checkForFirmwareCompatibility are
 * consumed by updateRFHeadFirmware. The callbacks stored by the update check and by the firmware
 * update are invoked later, from the AsyncTask's result, from progressIndication or from the
 * main-thread timer.
 */
public class SoftwareUpdateAdapter
{
    /**
     * These three strings are the only values doInBackground can produce for onUpdateCB.
     * APPLICATION_UPDATE_CHECK_FAILED is also the result when the store version is lower than the
     * installed one, because no other branch assigns a value in that case.
     */
    public static final String APPLICATION_UPDATES_AVAILABLE="APPLICATION_UPDATES_AVAILABLE" ;
    public static final String APPLICATION_UPTO_DATE = "APPLICATION_UPTO_DATE";
    public static final String APPLICATION_UPDATE_CHECK_FAILED="APPLICATION_UPDATE_CHECK_FAILED";
    private static final String TAG = "SW_UPDATER";
    /**
     * URL and GOOGLE_PLAY_ADDRESS are the two keys passed to NWUtility.getValueFromConfigXML when
     * looking up the store base address for the update check.
     */
    public static final String URL = "url";
    public static final String FW_UPDATE_REQUIRED = "UPDATE_FIRMWARE";
    public static final String GOOGLE_PLAY_ADDRESS ="GooglePlayStoreURL";

    public static final int APP_UPDATE_REQUIRED_ERROR_CODE = 8260;
    public static final int CONNECTION_ERROR = 402;
    public static final String APP_INTEGRITY_CHECK_ERROR ="0056" ;
    /**
     * Fixed array positions used by byteArrayToInt and the three-field version comparisons;
     * INTEGER_VALUE_ONE is used the same way as index one.
     */
    public static final int INDEX_THREE = 3;
    public static final int INDEX_TWO = 2;
    public static final int INDEX_FOUR = 4;
    /**
     * These positions are counted back from the end of the payload by
     * readMajorMinorVersionsFromFile. For a 1000-byte payload, the minor version is at index 987,
     * the major version at 986, the byte that must be zero at 985, and the platform ID at 984.
     */
    public static final int MAJOR_VERSION_OFFSET =14;
    public static final int PLATFORM_ID_OFFSET_FIRST_BYTE =15;
    public static final int PLATFORM_ID_OFFSET_SECOND_BYTE =16;
    public static final int MINOR_VERSION_OFFSET = 13;
    private static final int CERT_TYPE_SIZE = 1;
    private static final int CERT_SIZE = 3;
    private static final int DIGITAL_SIGNATURE_SIZE = 3;
    /**
     * A valid signature block must be exactly 256 bytes for validateFirmwareSignature.
     * checkAppIntegrity divides the signature file length by this value to count signatures, so a
     * 768-byte file counts as 3.
     */
    public static final int DIGITAL_SIGNATURE_FILE_LENGTH = 256;
    /**
     * checkForFirmwareCompatibility and updateRFHeadFirmware return these codes.
     * FIRMWARE_UPDATE_ERROR_CONNECTION_LOST and FIRMWARE_UPDATE_NATIVE_ERROR also serve as
     * progressState values in the progressIndication switch.
     */
    public static final int FILE_READ_ERROR = 8009;
    public static final int FIRMWARE_UPDATE_ERROR_CONNECTION_LOST = 8241;
    public static final int FIRMWARE_UPDATE_NATIVE_ERROR = 7015;
    public static final int FIRMWARE_UPDATE_GENERAL_ERROR = 8218;
    /**
     * This is the executing-mode value from BTHelper that makes checkForFirmwareCompatibility
     * demand a firmware update regardless of versions. After a completed update, the same value
     * makes progressIndication report that an app update is required.
     */
    private static final int READER_BOOTLOADER_MODE = 0;

    /**
     * The native checkAppIntegrity returns 1 on success. The Context-based checkAppIntegrity turns
     * any other native value into INTEGRITY_CHECK_GENERAL_ERROR.
     */
    public static final int INTEGRITY_CHECK_SUCCESS = 1;
    public static final int INTEGRITY_CHECK_GENERAL_ERROR = 56;
    /**
     * Field widths in bytes of the component file, in file order: version 2, payload type 1,
     * payload size 4, payload, hash type 1, signed hash size 3, signature, certificate type 1,
     * certificate size 3, certificate. compareCRCValues additionally treats the last 4 bytes as a
     * CRC32.
     */
    private static final int HASH_TYPE_SIZE = 1;
    private static final int SIGNED_HASH_SIZE = 3;
    private static final int PAYLOAD_TYPE_SIZE = 1;
    private static final int VERSION_SIZE = 2;
    private static final int PAYLOAD_SIZE = 4;
    private static final int RADIX_VALUE = 16;
    private static final int CRC32_SIZE = 4;
    private static final int VERSION_INDEX = 0;
    private static final int VERSION_FIELDS = 3;
    /**
     * These are the values validateSoftwareUpdateComponentFile expects in the version, hash type,
     * payload type and certificate type fields; any other value fails validation.
     */
    private static final int DEFAULT_VERSION = 1;
    private static final int DEFAULT_HASH_TYPE = 1;
    private static final int DEFAULT_PAYLOAD_TYPE = 1;
    private static final int DEFAULT_CERT_TYPE = 1;
    /**
     * The bluetooth-loss timer runs for 30 seconds with a 1 second tick. onTick is empty, so only
     * the expiry matters.
     */
    private static final long TIME_INTERVAL = 1000;
    private static final long TIMER_30_SEC = 30000;
    public static final String FIRMWARE_DIGITAL_CERTIFICATE_FILE_NAME = "sw_update_component_file.bin";
    public static final String FIRMWARE_DIGITAL_SIGNATURE_FILE_NAME = "vvApplication.jpg";
    private static final String SHA_ALGORITHM = "SHA-512";
    private static final String USER_AGENT_PROPERTY_VALUE = "Mozilla/4.0 (compatible; MSIE 5.5; Windows NT 5.0; H010818)";
    public static final String APPLICATION_UPDATE_REQUIRED = "APP_UPDATE_REQUIRED";
    /**
     * checkForFirmwareCompatibility returns one of these three codes when all steps succeed.
     * APP_UPDATE_REQUIRED is also sent as the data value alongside
     * FIRMWARE_COPYNOTTRUSTED_APP_UPDATE_REQUIRED.
     */
    public static final int APP_UPDATE_REQUIRED = 101;
    public static final int FIRMWARE_UPDATE_REQUIRED = 102;
    public static final int FIRMWARE_UP_TO_DATE = 100;
    public static final int OTHER_STATE_RECIEVED = -1;


    /**
     * These are the progressState values that progressIndication handles specially. The two
     * telemetry values, 500 and 501, are also forwarded as data values for connection events.
     */
    public static final int STATE_FW_UPDATE_STARTED = 0;
    public static final int STATE_FW_UPDATE_PROGRESS = 1;
    public static final int STATE_FW_UPDATE_COMPLETED= 2;
    public static final int TELEMETRY_HEAD_CONNECTION_RESTORED = 500;
    public static final int TELEMETRY_HEAD_NOT_REACHED = 501;
    private static final String GOOGLE_PLAY_STORE_ADDRESS = "market://details?id=";


    public static final int INTEGER_VALUE_ZERO = 0;
    public static final int INTEGER_VALUE_ONE = 1;

    /**
     * Created by the first getInstance call and kept for the life of the process.
     */
    private static SoftwareUpdateAdapter m_SoftwareUpdateInstance = null;
    /**
     * Replaced each time the connection is lost and cancelled by stopFwUpdateBtTimer. It is only
     * created and cancelled inside runnables posted to the main looper, so both actions happen on
     * one thread in posting order.
     */
    private FwUpdateBTTimeoutTimer m_firmwareUpdateBTTimeOutTimer = null;
    private static final VVLogger VV_LOGGER = new VVLogger();
    /**
     * Set to true by the timer's onFinish. While it is true, cleanUpTimerAndReset skips the
     * cancel, because an expired timer has nothing left to stop; the same method then sets it back
     * to false.
     */
    private boolean m_isFWBTTimeoutOccurred = false;
    /**
     * Raw bytes taken from the payload tail. Because Java bytes are signed, they are masked with
     * 0xFF before being compared with the head's values, but they are passed unmasked to
     * updateFirmwareImage.
     */
    private byte m_fwMajorVersion  = 0;
    private byte m_fwMinorVersion = 0;
    private byte m_fwPlatformID  = 0;
    /**
     * Holds the whole component file. validateSoftwareUpdateComponentFile fills it only when it is
     * null. checkAppIntegrity overwrites it with the certificate component file.
     * updateRFHeadFirmware, validateFirmwareSignature and compareCRCValues all read it.
     */
    private byte [] m_firmwareFileBuffer = null;
    /**
     * Filled field by field by setMarketVersion while parsing the store version, and stays all
     * zeros until a parse reaches that point.
     */
    private int [] m_marketVersion =new int [VERSION_FIELDS];
    /**
     * Can be replaced later by checkAppIntegrity(Context, String[]), which changes the context
     * seen by every other method.
     */
    private Context m_context =null;
    private AssetManager m_assetManager = null;

    /**
     * Set by checkApplicationUpdateAvailable and read only when the background task finishes, so a
     * later call replaces the callback that an earlier, still-running task will notify.
     */
    private IRfHeadFWUpdateStatus m_updateAppCallback = null;
    /**
     * Set by updateRFHeadFirmware and used by firmwareUpdateProgress. progressIndication and the
     * timer therefore need updateRFHeadFirmware to have run first.
     */
    private IRfHeadFWUpdateProgress m_rfHeadFWUpdateProgressCallBack = null;

    private SoftwareUpdateAdapter(Context context, AssetManager assetManager)
    {
        m_context = context;
        m_assetManager = assetManager;
    }
    public static synchronized SoftwareUpdateAdapter getInstance(Context context, AssetManager assetManager)
    {
         // Only the first call's context and asset manager are stored; the arguments of every
         // later call are ignored.
         if (m_SoftwareUpdateInstance == null)
         {
             m_SoftwareUpdateInstance = new SoftwareUpdateAdapter(context, assetManager);
         }
        return m_SoftwareUpdateInstance;
    }
    /**
     *  The following function gets the Google Play address from the configuration xml
     *  @return String
     */
    private String getGooglePlayAddress()
    {
        // Returns the base address used by the app update check. A null value makes
        // checkApplicationUpdateAvailable return false without starting a task.
        return NWUtility.getValueFromConfigXML(m_context, GOOGLE_PLAY_ADDRESS,URL);
    }

    public String getGooglePlayStoreAddress()
    {
        // This fixed market-scheme prefix is used only by navigateToPlayStore. It is separate from
        // the configured address that the version check downloads.
        return GOOGLE_PLAY_STORE_ADDRESS;

    }

    /**
     * This method is used to initiate the application update check by asynchronous task.
     * @param callback
     */
    public boolean checkApplicationUpdateAvailable( IRfHeadFWUpdateStatus callback)
    {
        // Returns true only when the background task was actually launched. A missing package name
        // or a missing address returns false, and the callback is never called.
        boolean result=false;
        String appID = getAppID();
        VV_LOGGER.logDebug(TAG, "checkApplicationUpdateAvailable invoked");
        // The callback is stored before any check, so it is already in place when the task posts
        // its result.
        m_updateAppCallback = callback;
        if(appID==null)
        {
            VV_LOGGER.logWarn(TAG,"checkUpdateAvailable failed due to appID received is null","2337");
        }
        else
        {
            VV_LOGGER.logInfo(TAG," Application Update check initiated");
            NWDwnloadPKGAsyncTask dwnloadTask = new NWDwnloadPKGAsyncTask();
            String googlePlayAddress = getGooglePlayAddress();
            if(null==googlePlayAddress)
            {
                VV_LOGGER.logWarn(TAG,"checkUpdateAvailable failed due to google Play Address received is null","2337");
            }
            else
            {
                 VV_LOGGER.logInfo(TAG," Google play address received is "+googlePlayAddress);
                    VV_LOGGER.logInfo(TAG, " App ID : "+appID);
                    // Runs on the thread-pool executor rather than AsyncTask's serial default, so
                    // this network read does not wait behind other tasks. The single parameter is
                    // the full URL, made of the configured base address followed by the package
                    // name.
                    dwnloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,googlePlayAddress + appID);
                    result=true;
            }
        }
        return result;
    }

    /**
     * Async task used for application updates.
     * AsyncTask is internally a thread. So "Threading rules" applicable for AsyncTask as well.
     */
    private class NWDwnloadPKGAsyncTask extends AsyncTask<String, String, String>
    {

        @Override
        protected String doInBackground(String... params)
        {
            // Runs off the main thread. It downloads the page and, if a response arrives, parses
            // and compares the versions; otherwise it returns the failure string.
            String fileData=readAppStoreFile(params[INTEGER_VALUE_ZERO]);
            String updateStringRecieved =APPLICATION_UPDATE_CHECK_FAILED;
            if (fileData==null)
            {
                VV_LOGGER.logDebug(TAG,"NWDwnloadPKGAsyncTask failed due to empty fileData");
            }
            else
            {
                VV_LOGGER.logInfo(TAG, "App Store response received. ");
                updateStringRecieved=findAndCheckForAppVersionMisMatch(fileData);
            }
            return updateStringRecieved;
        }
        @Override
        protected void onPostExecute(String result)
        {
            // onPostExecute runs on the main thread, so onUpdateCB is always delivered there,
            // whatever thread started the check.
            if(result ==null)
            {
                m_updateAppCallback.onUpdateCB(APPLICATION_UPDATE_CHECK_FAILED);
            }
            else
            {
                VV_LOGGER.logInfo(TAG, " Application update available check completed.  Status : "+result);
                m_updateAppCallback.onUpdateCB(result);
            }
        }
    }


    /**
     *  This method is used to read input stream received from the response of the URLConnection.
     * @param urlString received Google play store address url
     * @return String
     */

    private String readAppStoreFile(String urlString)
    {
        BufferedReader in = null;
        URLConnection urlConnection = null;
        String appStoreResponse=null;
        VV_LOGGER.logDebug(TAG, "readAppStoreFile invoked");
        // A null URL skips the request, and the method returns null, which doInBackground reports
        // as a failed check.
        if (urlString == null)
        {
            VV_LOGGER.logWarn(TAG, "Read AppStore file failed due to empty urlString","2337");
        }
        else
        {
            String line;
            StringBuilder sb = new StringBuilder();
            try
            {
                URL url = new URL(urlString);
                urlConnection = url.openConnection();

                if (urlConnection == null)
                {
                    VV_LOGGER.logWarn(TAG, "Read AppStore file failed due to empty urlConnection","2337");
                }
                else
                {
                    // Request properties can only be set before the connection opens.
                    // getInputStream on the next line opens it, so this header must come first.
                    urlConnection.setRequestProperty("User-Agent",USER_AGENT_PROPERTY_VALUE);
                    in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    if (in != null)
                    {
                        VV_LOGGER.logDebug(TAG, "Stream recieved");
                        // Lines are joined with no separator, so the response becomes one string.
                        // The version patterns can then match text that was split across lines.
                        while ((line = in.readLine()) != null)
                        {
                            sb.append(line);
                        }
                        appStoreResponse=sb.toString();
                    }
                }
            }
            catch (IOException e)
            {
                // MalformedURLException is an IOException, so a bad address also ends here. The
                // result stays null and the check is reported as failed.
                VV_LOGGER.logWarn(TAG, "Read AppStore file failed due to exception in I/O Stream","2337");
            }
            finally
            {
                if (urlConnection != null)
                {
                    urlConnection = null;
                }
                if (in != null)
                {
                    try
                    {
                        in.close();
                    }
                    catch (IOException e)
                    {
                        VV_LOGGER.logWarn(TAG, "Exception in Read AppStore file","2337");
                    }
                }
            }
        }
        return appStoreResponse;
    }

    /**
     * This Method is used to parse the appStoreInformation
     * for appVersion Mismatch using predefined regexPattern.
     * @param regexPattern
     * @param finalFindFileractionString
     * @return appVersion
     */
    private String getVersion(String regexPattern, String finalFindFileractionString)
    {
        // Returns the first capture group of the first match in the text. It returns null when
        // nothing matches or the pattern does not compile.
        String appVersion=null;
        VV_LOGGER.logDebug(TAG, "Matching AppVersion pattern : "+regexPattern);
        try
        {
            Pattern p = Pattern.compile(regexPattern);
            if(p==null)
            {
                VV_LOGGER.logError(TAG, "Check AppVersion MisMatch :  failed due to null pattern.","2337");
            }
            else
            {
                Matcher matcher = p.matcher(finalFindFileractionString);
                if (matcher != null && matcher.find())
                {
                    // group(1) requires every pattern passed here to have at least one capture
                    // group.
                    appVersion = matcher.group(1);
                }
                else
                {
                    VV_LOGGER.logDebug(TAG, "Pattern [ " + p.toString()+ " ] not found on google app store.");
                }
            }
        }
        catch (PatternSyntaxException e)
        {
            VV_LOGGER.logWarn(TAG, "Check AppVersion MisMatch : failed dueto PatternSyntaxException","2337");
        }
        return appVersion;
    }

    /**
     *  The following method invokes the android sdk to get the AppId which is application package name
     *  @return String
     */
    private String getAppID() {
        return m_context.getPackageName();
    }
    /**
     * The method get the version installed from the android sdk service.
     * @return String
     */

    private String getExistingVersion()
    {
            // Reads versionName for this app's own package; it stays null if the package lookup
            // fails.
            String existingVersion = null;
            try {
                existingVersion = m_context.getPackageManager().getPackageInfo(m_context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                VV_LOGGER.logError(TAG, "getExistingVersion  failed due to Name Not found.","2337");
            }
            return existingVersion;
    }
    /**
     * This method is used to get the Play Store Version by parsing the google response using predefined Patterns
     *
     * @param fileData
     * @return String
     */
    private String getMarketVersion(String fileData)
    {
        String playStoreVersion=null;
        if(fileData==null)
        {
            VV_LOGGER.logError(TAG, "Check AppVersion MisMatch :  failed due to null fileData","2337");
        }
        else
        {
            // The first pattern captures the text between softwareVersion"> and the next "<" when
            // that "<" begins "</d". For example, softwareVersion"> 2.4.0 </div yields " 2.4.0 ";
            // the spaces are trimmed later during parsing.
            String patternForNewStructure = "softwareVersion\">([^<]*)</d";
            playStoreVersion = getVersion(patternForNewStructure, fileData);
            if(null!=playStoreVersion)
            {
                // version found with the first pattern
            }
            else
            {
                // Fallback used only when the first pattern finds nothing. This pattern captures a
                // block after a "Current Version" div, and the htlgb pattern below is then
                // searched only inside that captured block, not the whole page.
                String patternFirst="<div[^>]*?>Current\\sVersion</div><span[^>]*?>(.*?)><div[^>]*?>(.*?)><span[^>]*?>(.*?)</span>";
                String finalFindFileractionString = getVersion(patternFirst, fileData);
                if(finalFindFileractionString==null)
                {
                    VV_LOGGER.logWarn(TAG, "Check AppVersion MisMatch : "+" failed since App 'Current Version' not found on google app store.","2337");
                }
                else
                {
                    String patternSecond = "htlgb\">([^<]*)</s";
                    playStoreVersion = getVersion(patternSecond, finalFindFileractionString);
                }
            }
        }
        return playStoreVersion;
    }

    /**
     * The following method parses the data and checks if app update is required or not,
     * if the google play store version is greater than the existing version, it returns app update is required, else no need for update
     * @param fileData
     * @return String
     */

    private String findAndCheckForAppVersionMisMatch(String fileData)
    {
        VV_LOGGER.logDebug(TAG, "Inside findAndCheckForAppVersionMisMatch "+fileData);
        // The result starts as a failure. Every early exit, every exception and a lower store
        // version leave it unchanged.
        String updateInformation =APPLICATION_UPDATE_CHECK_FAILED;
        int[] appMarketVersion =new int[VERSION_FIELDS];
        int[] appCurrentVersion =new int[VERSION_FIELDS];
        try
        {
            String marketVersionName = getMarketVersion(fileData);
            if (marketVersionName == null)
            {
                VV_LOGGER.logError(TAG, "Check AppVersion MisMatch : failed due to empty marketVersionName","2337");
            }
            else
            {
                String existingVersionName = getExistingVersion();
                if (existingVersionName == null)
                {
                    VV_LOGGER.logError(TAG, "Check AppVersion MisMatch : failed due to empty existingVersionName","2337");
                }
                else
                {
                    VV_LOGGER.logInfo(TAG, "Existing Version : "+existingVersionName+" Market Version : "+marketVersionName);
                    // The dot is escaped because split takes a regular expression; an unescaped
                    // "." would match every character.
                    String [] versionParts = existingVersionName.split("\\.");
                    if(null==versionParts)
                    {
                        VV_LOGGER.logError(TAG, "Check AppVersion MisMatch : failed due to empty versionParts","2337");
                    }
                    else if(versionParts.length !=VERSION_FIELDS)
                    {
                        VV_LOGGER.logError(TAG, "Check AppVersion MisMatch : "+ "failed due to invalid versionParts","2337");
                    }
                    else
                    {
                        String [] marketversionParts = marketVersionName.split("\\.");

                        if(marketversionParts ==null)
                        {
                            VV_LOGGER.logError(TAG, "Check AppVersion MisMatch : failed dueto empty marketversionParts","2337");
                        }
                        else if(marketversionParts.length !=VERSION_FIELDS)
                        {
                            VV_LOGGER.logError(TAG, "Check AppVersion MisMatch : failed due to invalid marketversionParts","2337");
                        }
                        else
                        {

                            // Both strings are parsed field by field, and trim allows spaces
                            // around digits. A field such as "0-beta" throws
                            // NumberFormatException, caught below, and any market fields already
                            // stored in m_marketVersion before that field stay in place.
                            for (int i = 0; i < VERSION_FIELDS; i++)
                            {
                                appMarketVersion[i]=Integer.parseInt(marketversionParts[i+VERSION_INDEX].trim());
                                appCurrentVersion[i]=Integer.parseInt(versionParts[i+VERSION_INDEX].trim());
                                VV_LOGGER.logInfo(TAG, "Current App Version : "+appCurrentVersion[i]+ " Market App Version Available : "+appMarketVersion[i]);
                                setMarketVersion(appMarketVersion[i], i+VERSION_INDEX);
                            }
                            VV_LOGGER.logInfo(TAG, "Current App Version : "+appCurrentVersion[VERSION_INDEX]+", "+appCurrentVersion[INTEGER_VALUE_ONE]+", "+appCurrentVersion[INDEX_TWO]);
                            VV_LOGGER.logInfo(TAG, "Current Market Version : "+appMarketVersion[VERSION_INDEX]+", "+appMarketVersion[INTEGER_VALUE_ONE]+", "+appMarketVersion[INDEX_TWO]);
                            // Fields are compared from the first onward. If the installed version
                            // is 2.3.9 and the store has 2.4.0, the first fields match and 4 > 3,
                            // so an update is available. With 2.4.0 installed and 2.3.1 in the
                            // store, no branch matches and the failure string remains. Equal
                            // versions give APPLICATION_UPTO_DATE.
                            if(appMarketVersion[VERSION_INDEX] == appCurrentVersion[VERSION_INDEX] && appMarketVersion[INTEGER_VALUE_ONE] == appCurrentVersion[INTEGER_VALUE_ONE] &&
                                    appMarketVersion[INDEX_TWO] == appCurrentVersion[INDEX_TWO])
                            {	//both version same here
                                updateInformation =APPLICATION_UPTO_DATE;
                                VV_LOGGER.logInfo(TAG, "Application is up to date. No updates available in app store.");
                            }
                            else if(appMarketVersion[VERSION_INDEX]>appCurrentVersion[VERSION_INDEX])
                            {
                                updateInformation = APPLICATION_UPDATES_AVAILABLE;
                                VV_LOGGER.logInfo(TAG, "Application updates are available.");
                            }
                            else if(appMarketVersion[VERSION_INDEX] == appCurrentVersion[VERSION_INDEX] && appMarketVersion[INTEGER_VALUE_ONE]>appCurrentVersion[INTEGER_VALUE_ONE])
                            {
                                updateInformation = APPLICATION_UPDATES_AVAILABLE;
                                VV_LOGGER.logInfo(TAG, "Application updates are available.");
                            }
                            else if(appMarketVersion[VERSION_INDEX] == appCurrentVersion[VERSION_INDEX] && appMarketVersion[INTEGER_VALUE_ONE]==appCurrentVersion[INTEGER_VALUE_ONE]
                                    && appMarketVersion[INDEX_TWO]>appCurrentVersion[INDEX_TWO])
                            {
                                updateInformation =APPLICATION_UPDATES_AVAILABLE;
                                VV_LOGGER.logInfo(TAG, "Application updates are available.");
                            }
                            else
                            {
                                VV_LOGGER.logError(TAG, "Market version is less than current application version.","8218");
                            }
                        }
                    }
                }
            }

        }catch(IllegalStateException e)
        {
            VV_LOGGER.logWarn(TAG, "Check AppVersion MisMatch : failed dueto IllegalStateException","2316");
        }
        catch (NumberFormatException e)
        {
            // Also covers an empty field, such as "2..0", since parseInt rejects an empty string.
            VV_LOGGER.logWarn(TAG, "Check AppVersion MisMatch : failed due to invalid"+ "version format","2337");
        }

        return updateInformation;
    }

    public int[] getMarketVersion()
    {
        VV_LOGGER.logDebug(TAG, "Inside getMarketVersion");
        // This returns the internal array itself, not a copy, so changes made by the caller alter
        // the stored values, and the next parse overwrites what the caller holds.
        return m_marketVersion;
    }
    /**
     * This method is used to set the marketversion with the array index and value provided as argument
     * @param marketVersion
     * @param version_index
     */
    private void setMarketVersion(int marketVersion, int version_index)
    {
        // Indexes outside 0 to 2 are ignored without any log.
        if(version_index >=VERSION_INDEX && version_index<VERSION_FIELDS)
        {
            m_marketVersion[version_index]=marketVersion;
        }
    }
    /**
     *  This method is called from Application to check for firmware compatability
     *  with the Platform ID, Major Version, Minor Version b/w new FW and Executing FW
     */
    public int checkForFirmwareCompatibility()
    {
        VV_LOGGER.logDebug(TAG, "Inside checkForFirmwareCompatibility method");
        int fwImageMajorVersion, fwImageMinorVersion,fwImagePlatformID, fwExecutingImageMode , retValue = 0;
        // The result starts as up to date. Each failing step below replaces it, and the later
        // steps are skipped. This method must run before updateRFHeadFirmware, because it fills
        // m_firmwareFileBuffer and the version fields that method uses.
        retValue = FIRMWARE_UP_TO_DATE;
        //is the file Found
        String firmwareFileName = getFirmwareFileName();
        // A null name means no matching firmware file was found in the asset folder, and no
        // bluetooth query is made.
        if(null ==firmwareFileName)
        {
            retValue = FILE_READ_ERROR;
            VV_LOGGER.logError(TAG, "Unable to read firmware FileName", "8009");
        }
        else
        {
            //vaildate file found
            boolean isVaild = validateSoftwareUpdateComponentFile(firmwareFileName);
            if (!isVaild)
            {
                retValue = FIRMWARE_UPDATE_NATIVE_ERROR;
                VV_LOGGER.logError(TAG, "Firmware file validation failed", "7015");
            }
            else
            {
                //can fetch Major Minor version from the file Found
                boolean isSucceeded = readMajorMinorVersionsFromFile(firmwareFileName); // get firmware version from bin file
                // Logged before the success check, so after a failed read it shows the previous or
                // partial field values.
                VV_LOGGER.logDebug(TAG, "Local Major Version : "+m_fwMajorVersion+"Local Minor Version : "+m_fwMinorVersion+"Local Platform ID : "+ m_fwPlatformID);
                if(!isSucceeded)
                {
                    retValue = FILE_READ_ERROR;
                    VV_LOGGER.logError(TAG, "Unable to read major minor version from firmware file", "8009");
                }
                else
                {
                    VV_LOGGER.logInfo(TAG, " Telemetry Head Test Started");
                    try
                    {
                        // request for major minor version from BT plugin.
                        BTHelper btHelper = BTHelper.getInstance(m_context, null);
                        // All four values come from the head through the shared BTHelper. If any
                        // query throws, the method returns at once with the general error and
                        // skips the logs below.
                        fwImageMajorVersion = btHelper.getRfheadFirmwareVersionMajor();
                        fwImageMinorVersion = btHelper.getRfheadFirmwareVersionMinor();
                        fwImagePlatformID = btHelper.getRfheadFirmwarePlatformID();
                        fwExecutingImageMode = btHelper.getRfheadExecutingMode();

                    }
                    catch (BTAdapterException e)
                    {
                        VV_LOGGER.logWarn(TAG, " Telemetry Head Test Completed: Failed due to BTAdapterException", "8218");
                        return FIRMWARE_UPDATE_GENERAL_ERROR;
                    }
                    VV_LOGGER.logInfo(TAG, "Version Data Major :" + fwImageMajorVersion + " Minor :" + fwImageMinorVersion
                            + " Platform ID :" + fwImagePlatformID + "Executing Image Mode: "
                            + fwExecutingImageMode);
                    VV_LOGGER.logDebug(TAG, "Major Version of the Firmware image:" + fwImageMajorVersion + "Minor Version of the Firmware Image:" + fwImageMinorVersion +
                            "Platform ID" + fwImagePlatformID);
                    SoftwareUpdateLogUtils.logSerialOutput("SW_UPDATER:" + "Major Version of the Firmware image: " + fwImageMajorVersion + "\n");
                    SoftwareUpdateLogUtils.logSerialOutput("SW_UPDATER:" + "Minor Version of the Firmware Image: " + fwImageMinorVersion + "\n");
                    // Handling unsigned character
                    int iTempMajorVersion = m_fwMajorVersion & 0xFF;
                    VV_LOGGER.logDebug(TAG, "Major version from File : After Masking" + iTempMajorVersion);
                    int iTempMinorVersion = m_fwMinorVersion & 0xFF;
                    VV_LOGGER.logDebug(TAG, "Minor version from File : After Masking" + iTempMinorVersion);
                    int iTempPlatformId = m_fwPlatformID &0xFF;
                    // The platform ID is checked before bootloader mode and versions. For example,
                    // a file byte of 0xC8 masks to 200 and must equal the head's ID exactly, or
                    // the result is FIRMWARE_UPDATE_GENERAL_ERROR.
                    if(fwImagePlatformID != iTempPlatformId)
                    {
                        VV_LOGGER.logWarn(TAG, " Telemetry Head Test Completed: Failed due to Platform ID mismatch", "8241");
                        retValue= FIRMWARE_UPDATE_GENERAL_ERROR;
                    }
                    else if (fwExecutingImageMode == READER_BOOTLOADER_MODE)
                    {
                        VV_LOGGER.logWarn(TAG, " Telemetry Head Test Completed: Failed due to corrupted firmware", APP_INTEGRITY_CHECK_ERROR);
                        VV_LOGGER.logInfo(TAG, " RFHEAD is in Bootloader Mode. Hence Forcing Firmware update to happen");
                        // A head running its bootloader gets a firmware update whatever the
                        // version numbers say.
                        retValue =  FIRMWARE_UPDATE_REQUIRED;
                    }
                    else
                    {
                        // The head's running version is compared with the file's version. If the
                        // head has 3.7 and the file has 4.0, the major 3 < 4 gives
                        // FIRMWARE_UPDATE_REQUIRED. If the head has 4.2 and the file has 4.1, the
                        // majors are equal and 2 > 1 gives APP_UPDATE_REQUIRED. Equal versions
                        // stay FIRMWARE_UP_TO_DATE.
                        retValue = FIRMWARE_UP_TO_DATE;
                        // Compare Major version and Minor version
                        if(fwImageMajorVersion > iTempMajorVersion)
                        {
                            VV_LOGGER.logError(TAG, " Application update required","8260" );
                            retValue = APP_UPDATE_REQUIRED;
                        }
                        else if(fwImageMajorVersion < iTempMajorVersion)

                            retValue = FIRMWARE_UPDATE_REQUIRED;
                        else if(fwImageMinorVersion > iTempMinorVersion)
                        {
                            VV_LOGGER.logError(TAG, " Application update required", "8260");
                            retValue = APP_UPDATE_REQUIRED;
                        }
                        else if(fwImageMinorVersion < iTempMinorVersion)

                            retValue = FIRMWARE_UPDATE_REQUIRED;
                        VV_LOGGER.logInfo(TAG, " Telemetry Head Test Completed succesfully");
                        VV_LOGGER.logDebug(TAG, "The Status code of Check Firmware Compatibility is" + retValue);
                    }
                }
            }

        }
        return retValue;
    }
    /**
     * This method is used to validate the Software File Component
     * @param firmwareFileName
     * @return boolean
     */
    private boolean validateSoftwareUpdateComponentFile(String firmwareFileName)
    {
        boolean result;
        // The name comes from the asset listing, but getFilePath looks for it in the app's files
        // directory and then in the native library directory, not among the assets.
        String firmwarefilePath = getFilePath(firmwareFileName);
        if(firmwarefilePath==null)
        {
            VV_LOGGER.logError(TAG, "Firmware File Vaildation failed dueto invalid firmware filePath", "7015");
            result=false;
        }
        else
        {
                // The buffer is read only once. If it is already set, from an earlier call or by
                // checkAppIntegrity, that content is validated, and the path found above serves
                // only as the null check.
                if(m_firmwareFileBuffer ==null)
                {
                    m_firmwareFileBuffer = readFile(firmwarefilePath);
                    if( m_firmwareFileBuffer ==null)
                    {
                        VV_LOGGER.logError(TAG, "Firmware File Vaildation failed dueto invalid firmware FileBuffer", "7015");
                        return false;
                    }
                }
                // The first two bytes are read big-endian and must equal 1, which means 0x00 0x01.
                byte [] versionSizeValue =Arrays.copyOfRange( m_firmwareFileBuffer, INTEGER_VALUE_ZERO, VERSION_SIZE);
                if(byteArrayToInt(versionSizeValue) !=DEFAULT_VERSION )
                {
                    VV_LOGGER.logError(TAG, "Firmware File Vaildation failed due to invalid versionSize","2337");
                    result = false;
                }
                else
                {
                    // get the payload Type, expected to have the value 1
                    byte[] payloadTypeValue = { m_firmwareFileBuffer[VERSION_SIZE]};
                    // Checks the single byte at index 2, directly after the 2-byte version field.
                    if(byteArrayToInt(payloadTypeValue)!= DEFAULT_PAYLOAD_TYPE)
                    {
                        VV_LOGGER.logError(TAG, "isFirmwareFileVaild failed dueto validation failed for payloadTypeSize", "2316");
                        result=false;
                    }
                    else
                    {
                        // extractPayloadData reads the 4-byte size again from indexes 3 to 6 and
                        // returns null if the file is shorter than the header plus payload.
                        byte [] payloadData = extractPayloadData(m_firmwareFileBuffer);
                        if(payloadData==null)
                        {
                            VV_LOGGER.logError(TAG, "isFirmwareFileVaild failed dueto invalid payloadData", "2316");
                            result=false;
                        }
                        else
                        {
                            // get the Hash Type, expected to have the value 1
                            byte[] hashTypeValue = { m_firmwareFileBuffer[VERSION_SIZE + PAYLOAD_TYPE_SIZE + PAYLOAD_SIZE + payloadData.length]};
                            // The hash type byte sits directly after the payload, at index 7 plus
                            // the payload length; for a 100-byte payload, that is index 107.
                            if( byteArrayToInt(hashTypeValue)!= DEFAULT_HASH_TYPE)
                            {
                                VV_LOGGER.logError(TAG, "isFirmwareFileVaild failed dueto validation failed for hashTypeSize","2316");
                                result=false;
                            }
                            else
                            {
                                // get the DS
                                byte [] signatureData = extractDigitalSignature(m_firmwareFileBuffer, payloadData.length);
                                // Null when the 3-byte signature size field, or the signature it
                                // describes, extends past the end of the buffer.
                                if(signatureData==null)
                                {
                                    VV_LOGGER.logError(TAG, "isFirmwareFileVaild failed dueto invalid signatureData",APP_INTEGRITY_CHECK_ERROR);
                                    result=false;
                                }
                                else
                                {
                                    // get the Certificate Type, expected to have the value 1
                                    byte[] certificateTypeValue = { m_firmwareFileBuffer[VERSION_SIZE + PAYLOAD_TYPE_SIZE + PAYLOAD_SIZE + payloadData.length + HASH_TYPE_SIZE + SIGNED_HASH_SIZE + signatureData.length]};
                                    // The certificate type byte is at 7 + payload length + 4 +
                                    // signature length; with a 100-byte payload and a 256-byte
                                    // signature, that is index 367.
                                    if(byteArrayToInt(certificateTypeValue)!=DEFAULT_CERT_TYPE)
                                    {
                                        VV_LOGGER.logError(TAG, "isFirmwareFileVaild failed dueto validation failed for certificateTypeSize",APP_INTEGRITY_CHECK_ERROR);
                                        result=false;
                                    }
                                    else
                                        result=true;
                                }
                            }
                        }
                    }
                }
        }
        return result;
    }

    private boolean compareCRCValues()
    {
        // Computes a CRC32 over every byte except the last four and compares it with those four
        // bytes read as an unsigned big-endian number. For example, trailing bytes 12 34 56 78
        // (hex) give 305419896. Going through a hex string and a radix-16 BigInteger keeps values
        // at or above 2^31 positive, matching CRC32.getValue.
        boolean result=false;
        CRC32 checkSummer = new CRC32();
        checkSummer.update(m_firmwareFileBuffer, INTEGER_VALUE_ZERO, m_firmwareFileBuffer.length - CRC32_SIZE);
        // Getting the CRC32 and comparing with exisitng CRC32
        long computesCRC32 = checkSummer.getValue();
        VV_LOGGER.logDebug(TAG, "The Generated CRC32 is " + computesCRC32);
        byte [] crc32Value =Arrays.copyOfRange( m_firmwareFileBuffer,  m_firmwareFileBuffer.length - CRC32_SIZE,  m_firmwareFileBuffer.length);
        BigInteger actualCRC32 = new BigInteger(NWUtility.bytesToHex(crc32Value), RADIX_VALUE);
        VV_LOGGER.logDebug(TAG, "The Actual CRC32 is " + actualCRC32);
        // compare actual and computed CRC32
        if (actualCRC32.longValue() == computesCRC32)
        {
            VV_LOGGER.logInfo(TAG, "The CheckSum Matches");

            result=true;
        }
        return result;
    }
    /**
     *  This function is called from Application to Update the Firmware to the Telemetry Head
     *  @param rfHeadFWUpdateProgressCallBack callback interface implemented by the application layer.
     */
    public int updateRFHeadFirmware(IRfHeadFWUpdateProgress rfHeadFWUpdateProgressCallBack)
    {
       byte [] payloadBuffer;
       int payloadBufferSize,signatureBufferSize;
       byte [] digitalSignatureBuffer;
       // Starts as FILE_READ_ERROR, so a missing buffer, a missing payload or a missing files path
       // returns that code. The buffer is present only after checkForFirmwareCompatibility has
       // passed validation.
       int status=FILE_READ_ERROR;
        VV_LOGGER.logDebug(TAG, "updatefirmwareToRFHead invoked");
         // Stored before any check, so progressIndication calls that follow this one can reach the
         // application.
         m_rfHeadFWUpdateProgressCallBack = rfHeadFWUpdateProgressCallBack;
        if( m_firmwareFileBuffer==null)
        {
            VV_LOGGER.logError(TAG, " Unable to read m_firmwareFileBuffer", "8009");
        }
        else
        {
                // Get the Payload data
                payloadBuffer = extractPayloadData( m_firmwareFileBuffer);
                if (payloadBuffer == null) {
                    VV_LOGGER.logError(TAG, " Unable to read payloadBuffer", "8009");
                } else {
                    payloadBufferSize = payloadBuffer.length;
                    //Get the Digital Signature
                    digitalSignatureBuffer = extractDigitalSignature(m_firmwareFileBuffer, payloadBufferSize);
                    signatureBufferSize = digitalSignatureBuffer.length;
                    // Validate the Firmware Signature
                    if (1 != validateFirmwareSignature(payloadBuffer, digitalSignatureBuffer))
                    {
                        VV_LOGGER.logError(TAG, "Firmware File Vaildation failed due to invalid Digital Signature", "2337");
                        // validateFirmwareSignature returns 1 only when native verification
                        // succeeds. Any other value, including FILE_READ_ERROR from its own input
                        // checks, becomes FIRMWARE_UPDATE_NATIVE_ERROR here.
                        status = FIRMWARE_UPDATE_NATIVE_ERROR;
                    } else {
                        VV_LOGGER.logInfo(TAG, " Firmware update started");
                        String appFileAbsolutePath = getAbsolutePathOfFiles();
                        if (appFileAbsolutePath == null) {
                            VV_LOGGER.logError(TAG, " Unable to retrieve the absolute path of the files ", "8009");
                        } else
                        {
                            // Passes the raw version bytes and the signature in file order; the
                            // byte-swapped copy is used only for verification. A native return of
                            // 0 is passed back unchanged, and any other value becomes
                            // FIRMWARE_UPDATE_GENERAL_ERROR.
                            status = updateFirmwareImage( m_fwMajorVersion,  m_fwMinorVersion,  m_fwPlatformID, payloadBuffer,payloadBufferSize, digitalSignatureBuffer, signatureBufferSize, appFileAbsolutePath);
                            VV_LOGGER.logDebug(TAG, "firmwareUpdate status :" + status);
                            if (status != 0)
                            {
                                VV_LOGGER.logWarn(TAG, " Firmware update completed - Failed.:General Error", "8218");
                                status = FIRMWARE_UPDATE_GENERAL_ERROR;
                            }
                        }
                    }
             }
        }
        return status;
    }
    private int validateFirmwareSignature(byte[]payloadBuffer,
                                          byte[] digitalSignatureBuffer) {
        // Exactly one payload hash is checked against one signature. The signature must be exactly
        // 256 bytes and the payload non-empty, otherwise FILE_READ_ERROR is returned.
        int noOfDigitalSignatures = 1;
        int bytesToBeSwapped = 6; // the first and last 6 bytes are swapped
        int status = FIRMWARE_UPDATE_NATIVE_ERROR;
        if (( m_firmwareFileBuffer == null) || (digitalSignatureBuffer == null) || (payloadBuffer == null) || (DIGITAL_SIGNATURE_FILE_LENGTH != digitalSignatureBuffer.length) || (payloadBuffer.length == 0))
        {
            VV_LOGGER.logError(TAG, " Could not read certificate and Digital Signatures", "8009");
            status = FILE_READ_ERROR;

        }
        else
        {
            // Get the Certificate
            byte [] certificateBuffer = getCertificate( m_firmwareFileBuffer);
            // The certificate is extracted from the shared buffer, not from the arguments. If
            // extraction returns null, the status stays FIRMWARE_UPDATE_NATIVE_ERROR.
            if (certificateBuffer != null)
            {
                byte[][] checkSumArray = new byte[noOfDigitalSignatures][];
                int count = 0;
                //copy certificate from byte array to local file
                copyCertFile(m_context,"x509Certificate.bin",certificateBuffer);
                // copyCertFile writes through openFileOutput into the app's files directory, so
                // this path built from getFilesDir names the same file. Write failures are only
                // logged, and the path is passed on anyway.
                String x509CertificatePath= m_context.getFilesDir().getPath()+"/x509Certificate.bin";
                // The next three copies rebuild the 256-byte signature: output bytes 0 to 5 take
                // input bytes 250 to 255, output bytes 250 to 255 take input bytes 0 to 5, and the
                // 244 bytes in between are copied unchanged.
                byte[] payloadDigitalSignatureBuffer = new byte[digitalSignatureBuffer.length];
                // Swap the Digital Signatures order
                System.arraycopy(digitalSignatureBuffer, bytesToBeSwapped, payloadDigitalSignatureBuffer, bytesToBeSwapped, digitalSignatureBuffer.length - (2 * bytesToBeSwapped));
                System.arraycopy(digitalSignatureBuffer, digitalSignatureBuffer.length - bytesToBeSwapped, payloadDigitalSignatureBuffer, 0, bytesToBeSwapped);
                System.arraycopy(digitalSignatureBuffer, 0, payloadDigitalSignatureBuffer, payloadDigitalSignatureBuffer.length - bytesToBeSwapped, bytesToBeSwapped);
                // Create the SHA-512 checksum of the payload.
                byte[] shaCheckSum = getCheckSum(payloadBuffer);
                if (shaCheckSum == null)
                {
                    VV_LOGGER.logError(TAG, "validateFirmwareSignature failed due to empty shaCheckSum", "8009");
                    status = FILE_READ_ERROR;
                }
                else
                {
                    checkSumArray[count] = shaCheckSum;
                    // The native check receives the single SHA-512 digest and the swapped
                    // signature. Its result is returned directly, with 1 meaning success.
                    status =checkAppIntegrity(certificateBuffer.length, certificateBuffer, checkSumArray, checkSumArray.length, noOfDigitalSignatures, payloadDigitalSignatureBuffer,x509CertificatePath);
                }
            }
        }
        return status;
    }

    /**
     * Reads the firmware major/minor version and platform ID from the end of the payload.
     */
    private boolean readMajorMinorVersionsFromFile(String fileName)
    {
        boolean result = false;
        //get the Payload Data
        if ( m_firmwareFileBuffer != null)
        {
            byte[] payloadBuffer = extractPayloadData( m_firmwareFileBuffer);
            if (payloadBuffer == null)
            {

                VV_LOGGER.logError(TAG, "readMajorMinorVersionsFromFile failed due to invalid payloadBuffer", "2316");
            } else
            {
                int payloadDataSize = payloadBuffer.length;
                VV_LOGGER.logDebug(TAG, "payloadDataSize is " + payloadDataSize);
                SoftwareUpdateLogUtils.logSerialOutput("SW_UPDATER:payloadDataSize is  " + payloadDataSize + "\n");
                //fetch Major version from the last but 14th byte
                int offsetMajor, offsetMinor, offsetPlatformID;
                // For a 1000-byte payload these give 986 for the major version, 987 for the minor
                // version, and 985 for the byte tested below.
                offsetMajor = payloadDataSize - MAJOR_VERSION_OFFSET;
                offsetMinor = payloadDataSize - MINOR_VERSION_OFFSET;
                offsetPlatformID = payloadDataSize - PLATFORM_ID_OFFSET_FIRST_BYTE;
                //The versions are only read when the byte at offset 15 is 0; the platform ID is then taken at offset 16
                m_fwPlatformID = payloadBuffer[offsetPlatformID];
                // When this byte is non-zero, m_fwPlatformID keeps that byte and the result stays
                // false, so checkForFirmwareCompatibility returns FILE_READ_ERROR.
                if(m_fwPlatformID==0)
                {
                    offsetPlatformID = payloadDataSize - PLATFORM_ID_OFFSET_SECOND_BYTE;
                    m_fwPlatformID = payloadBuffer[offsetPlatformID];
                    VV_LOGGER.logDebug(TAG, "offsetMajor"+offsetMajor);
                    VV_LOGGER.logDebug(TAG, "offsetMinor"+offsetMinor);
                    VV_LOGGER.logDebug(TAG, "offsetPlatformID"+offsetPlatformID);

                    m_fwMajorVersion = payloadBuffer[offsetMajor];
                    m_fwMinorVersion = payloadBuffer[offsetMinor];
                    SoftwareUpdateLogUtils.logSerialOutput("SW_UPDATER:fwMajorVersion is  " + m_fwMajorVersion + "\n");
                    SoftwareUpdateLogUtils.logSerialOutput("SW_UPDATER:fwMinorVersion is  " + m_fwMinorVersion + "\n");
                    result = true;
                }
            }
        }
        return result;
    }
    /**
     * Receives the firmware update progress and forwards it to the application callback.
     * @param progressPercent progress percentage of firmware update.
     * @param progressState state of the firmware update.
     */
    public void progressIndication(int progressPercent, int progressState)
    {
        VV_LOGGER.logDebug(TAG, "progressIndication callback function called :" + progressPercent);
        // Every terminal state calls cleanUpTimerAndReset before notifying, so a pending 30 second
        // timer cannot report a connection loss after the outcome is known. Codes not listed here
        // fall to the default case and are reported as a general error.
        switch(progressState)
        {
            case STATE_FW_UPDATE_STARTED:
                VV_LOGGER.logDebug(TAG, "Firmware update started");
                // The started state always reports 0 as its data, whatever progressPercent holds.
                firmwareUpdateProgress(FirmwareUpdateProgressStates.FIRMWARE_UPDATE_STARTED, INTEGER_VALUE_ZERO);
                SoftwareUpdateLogUtils.logSerialOutput("SW_UPDATER:" +"progress = "+progressPercent+ "\n");
                break;
            case STATE_FW_UPDATE_PROGRESS:
                VV_LOGGER.logDebug(TAG, "Firmware update is in progress");
                firmwareUpdateProgress(FirmwareUpdateProgressStates.FIRMWARE_UPDATE_PROGRESS, progressPercent);
                SoftwareUpdateLogUtils.logSerialOutput("SW_UPDATER:" +"progress = "+progressPercent+ "\n");
                break;
            case STATE_FW_UPDATE_COMPLETED:
                // Stops the timer first, then asks the head which image it is running. A head left
                // in its bootloader is reported as needing an app update, with data value 101.
                cleanUpTimerAndReset();
                int fwExecutingImageMode;
                VV_LOGGER.logInfo(TAG, "Firmware update completed Succesfully");
                try
                {
                    BTHelper btHelper = BTHelper.getInstance(m_context, null);
                    fwExecutingImageMode = btHelper.getRfheadExecutingMode();
                    VV_LOGGER.logDebug(TAG, "After firmware Update, Executing Image Mode :" + fwExecutingImageMode);
                    if(fwExecutingImageMode == READER_BOOTLOADER_MODE)
                    {
                        VV_LOGGER.logInfo(TAG,"Reader is in BootLoader Mode, Application Update Required");
                        firmwareUpdateProgress(FirmwareUpdateProgressStates.FIRMWARE_COPYNOTTRUSTED_APP_UPDATE_REQUIRED,APP_UPDATE_REQUIRED);
                    }
                    else
                    {
                        // Reports 100, meaning full completion.
                        firmwareUpdateProgress(FirmwareUpdateProgressStates.FIRMWARE_UPDATE_COMPLETE, INTEGER_VALUE_ONE * 100);
                        SoftwareUpdateLogUtils.logSerialOutput("SW_UPDATER:" + "firmware update complete. upto to date.\n");
                    }
                }
                catch (BTAdapterException e)
                {
                    VV_LOGGER.logWarn(TAG, " Could not get the Executing Mode, Update Error to UI.", "8218");
                    // If the executing mode cannot be read, the result is reported the same way as
                    // a head left in bootloader mode.
                    firmwareUpdateProgress(FirmwareUpdateProgressStates.FIRMWARE_COPYNOTTRUSTED_APP_UPDATE_REQUIRED,APP_UPDATE_REQUIRED);
                }
                break;
            case TELEMETRY_HEAD_CONNECTION_RESTORED:
                VV_LOGGER.logInfo(TAG, "Firmware update resumed. Bleuetooth connection restored");
                // stop the 30 sec timeout timer.
                cleanUpTimerAndReset();
                SoftwareUpdateLogUtils.logSerialOutput("SW_UPDATER:" +"firmware update BT Connection Restored.\n");
                firmwareUpdateProgress(FirmwareUpdateProgressStates.FIRMWARE_UPDATE_CONNECTION_RESTORED, TELEMETRY_HEAD_CONNECTION_RESTORED);
                break;
            case TELEMETRY_HEAD_NOT_REACHED:
                VV_LOGGER.logWarn(TAG, " Firmware update interrupted due to Bleuetooth connection lost", "8241");
                SoftwareUpdateLogUtils.logSerialOutput("SW_UPDATER:" +"firmware update interrupted due to BT connection lost\n");
                // Start the 30 secs timeout timer once BT connection is lost.
                FirmwareUpdateBluetoothTimeoutThread FwupdateTimeoutThread = new FirmwareUpdateBluetoothTimeoutThread();
                // run() is called directly on the current thread. It only posts the timer start to
                // the main looper and returns immediately, and each loss cancels the previous
                // timer before starting a new one.
                FwupdateTimeoutThread.run();

                break;
            case FIRMWARE_UPDATE_ERROR_CONNECTION_LOST:

                VV_LOGGER.logWarn(TAG, "Firmware update completed - Failed. Failed due to bluetooth connection lost", "8241");
                SoftwareUpdateLogUtils.logSerialOutput("SW_UPDATER:" +"firmware update failed due to Connection Lost.\n");
                cleanUpTimerAndReset();
                firmwareUpdateProgress(FirmwareUpdateProgressStates.FIRMWARE_UPDATE_ERROR_MSG, FIRMWARE_UPDATE_ERROR_CONNECTION_LOST);
                break;
            case FIRMWARE_UPDATE_NATIVE_ERROR:
                //The verification of the firmware contents/Digital Signature failed because the data is corrupted
                VV_LOGGER.logError(TAG, " Firmware update completed - Failed.Firmware contents/Digital Signature mismatch", "7015");
                SoftwareUpdateLogUtils.logSerialOutput("SW_UPDATER:" +"firmware update due to firmware/signature file invalid.\n");
                cleanUpTimerAndReset();
                firmwareUpdateProgress(FirmwareUpdateProgressStates.FIRMWARE_UPDATE_ERROR_MSG, FIRMWARE_UPDATE_NATIVE_ERROR);
                break;
            default:
                //Failed due to all other errors
                VV_LOGGER.logError(TAG, " Firmware update completed - Failed.Failed due to other errors", "8218");
                SoftwareUpdateLogUtils.logSerialOutput("SW_UPDATER:" +"firmware update failed due to other reasons.\n");
                cleanUpTimerAndReset();
                // This branch also receives any code not listed above, including
                // FIRMWARE_UPDATE_GENERAL_ERROR itself.
                firmwareUpdateProgress(FirmwareUpdateProgressStates.FIRMWARE_UPDATE_ERROR_MSG, FIRMWARE_UPDATE_GENERAL_ERROR);
                break;
        }

    }

    /**
     * This function is used to stop the 30 secs update timeout timer
     */
    private void stopFwUpdateBtTimer()
    {
        // Does nothing when no timer has been created. Its only callers run inside runnables
        // posted to the main looper.
        if(m_firmwareUpdateBTTimeOutTimer != null)
            m_firmwareUpdateBTTimeOutTimer.cancel();

    }


    /**
     * This function is used to clean up / stop the update timeout timer & reset the flag in SoftwareUpdateAdapter
     */
    private void cleanUpTimerAndReset() {
        // Stopped on the main thread, so a timer start posted there before is stopped too.
        if(!m_isFWBTTimeoutOccurred)
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    stopFwUpdateBtTimer();
                }
            });
        // The flag is reset whether or not a cancel was posted, so the next connection loss starts
        // from a clear state.
        set_isFWUpdateTimeoutOccurred(false);
    }


    /**
     * Sets the flag telling whether the 30 seconds bluetooth timer has expired.
     */
    private void set_isFWUpdateTimeoutOccurred(boolean m_isTimeoutOccurred)
    {
        // Written from onFinish and from cleanUpTimerAndReset; the timer's onFinish runs on the
        // main thread.
        this.m_isFWBTTimeoutOccurred = m_isTimeoutOccurred;
    }
    /**
     * Starts the 30 seconds bluetooth timeout timer on the main thread.
     *
     */
    private class FirmwareUpdateBluetoothTimeoutThread implements Runnable
    {
        /**
         * Bound to the main looper, so the CountDownTimer is created there and its onFinish also
         * runs on the main thread.
         */
        Handler mHandler = new Handler(Looper.getMainLooper());
        @Override
        public void run()
        {
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Cancels any running timer before creating the new one, so repeated losses
                    // never leave two timers that would each report on expiry.
                    stopFwUpdateBtTimer();
                    m_firmwareUpdateBTTimeOutTimer = new FwUpdateBTTimeoutTimer(TIMER_30_SEC, TIME_INTERVAL);
                    m_firmwareUpdateBTTimeOutTimer.start();
                }
            });
        }
    }
    /**
     * Timer that reports the lost connection through firmwareUpdateProgress() when it expires.
     */
    private class FwUpdateBTTimeoutTimer extends CountDownTimer
    {

        /**
         * @param millisInFuture The number of millis in the future from the call
         *                       to {@link #start()} until the countdown is done and {@link #onFinish()}
         *                       is called.
         * @param countDownInterval The interval along the way to receive
         *                          {@link #onTick(long)} callbacks.
         */
        public FwUpdateBTTimeoutTimer(long millisInFuture, long countDownInterval)
        {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished)
        {
        }
        @Override
        public void onFinish()
        {
            // The flag is set before reporting, so a terminal state arriving later does not post a
            // cancel for this finished timer.
            set_isFWUpdateTimeoutOccurred(true);
            // Fires only if no restore or terminal state arrives within 30 seconds of the last
            // loss, and reports data value 501.
            firmwareUpdateProgress(FirmwareUpdateProgressStates.FIRMWARE_UPDATE_CONNECTION_LOST, TELEMETRY_HEAD_NOT_REACHED);
        }
    }

    /**
     *  This function is used to extract the firmware payload data
     *  @param firmwareFileBuffer buffer of .bin file
     */
    private byte[] extractPayloadData(byte[] firmwareFileBuffer) {
        VV_LOGGER.logDebug(TAG, "extractFileData invoked");
        byte[] payloadBuffer;
        if (firmwareFileBuffer == null)
        {
            VV_LOGGER.logError(TAG, "extractFileData failed due to invalid firmwareFileBuffer","2316");
            payloadBuffer= null;
        }
        else
        {
            // The header takes 7 bytes, and the end index 7 used below is 2 + 1 + 4. For example,
            // size bytes 00 00 03 E8 (hex) give 1000, so the payload is indexes 7 to 1006 and the
            // file must be at least 1007 bytes long.
            int firmwareFileBufferLength =firmwareFileBuffer.length;
            // Check for the size of payload  structure with payload size(4 bytes) and verify the file size
            if(firmwareFileBufferLength<VERSION_SIZE + PAYLOAD_TYPE_SIZE + PAYLOAD_SIZE)
            {
                VV_LOGGER.logError(TAG, "extractFileData failed due to invalid firmwareFileBuffer size", "2316");
                payloadBuffer = null;
            }
            else
            {
                byte [] payloadSizeValue =Arrays.copyOfRange( firmwareFileBuffer, VERSION_SIZE + PAYLOAD_TYPE_SIZE, 7);// get the value of the payload Size
                int payloadDataSize =byteArrayToInt(payloadSizeValue);
                // Only an allocation sized by the header. It is replaced below by either null or
                // the copied range.
                payloadBuffer = new byte[payloadDataSize];
                // Check that the file holds the whole payload data
                if(firmwareFileBufferLength<VERSION_SIZE + PAYLOAD_TYPE_SIZE + PAYLOAD_SIZE+payloadDataSize)
                {
                    VV_LOGGER.logError(TAG, "extractFileData failed due to invalid firmwareFileBuffer size", "2316");
                    payloadBuffer = null;
                }
                else
                    payloadBuffer =  Arrays.copyOfRange(firmwareFileBuffer, VERSION_SIZE + PAYLOAD_TYPE_SIZE + PAYLOAD_SIZE, VERSION_SIZE + PAYLOAD_TYPE_SIZE + PAYLOAD_SIZE+payloadDataSize);
            }
        }
        return payloadBuffer;
    }
    /**
     *  This function is used to extract Digital Signature
     *  @param firmwareFileBuffer buffer of .bin file
     */
    private byte[] extractDigitalSignature(byte[] firmwareFileBuffer,int payloadDataSize) {
        VV_LOGGER.logDebug(TAG, "extractFileData invoked");
        byte[] signatureBuffer;
        if (firmwareFileBuffer == null)
        {
            VV_LOGGER.logError(TAG, "extractFileData failed due to invalid firmwareFileBuffer","2316");
            signatureBuffer= null;
        }
        else
        {
            // The signature size is the 3 bytes after the hash type byte. With a 1000-byte
            // payload, the hash type is at 1007, the size at 1008 to 1010, and the signature
            // starts at 1011; a 256-byte signature needs a buffer of at least 1267 bytes.
            int firmwareFileBufferLength =firmwareFileBuffer.length;
            // Check for the size of signed hash structure with signature size(3 bytes) and verify the file size
            if(firmwareFileBufferLength<VERSION_SIZE + PAYLOAD_TYPE_SIZE + PAYLOAD_SIZE+payloadDataSize + HASH_TYPE_SIZE +SIGNED_HASH_SIZE )
            {
                VV_LOGGER.logError(TAG, "extractFileData failed due to invalid firmwareFileBuffer size", "2316");
                signatureBuffer = null;
            }
            else
            {
                byte [] signatureSizeValue =Arrays.copyOfRange( firmwareFileBuffer, VERSION_SIZE + PAYLOAD_TYPE_SIZE + PAYLOAD_SIZE+payloadDataSize + HASH_TYPE_SIZE , VERSION_SIZE + PAYLOAD_TYPE_SIZE + PAYLOAD_SIZE+payloadDataSize + HASH_TYPE_SIZE + SIGNED_HASH_SIZE);
                int signatureDataSize =byteArrayToInt(signatureSizeValue);
                signatureBuffer = new byte[signatureDataSize];
                // Check that the file holds the whole signature data
                if(firmwareFileBufferLength<VERSION_SIZE + PAYLOAD_TYPE_SIZE + PAYLOAD_SIZE+payloadDataSize + HASH_TYPE_SIZE +SIGNED_HASH_SIZE+signatureDataSize)
                {
                    VV_LOGGER.logError(TAG, "extractFileData failed due to invalid firmwareFileBuffer size", "2316");
                    signatureBuffer = null;
                }
                else
                    signatureBuffer =  Arrays.copyOfRange(firmwareFileBuffer, VERSION_SIZE + PAYLOAD_TYPE_SIZE + PAYLOAD_SIZE+payloadDataSize + HASH_TYPE_SIZE +SIGNED_HASH_SIZE, VERSION_SIZE + PAYLOAD_TYPE_SIZE + PAYLOAD_SIZE+payloadDataSize + HASH_TYPE_SIZE +SIGNED_HASH_SIZE+signatureDataSize);

            }
        }
        return signatureBuffer;
    }
    /**
     * @param state progress state
     * @param value progress
     */
    private void firmwareUpdateProgress(FirmwareUpdateProgressStates state, int value) {
        VV_LOGGER.logDebug(TAG, "firmwareUpdateProgress invoked value :");
        // Runs on whichever thread called progressIndication, or on the main thread when the timer
        // expires. It depends on updateRFHeadFirmware having stored the callback.
        m_rfHeadFWUpdateProgressCallBack.onFirmwareUpdateProgressCb(state, value);
    }

    /**
     * This method is used once the update is available will navigate to the google play store for
     * downloading newer apk.
     *
     * @return boolean
     */
    public boolean navigateToPlayStore(String appID)
    {
        VV_LOGGER.logDebug(TAG, "Inside navigateToPlayStore");
        Intent intent;
        boolean result =false;
        if(appID != null)
        {
            try {
                // Builds a market-scheme URI from the fixed prefix and appID.
                // FLAG_ACTIVITY_NEW_TASK is needed because m_context may not be an Activity. A
                // null appID, or no app able to handle the URI, returns false.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getGooglePlayStoreAddress()+appID));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                m_context.startActivity(intent);
                result=true;
            }
            catch (ActivityNotFoundException e)
            {
                VV_LOGGER.logError(TAG, "Playstore not installed on device", "8218");
            }
        }
        return result;
    }

    /**
     * Returns value indicating if Intent invoked from within the navigateToSettingsPage().
     *
     * @return boolean
     */
    public boolean navigateToSettingsPage()
    {
        boolean result;
        VV_LOGGER.logDebug(TAG, "Inside navigateToSettingsPage");
        Intent intent;
        try
        {
            // Opens the developer options settings screen; the result is false only when no
            // activity can handle the intent.
            intent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            m_context.startActivity(intent);
            result=true;
        }catch (ActivityNotFoundException e){
            VV_LOGGER.logError(TAG, "Playstore not installed on device", "8218");
            result =false;
        }
        return result;
    }

    /**
     * This method is used  to fetch the firmware file Name from the Apk assets folder.
     *
     * @return String
     */
    public String getFirmwareFileName()
    {
        VV_LOGGER.logDebug(TAG, "getFirmwareFileName invoked");
        String[] fileList = null;
        String filename = null;
        try
        {
            // With no asset manager or a failed listing, the result stays null. Among names in the
            // asset folder that start with sw_update_ and end with bin, the last one in listing
            // order wins. The name is returned without its folder prefix.
            if( m_assetManager !=null)
            {
                fileList =  m_assetManager.list("mdt");
            }
            if(fileList != null)
            {
                for(int i = 0; i < fileList.length; i++) {
                    if(fileList[i].startsWith("sw_update_") && fileList[i].endsWith("bin"))
                    {
                        filename = fileList[i];
                    }
                }
            }
        }
        catch (IOException e)
        {
            VV_LOGGER.logError(TAG, "getFirmwareFileName failed due to IOException", "8218");
        }
        return filename;

    }

    /**
     * This method validates for the CheckSum of files against predefined CheckSum files
     *
     * @param context
     *            - Context of the application
     * @param predefinedFileList
     *            - Pre Defined file path List of all the files on which
     *            CheckSum has to be validated
     */
    public int checkAppIntegrity(Context context, String predefinedFileList[])
    {
        int count = INTEGER_VALUE_ZERO;
        VV_LOGGER.logDebug(TAG, "checkAppIntegrity invoked");
        int status;
        // On success, it returns the native integrity result mapped to 1 or 56. Any file, hash,
        // CRC or certificate failure on the way returns FILE_READ_ERROR. A null context or list
        // returns 56.
        if (context == null)
        {
            VV_LOGGER.logError(TAG, "CheckAppIntegrity failed due to null context", APP_INTEGRITY_CHECK_ERROR);
            status = INTEGRITY_CHECK_GENERAL_ERROR;
        }
        else if (predefinedFileList == null)
        {
            VV_LOGGER.logError(TAG, "CheckAppIntegrity failed due to null pre-defined FileList", APP_INTEGRITY_CHECK_ERROR);
            status = INTEGRITY_CHECK_GENERAL_ERROR;
        }
        else
        {
            // The supplied context replaces the singleton's context for every later call, not just
            // this check.
            m_context = context;
            String appFileAbsolutePath = getAbsolutePathOfFiles();
            if (appFileAbsolutePath == null)
            {
                VV_LOGGER.logError(TAG, " Unable to get the absolute path of the files ", "8009");
                status = FILE_READ_ERROR;
            }
            else
            {
                // Get the AppFileList path
                appFileAbsolutePath += File.separator;
                // Cuts the path just before its last "files" segment, so a files directory of
                // /d/files gives /d/. Listed paths containing that prefix are read from disk; all
                // other entries are opened as asset names.
                String fileListPath = appFileAbsolutePath.substring(INTEGER_VALUE_ZERO,appFileAbsolutePath.lastIndexOf("files"));
                if (fileListPath != null) {
                    byte[][] checkSumArray = new byte[predefinedFileList.length][];
                    for (String file : predefinedFileList) {
                        // read the Files with the filepath.
                        byte[] buffer;
                        // One unreadable entry, from either source, aborts the whole check with
                        // FILE_READ_ERROR; no partial result is produced.
                        if (file.contains(fileListPath)) {
                            buffer = readFile(file);
                        } else {
                            buffer = readAssetFile(file);
                        }
                        if (buffer != null) {
                            // Create CheckSum Array for each file provided in
                            // PreDefined File List.
                            byte[] shaCheckSum = getCheckSum(buffer);
                            if (shaCheckSum == null) {
                                VV_LOGGER.logError(TAG, "checkAppIntegrity failed due to empty shaCheckSum", "8009");
                                return FILE_READ_ERROR;
                            }
                            checkSumArray[count] = shaCheckSum;
                            VV_LOGGER.logDebug(TAG, "CheckSum for File:: " + file
                                    + " :" + NWUtility.bytesToHex(checkSumArray[count]));
                            count++;
                        } else {
                            VV_LOGGER.logError(TAG, " Unable to read the file " + file, "8009");
                            return FILE_READ_ERROR;
                        }
                    }
                    // The certificate component file is looked up like the firmware file, in the
                    // files directory and then the native library directory. It is stored in
                    // m_firmwareFileBuffer, so a later firmware validation reuses this content
                    // instead of reading its own file.
                    String certFilePath = getFilePath(FIRMWARE_DIGITAL_CERTIFICATE_FILE_NAME);
                    m_firmwareFileBuffer= readFile(certFilePath);
                    String dsFilePath = getFilePath(FIRMWARE_DIGITAL_SIGNATURE_FILE_NAME);
                    if (dsFilePath == null)
                    {
                        VV_LOGGER.logError(TAG, " Could not read Digital Signatures", "8009");
                        return FILE_READ_ERROR;
                    } else {
                        byte[] digitalSignatureBuffer = readFile(dsFilePath);
                        if ((m_firmwareFileBuffer == null) || (digitalSignatureBuffer == null))
                        {
                            VV_LOGGER.logError(TAG, " Could not read certificate and Digital Signatures", "8009");
                            return FILE_READ_ERROR;
                        }
                        else
                        {
                            // The CRC is checked on the component file before its certificate is
                            // trusted for the native signature check.
                            boolean bCrcCheck = compareCRCValues();
                            if (!bCrcCheck)
                            {
                                VV_LOGGER.logError(TAG, "Firmware File Vaildation failed due to invalid CRC32", "2337");
                                return FILE_READ_ERROR;
                            }
                            else
                            {
                                byte [] certificateBuffer = getCertificate(m_firmwareFileBuffer);

                                if (certificateBuffer != null)
                                {
                                    copyCertFile(m_context,"x509Certificate.bin",certificateBuffer);
                                    int certificateSize = certificateBuffer.length;
                                    // Integer division counts whole 256-byte signatures, so 600
                                    // bytes count as 2 and the remaining 88 bytes are not counted.
                                    int numberOfDs = digitalSignatureBuffer.length / DIGITAL_SIGNATURE_FILE_LENGTH;
                                    String x509CertificatePath= context.getFilesDir().getPath()+"/x509Certificate.bin";
                                    status =checkAppIntegrity(certificateSize, certificateBuffer,checkSumArray, checkSumArray.length,numberOfDs, digitalSignatureBuffer,x509CertificatePath);
                                    // Every native result other than 1 is reduced to
                                    // INTEGRITY_CHECK_GENERAL_ERROR, so the specific native code
                                    // appears only in native logging.
                                    if (status != INTEGRITY_CHECK_SUCCESS) {

                                        VV_LOGGER.logError(TAG, " Error not trapped from native", APP_INTEGRITY_CHECK_ERROR);
                                        status = INTEGRITY_CHECK_GENERAL_ERROR;
                                    }
                                } else {
                                    VV_LOGGER.logError(TAG, " Could not read certificate file", "8009");
                                    return FILE_READ_ERROR;
                                }
                            }
                        }
                    }
                } else {
                    VV_LOGGER.logError(TAG, " File List Path is null ", "8009");
                    status = FILE_READ_ERROR;
                }
            }
        }
        return status;
    }
    /**
     *  This method is used  to get the absolute path of files.
     *
     * @return String
     */
    private String getAbsolutePathOfFiles()
    {
        String appFileAbsolutePath;
        if ( m_context == null)
        {
            VV_LOGGER.logError(TAG, " Application Context is NULL. ", "8009");
            appFileAbsolutePath= null;
        }
        else
        {
            // Returns the absolute files directory path without a trailing separator; callers that
            // need a prefix add one themselves.
            File appFilesDir = m_context.getFilesDir();
            appFileAbsolutePath = appFilesDir.getAbsolutePath();
        }
        return appFileAbsolutePath;
    }

    /**
     *  This method is used  to copy the certificate from byte array to a file.
     */

    private void copyCertFile(Context context, String file, byte[] certificateBuffer)
    {
        FileOutputStream fos=null;
        try
        {
            // MODE_PRIVATE replaces any existing file with the same name. Exceptions are only
            // logged, so callers cannot tell whether the certificate was written.
            fos = context.openFileOutput(file, Context.MODE_PRIVATE);
            fos.write(certificateBuffer);
            fos.close();
            fos = null;
        }catch (FileNotFoundException e) {
            VV_LOGGER.logWarn(TAG,"FileNotFoundException"+e.toString(), "2337");
        } catch (IOException e) {
            VV_LOGGER.logWarn(TAG,"IOException"+e.toString(), "2337");
        }finally
        {
            if (fos != null)
            {
                try
                {
                    fos.close();
                }
                catch (IOException e)
                {
                    VV_LOGGER.logWarn(TAG,"IOException"+e.toString(), "2337");
                }
            }
        }
    }

    /**
     *   This method is used to Vaidate the App Integrity.
     *
     *   @param certificateSize
     *             - size of certificate
     *   @param certificateBuffer
     *            - Certificate as buffer
     *   @param checkSumArray
     *             - checkSum Array
     *   @param checksArraysize -
     *             - chek Sum Array size
     *   @param numberOfDs -
     *             - number of Digital Signatures or Permutations
     *   @param digitalSignatureBuffer -
     *            - Digital Signature Buffer
     *   @param x509CertificatePath -
     *            - Certificate File Path
     */
    public native int checkAppIntegrity(int certificateSize,
                                        byte[] certificateBuffer, byte[][] checkSumArray, int checksArraysize,
                                        int numberOfDs, byte[] digitalSignatureBuffer,
                                        String x509CertificatePath);
    /**
     *   This method is used to UpDate the Firmware Image.
     */
    public native int updateFirmwareImage(byte majorVersion,
                                        byte minorVersion, int platformID, byte[] payloadBuffer,int payloadBufferSize,byte[] signatureBuffer, int signatureBufferSize, String appFilesPath);
        /**
     * This method is used to get the certificate From Firmware
     *
     * @param fileBuffer
     * @return byte[]
     */
    public byte[] getCertificate(byte[] fileBuffer)
    {
        VV_LOGGER.logDebug(TAG, "getCertificate invoked");
        byte[] x509CertificateBuffer;
        if (fileBuffer == null)
        {
            VV_LOGGER.logError(TAG, "getCertificate failed due to empty fileBuffer","2316");
            x509CertificateBuffer= null;
        }
        else
        {
            int firmwareFileBufferLength =fileBuffer.length;
            // Check for the size of payload  structure with payload size(4 bytes) and verify the file size
            if(firmwareFileBufferLength<VERSION_SIZE + PAYLOAD_TYPE_SIZE + PAYLOAD_SIZE)
            {
                VV_LOGGER.logError(TAG, "extractFileData failed due to invalid fileBuffer size", "2316");
                x509CertificateBuffer = null;
            }
            else
            {
                byte [] payloadSizeValue =Arrays.copyOfRange( fileBuffer, VERSION_SIZE + PAYLOAD_TYPE_SIZE, 7);// get the value of the payload Size
                int payloadDataSize =byteArrayToInt(payloadSizeValue);
                int signedHashSize, x509CertificateSize;
                // Check that the file holds the signed hash size
                if(firmwareFileBufferLength<VERSION_SIZE + PAYLOAD_TYPE_SIZE + PAYLOAD_SIZE+payloadDataSize + HASH_TYPE_SIZE +SIGNED_HASH_SIZE )
                {
                    VV_LOGGER.logError(TAG, "extractFileData failed due to invalid fileBuffer size", "2316");
                    x509CertificateBuffer = null;
                } else {
                    byte [] signedHashSizeValue =Arrays.copyOfRange( fileBuffer, VERSION_SIZE + PAYLOAD_TYPE_SIZE + PAYLOAD_SIZE+payloadDataSize + HASH_TYPE_SIZE , VERSION_SIZE + PAYLOAD_TYPE_SIZE + PAYLOAD_SIZE+payloadDataSize + HASH_TYPE_SIZE +SIGNED_HASH_SIZE );
                    signedHashSize =byteArrayToInt(signedHashSizeValue);
                    // Check that the file holds the certificate type and size
                    if(firmwareFileBufferLength<VERSION_SIZE + PAYLOAD_TYPE_SIZE + PAYLOAD_SIZE+payloadDataSize + HASH_TYPE_SIZE +SIGNED_HASH_SIZE +signedHashSize+CERT_TYPE_SIZE+ CERT_SIZE)
                    {
                        VV_LOGGER.logError(TAG, "extractFileData failed due to invalid fileBuffer size", "2316");
                        x509CertificateBuffer = null;
                    }
                    else
                    {
                        byte [] certificateSizeValue =Arrays.copyOfRange(  fileBuffer, VERSION_SIZE + PAYLOAD_TYPE_SIZE + PAYLOAD_SIZE+payloadDataSize + HASH_TYPE_SIZE +SIGNED_HASH_SIZE +signedHashSize+CERT_TYPE_SIZE,VERSION_SIZE + PAYLOAD_TYPE_SIZE + PAYLOAD_SIZE+payloadDataSize + HASH_TYPE_SIZE +SIGNED_HASH_SIZE +signedHashSize+CERT_TYPE_SIZE+ CERT_SIZE );// get the value of the certificate Size
                        x509CertificateSize =byteArrayToInt(certificateSizeValue);
                        int x509CertificateOffset=VERSION_SIZE + PAYLOAD_TYPE_SIZE + PAYLOAD_SIZE+payloadDataSize + HASH_TYPE_SIZE +SIGNED_HASH_SIZE +signedHashSize+CERT_TYPE_SIZE+ CERT_SIZE;
                        x509CertificateBuffer = new byte[x509CertificateSize];
                        // Check that the file holds the whole certificate
                        if(firmwareFileBufferLength<x509CertificateOffset+x509CertificateSize)
                        {
                            VV_LOGGER.logError(TAG, "extractFileData failed due to invalid fileBuffer size", "2316");
                            x509CertificateBuffer = null;
                        }
                        else
                            x509CertificateBuffer =Arrays.copyOfRange( fileBuffer, x509CertificateOffset, x509CertificateOffset + x509CertificateSize);
                    }
                }
            }
        }
        return x509CertificateBuffer;
    }

    /**
     *  This method is used to convert byte array to int.
     *
     * @param byteArray
     * @return int
     */
    private int byteArrayToInt(byte[] byteArray)
    {
        // Decodes 1 to 4 bytes as an unsigned big-endian number; any other length gives 0. For
        // example, 00 03 E8 (hex) gives 1000 and 00 01 gives 1. A 4-byte value whose top bit is
        // set comes out negative, so 80 00 00 00 (hex) gives Integer.MIN_VALUE.
        VV_LOGGER.logDebug(TAG, "byteArrayToInt invoked");
        int intValue=0;
        if (byteArray == null)
            VV_LOGGER.logDebug(TAG, "byteArrayToInt failed due to empty byteArray");
        else
        {
            if (byteArray.length == PAYLOAD_SIZE) {
                intValue = ((byteArray[INDEX_THREE] & 0xFF) | ((byteArray[INDEX_TWO] & 0xFF) << 8) | ((byteArray[INTEGER_VALUE_ONE] & 0xFF) << 16) | ((byteArray[INTEGER_VALUE_ZERO] & 0xFF) << 24));
            } else if (byteArray.length == 3 ) {
                intValue = ((byteArray[INDEX_TWO] & 0xFF) | ((byteArray[INTEGER_VALUE_ONE] & 0xFF) << 8) | ((byteArray[INTEGER_VALUE_ZERO] & 0xFF) << 16));
            }
            else if (byteArray.length == VERSION_SIZE ) {
                intValue = ((byteArray[INTEGER_VALUE_ONE] & 0xFF) | ((byteArray[INTEGER_VALUE_ZERO] & 0xFF) << 8));
            }
            else if (byteArray.length ==PAYLOAD_TYPE_SIZE ) {
                intValue = (byteArray[INTEGER_VALUE_ZERO] & 0xFF);
            }
        }
        return intValue;
    }

    /**
     * This method returns the absolute file path in which
     * our application files have been installed.
     * returns path[DIRECTORY SEPERATOR]fileName
     * @param fileName name of the file
     * @return String
     */
    private String getFilePath(String fileName) {
        // Searches the app's files directory first and then the native library directory, matching
        // the exact name only. The first match is returned, and null is returned when neither
        // directory holds the name.
        String filePath=null;
        if(fileName!=null)
        {
            File appFilesDir = m_context.getFilesDir();
            String appFileAbsolutePath = appFilesDir.getAbsolutePath();
            appFileAbsolutePath += File.separator;
            String[] appFileList = null;
            appFileList = appFilesDir.list();
            for (String file : appFileList) {
                if (file.equals(fileName)) {
                    filePath = appFileAbsolutePath + file;
                    return filePath;
                }
            }
            File libFilesDir = null;
            // The native library directory comes from the app's ApplicationInfo and is searched
            // only when the files directory has no match.
            libFilesDir = new File(m_context.getApplicationInfo().nativeLibraryDir);
            String[] libFileList = null;
            libFileList = libFilesDir.list();
            for (String file : libFileList) {
                if (file.equals(fileName)) {
                    filePath = m_context.getApplicationInfo().nativeLibraryDir + File.separator + file;
                    return filePath;
                }
            }
        }
        else
        {
            VV_LOGGER.logDebug(TAG,"File name passed is null");
        }

        return filePath;
    }

    /**
     * This method is used to read the assets files from the Apk.
     *
     * @param fileName -fileName
     * @return byte
     */
    private byte[] readAssetFile(String fileName)
    {
        VV_LOGGER.logDebug(TAG, "readAssetFile invoked");
        byte buffer[] = null;
        InputStream bfInputStream = null;
        int size;
        if (fileName == null)
        {
            VV_LOGGER.logDebug(TAG,"file name passed is null");
            return null;
        }
        try
        {
            // Opens the name relative to the assets root. The buffer is sized from available() and
            // filled with one read call, and any IOException returns null.
            bfInputStream =  m_assetManager.open(fileName);
            size = bfInputStream.available();
            buffer = new byte[size];
            bfInputStream.read(buffer);
            bfInputStream.close();
        }catch(IOException e)
        {
            VV_LOGGER.logError(TAG,"readAssetFile failed due to exception" + e.getMessage(), "8009");
            buffer=null;
        }finally
        {
            if(bfInputStream !=null)
            {
                try {
                    bfInputStream.close();
                    bfInputStream=null;
                } catch (IOException e) {
                    VV_LOGGER.logError(TAG,"readAssetFile finally block failed due to IOException"+e.getMessage(), "8009");
                    buffer=null;
                }
            }
        }
        return buffer;
    }
    /**
     * This method is used to read the files from the given file path.
     *
     * @param fileName
     *            - absolute file path of the file
     * @return byte[]
     */
    private byte[] readFile(String fileName)
    {
        byte buffer[] = null;
        FileInputStream fInputStream = null;
        int size;
        if (fileName == null)
        {
            VV_LOGGER.logDebug(TAG,"file name passed is null");
            return null;
        }
        try
        {
            // The path is absolute. The buffer is sized from available() and filled with one read
            // call, and an IOException here or on close returns null.
            File myFile = new File(fileName);
            fInputStream = new FileInputStream(myFile);
            size = fInputStream.available();
            buffer = new byte[size];
            fInputStream.read(buffer);
            fInputStream.close();
        }catch(IOException e)
        {
            VV_LOGGER.logError(TAG,"readFile failed due to exception" + e.getMessage(), "8009");
            buffer=null;
        }finally
        {
            if(fInputStream !=null)
            {
                try {
                    fInputStream.close();
                    fInputStream=null;
                } catch (IOException e) {
                    VV_LOGGER.logError(TAG,"readFile finally block failed due to exception" + e.getMessage(), "8009");
                    buffer=null;
                }
            }
        }
        return buffer;
    }

    /**
     * This method is used to get CheckSum of given byte array
     *
     * @param fileBuffer
     *            - fileBuffer as byte
     * @return byte[]
     */
    private byte[] getCheckSum(byte[] fileBuffer) {
        MessageDigest md;
        byte[] byteData = null;
        if (fileBuffer == null)
        {
            VV_LOGGER.logDebug(TAG, "file buffer passed is null");
            return null;
        }
        try
        {
            // SHA-512 produces a 64-byte digest. If the algorithm is unavailable, the result stays
            // null and callers report FILE_READ_ERROR.
            md = MessageDigest.getInstance(SHA_ALGORITHM);
            if (md != null)
            {
                md.update(fileBuffer);
                byteData = md.digest();
            }
        }
        catch (NoSuchAlgorithmException e)
        {
            VV_LOGGER.logError(TAG, "getCheckSum failed due to exception", "2316");
        }
        return byteData;
    }


    /**
     * Firmware update progress states reported to the application.
     */
    public enum FirmwareUpdateProgressStates
    {
         /**
          * toString returns the label in parentheses. For FIRMWARE_UPDATE_ERROR_MSG the label is
          * FIRMWARE_UPDATE_ERROR, which differs from the constant's name, so use name() when the
          * constant itself is needed.
          */
         FIRMWARE_UPDATE_PROGRESS ("FIRMWARE_UPDATE_PROGRESS"),
         FIRMWARE_UPDATE_STARTED ("FIRMWARE_UPDATE_STARTED"),
         FIRMWARE_UPDATE_COMPLETE ("FIRMWARE_UPDATE_COMPLETE"),
         FIRMWARE_UPDATE_ERROR_MSG ("FIRMWARE_UPDATE_ERROR"),
         FIRMWARE_UPDATE_CONNECTION_LOST ("FIRMWARE_UPDATE_CONNECTION_LOST"),
         FIRMWARE_UPDATE_CONNECTION_RESTORED ("FIRMWARE_UPDATE_CONNECTION_RESTORED"),
         FIRMWARE_COPYNOTTRUSTED_APP_UPDATE_REQUIRED ("FIRMWARE_COPYNOTTRUSTED_APP_UPDATE_REQUIRED");

        private String value;
        private FirmwareUpdateProgressStates(String value) {this.value = value;};

        public String toString() { return value; };
    }
    /**
     * The int's meaning depends on the state: the percentage for progress, 0 for started, 100 for
     * complete, an error code for the error state, 500 or 501 for connection events, and 101 when
     * an app update is required.
     */
    public interface IRfHeadFWUpdateProgress
    {
        void onFirmwareUpdateProgressCb(FirmwareUpdateProgressStates percent, int data);
    }
    public interface IRfHeadFWUpdateStatus
    {
        /**
         * Receives one of the three APPLICATION_ status strings, always on the main thread through
         * onPostExecute.
         */
        void onUpdateCB(String status);

    }



}
