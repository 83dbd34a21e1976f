/*
 * Hosts the Cordova web app and prepares its native side before the page loads. onCreate compares
 * the installed version name with the one stored in preferences. On an upgrade it copies bundled
 * asset files into private storage and records the new version. It then starts logging from the
 * copied logconfig.xml, loads the native libraries, extracts the schema file, fixes orientation
 * and loads the start page with a WebSocket bridge. Lifecycle methods attach an inbox listener
 * while resumed, send a stop event on stop and stop the service controller on destroy, while
 * runtime permission state lives in a static field.
 */
package com.pririrex.m2490monitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import com.pririrex.ServicePlugin.ServicePluginAsync;
import com.pririrex.m2490monitor.testservice.TestService;
import com.pririrex.servicecontroller.ServiceController;
import com.pririrex.vvlogger.VVLogger;
import com.pririrex.websocketclient.WebSocketFactory;
import com.urbanairship.UAirship;
import com.urbanairship.google.PlayServicesUtils;
import com.urbanairship.richpush.RichPushInbox;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaActivity;

public class M2490Activity extends CordovaActivity {
    /**
     * Asset names copied by setupEnvironment on each detected upgrade; all but vvApplication.jpg
     * are read from the mdt asset folder, and each lands in private file storage under the same
     * name.
     */
    private final String[] mEnvSetUps = { "logconfig.xml", "config.xml", "config.xsd", "autoconfig.xml", "monitor.xsd",
            "VVega_wss.csr", "VVega_wss.key", "VVega_wss.pem", "vvApplication.jpg", "sw_update_component_file.bin",
            "vv_config.xml" };
    /**
     * A version name must split into exactly this many dot-separated parts, such as 2.10.3 into 2,
     * 10 and 3, or it is treated as unreadable.
     */
    private static final int VERSION_FIELDS = 3;
    /**
     * Start index of the version parts; with 0 the parse loop copies parts 0 to 2 straight across.
     */
    private static final int VERSION_INDEX = 0;
    private static final String LOAD_URL = "file:///android_asset/mdt/www/index.html";
    private static final VVLogger VV_LOGGER = new VVLogger();
    private static final String TAG = "2490_MONITOR_APP";
    /**
     * Reset to false in the preferences on each detected upgrade.
     */
    private static final String SKIP_CONSENT_FORM_PREFERENCE_KEY = "SKIP_CONSENT_FORM";
    /**
     * These three keys hold the last recorded version; isUpdated reads them and onCreate rewrites
     * them after an upgrade.
     */
    private static final String KEY_APP_PREVIOUS_MAJOR_VERSION = "appPreviousMajorVersion";
    private static final String KEY_APP_PREVIOUS_MINOR_VERSION = "appPreviousMinorVersion";
    private static final String KEY_APP_PREVIOUS_BUILD_VERSION = "appPreviousBuildVersion";
    private static final String TC_SCHEMA_FILE = "TCConfigSchema.xsd";
    private AssetManager m_assetManager = null;
    private Context m_context = null;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUESTS = 0;

    private static final String WEB_SOCKET_FACTORY = "WebSocketFactory";
    //Permission status
    private static PermissionStatus permissionStatus = null;

    // Inbox listener; updates are ignored
    private RichPushInbox.Listener inboxListener = new RichPushInbox.Listener() {
        @Override
        public void onInboxUpdated() {
        }
    };

    // Base native libraries needed before the rest of the activity
    static {
        // Runs once when the class is initialized, before any instance exists; the libraries load
        // in list order, and the first UnsatisfiedLinkError skips every later one, with the error
        // only logged.
        try {
            System.loadLibrary("gnustl_shared");
            System.loadLibrary("systools");
            System.loadLibrary("helpers");
            System.loadLibrary("cryptography");
            System.loadLibrary("bsdipc");
            System.loadLibrary("loggingcpp");
            System.loadLibrary("LogProxyCpp");
        }
        catch (UnsatisfiedLinkError lErr) {
            VV_LOGGER.logError(TAG, "Error in loading libraries : " + lErr.getMessage(), "" + 2316);
        }
    }

    // Called when the system is about to start resuming this activity. Use this
    // to
    // make the UI visible to users.
    @Override
    public void onResume() {
        super.onResume();

        // Verify that Google Play Services is installed and is up to date. And, show dialogs
        // to prompt the user to install or update.
        if (PlayServicesUtils.isGooglePlayStoreAvailable(this)) {
            PlayServicesUtils.handleAnyPlayServicesError(this);
        }
        // listen for inbox updates
        UAirship.shared().getInbox().addListener(inboxListener);
    }

    // Called when the system is about to pause. Use this to stop the UI.
    @Override
    public void onPause() {
        // Pairs with the addListener in onResume, so the listener is registered only while the
        // activity is in the foreground.
        super.onPause();

        // remove inbox listener
        UAirship.shared().getInbox().removeListener(inboxListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.init();
        int[] appCurrentVersion = null;
        SharedPreferences preferences = null;
        SharedPreferences.Editor editor = null;
        m_context = this;
        m_assetManager = getAssets();

        // Must run before initialize_VVLogging, because logging is initialised from the
        // logconfig.xml that setupEnvironment copies; on a first install the stored version
        // defaults to 0.0.0, so any readable version counts as new.
        boolean bIsReinstalled = isUpdated(m_context);
        VV_LOGGER.logDebug(TAG, "M2490Activity onCreate() bIsReinstalled " + bIsReinstalled);
        if (true == bIsReinstalled) {
            setupEnvironment();
            // Stored after the copy so that the next launch with the same version finds no upgrade
            // and skips copying.
            appCurrentVersion = getCurrentAppVersion(m_context);
            preferences = m_context.getSharedPreferences("VIRTUAL_VEGA_PREFERENCES", Context.MODE_PRIVATE);
            editor = preferences.edit();

            editor.putBoolean(SKIP_CONSENT_FORM_PREFERENCE_KEY, false);
            editor.putInt(KEY_APP_PREVIOUS_MAJOR_VERSION, appCurrentVersion[0]);
            editor.putInt(KEY_APP_PREVIOUS_MINOR_VERSION, appCurrentVersion[1]);
            editor.putInt(KEY_APP_PREVIOUS_BUILD_VERSION, appCurrentVersion[2]);
            // commit writes synchronously, so the new version is saved before the rest of startup
            // runs.
            editor.commit();
        }

        initialize_VVLogging();

        // Loads the remaining native libraries in list order, with the same rule as the static
        // block: the first load failure skips all that follow.
        NativeLibsLoad.loadLibrary();

        VV_LOGGER.logDebug(TAG, "M2490Activity onCreate() invoked");
        extractTCSchema();


        // Locks the screen to the orientation the device is in at creation while still letting the
        // sensor flip it; a portrait start allows portrait and reverse portrait only.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        // When tryLoad returns true, WebView debugging is enabled on KitKat and later, and
        // TestService is started before the page loads.
        if (GUITestUtility.tryLoad()) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
            VV_LOGGER.logInfo(TAG, "Start TestService intent sending...");
            Intent lIntent = new Intent(m_context, TestService.class);
            m_context.startService(lIntent);
            VV_LOGGER.logInfo(TAG, "Start TestService intent sent.");
        }
        loadUrl(LOAD_URL);

        // Allow web socket connection inside a Webview.
        WebView webview = (WebView) super.appView.getEngine().getView();
        // Exposes a WebSocketFactory bound to this WebView to page scripts under the global name
        // WebSocketFactory.
        webview.addJavascriptInterface(new WebSocketFactory(webview), WEB_SOCKET_FACTORY);
    }

    /**
     * Looks for fname among the app's private files, ignoring case, so LogConfig.xml matches
     * logconfig.xml; a null list yields false.
     */
    private static boolean isFilePresent(Context context, String fname){
        boolean bResult = false;
        String[] files = context.fileList();

        if(files != null) {
            for(int li_Counter = 0 ; li_Counter < files.length ; li_Counter ++) {
                if (files[li_Counter].equalsIgnoreCase(fname)) {
                    bResult = true;
                    break;
                }
            }
        }
        return bResult;
    }

    /**
     * Parses the installed versionName into major, minor and build numbers, e.g. 2.10.3 gives {2,
     * 10, 3}. A missing package, a null name or a part count other than three returns {0, 0, 0}
     * with an error logged; a non-numeric part such as 2.1.beta throws NumberFormatException to
     * the caller.
     */
    static int[] getCurrentAppVersion(Context ctx) {
        // split takes a regular expression, so the dot is escaped to match a literal dot.
        String NAME_VERSION_SEPARATOR = "\\.";
        int[] appCurrentVersion = new int[VERSION_FIELDS];
        PackageInfo packageInfo = null;
        try {
            packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException err) {
            VV_LOGGER.logError(TAG, "getCurrentAppVersion  failed due to Name Not found.", "2328");
            return appCurrentVersion;
        }
        if (packageInfo == null) {
            VV_LOGGER.logError(TAG, "getCurrentAppVersion failed due to invalid packageInfo", "2328");
        } else {
            String appNewVersion = packageInfo.versionName;
            if (appNewVersion == null) {
                VV_LOGGER.logError(TAG, "getCurrentAppVersion failed due to invalid existing VersionName", "2328");
            } else {
                String[] newVersions = appNewVersion.split(NAME_VERSION_SEPARATOR);
                if (newVersions == null) {
                    VV_LOGGER.logError(TAG, "getCurrentAppVersion failed due to invalid existing VersionName", "2328");
                } else if (newVersions.length != VERSION_FIELDS) {
                    VV_LOGGER.logError(TAG, "getCurrentAppVersion failed due to invalid existing VersionName", "2328");
                } else {
                    for (int li_Versions = VERSION_INDEX; li_Versions < VERSION_FIELDS; li_Versions++) {
                        appCurrentVersion[li_Versions] = Integer.parseInt(newVersions[li_Versions +VERSION_INDEX].trim());
                    }
                }
            }
        }
        return appCurrentVersion;
    }

    /**
     * Verifies whether the application is upgraded. If yes, then M2490Activity
     * copies the environment files again
     *
     * @param ctx
     *            Application context
     */
    public static boolean isUpdated(Context ctx) {
        boolean isNewVersion = false;
        int appCurrentVersion[] = null;
        PackageInfo lPackageInfo = null;
        int apPreviousVersion[] = new int[VERSION_FIELDS];
        SharedPreferences preferences = null;

        // An unreadable current version comes back as 0.0.0, which is never higher than the stored
        // one, so no upgrade is reported.
        appCurrentVersion = getCurrentAppVersion(ctx);

        try {
            lPackageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException err) {
            VV_LOGGER.logError(TAG, "Can't get package info  failed due to Package Name Not found.", "2328");
        }

        preferences = ctx.getSharedPreferences("VIRTUAL_VEGA_PREFERENCES", Context.MODE_PRIVATE);
        if(preferences == null) {
            VV_LOGGER.logError(TAG, "compareApplicationVersion  failed due to invalid preferences", "2328");
        } else {
            // Missing keys read as 0, so before any version has been stored the previous version
            // is 0.0.0.
            apPreviousVersion[0] = preferences.getInt(KEY_APP_PREVIOUS_MAJOR_VERSION, 0);
            apPreviousVersion[1] = preferences.getInt(KEY_APP_PREVIOUS_MINOR_VERSION, 0);
            apPreviousVersion[2] = preferences.getInt(KEY_APP_PREVIOUS_BUILD_VERSION, 0);

            VV_LOGGER.logInfo(TAG, "Current App Version : " + appCurrentVersion[0] + "." + appCurrentVersion[1] + "."
                    + appCurrentVersion[2]);
            VV_LOGGER.logInfo(TAG, "Previous App Version : " + apPreviousVersion[0] + "."
                    + apPreviousVersion[1] + "." + apPreviousVersion[2]);

            // Compares major, then minor, then build, so only a strictly higher version is new:
            // stored 4.1.9 against current 4.2.0 is new by minor, while an equal version, or
            // current 4.1.0 against stored 4.2.0, returns false.
            if (appCurrentVersion[0] > apPreviousVersion[0]) {
                isNewVersion = true;
            } else if ((appCurrentVersion[0] == apPreviousVersion[0])
                    && (appCurrentVersion[1] > apPreviousVersion[1])) {
                isNewVersion = true;
            } else if ((appCurrentVersion[0] == apPreviousVersion[0]) && (appCurrentVersion[1] == apPreviousVersion[1])
                    && (appCurrentVersion[2] > apPreviousVersion[2])) {
                isNewVersion = true;
            }
        }

        return isNewVersion;
    }

    @Override
	public void onDestroy(){
		
    	VV_LOGGER.logDebug(TAG, "M2490Activity onDestroy() invoked");
    	
    	// m_context is set in onCreate; stopping ServiceController here ends that service together
    	// with the activity.
    	Intent lIntent = new Intent(m_context, ServiceController.class);
    	m_context.stopService(lIntent);
    	super.onDestroy();
	}
		

    /**
     * Replaces each listed file: an existing copy is deleted, then the asset is copied in; if the
     * asset cannot be opened, the failure is only logged and the file stays absent.
     */
    private void setupEnvironment() {
        for (int li_Counter = 0; li_Counter < mEnvSetUps.length; li_Counter++) {
            if (isFilePresent(m_context, mEnvSetUps[li_Counter])) {
                VV_LOGGER.logDebug(TAG, "File Deleted is" + mEnvSetUps[li_Counter]);
                m_context.deleteFile(mEnvSetUps[li_Counter]);
            }
            copyFile(m_context, mEnvSetUps[li_Counter]);
        }
    }

    /**
     * initLog receives the absolute path of logconfig.xml in private storage; any status other
     * than 0, or a missing context, finishes the activity.
     */
    private void initialize_VVLogging() {
        if (null != m_context) {
            File appFileDir = m_context.getFilesDir();
            String appFileAbsolutePath = appFileDir.getAbsolutePath() + File.separator;

            int logStatus = VV_LOGGER.initLog(appFileAbsolutePath + "logconfig.xml");
            if(logStatus == 0){
                VV_LOGGER.logDebug(TAG, "Log initialization successful with status " + logStatus);
            }else {
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * Reads the asset into one buffer sized by available() with a single read, then writes it to a
     * private file of the same name, replacing any earlier content.
     */
    private void  copyFile(Context context, String filename)
    {
        InputStream ins = null;
        FileOutputStream fos = null;

        try
        {
            // vvApplication.jpg lives at the asset root, while every other name is looked up under
            // mdt, e.g. config.xml opens mdt/config.xml.
            if(filename.equalsIgnoreCase("vvApplication.jpg"))
                ins = m_assetManager.open(filename);
            else{
                String sFileName = "mdt"+File.separator+filename;
                ins = m_assetManager.open(sFileName);
            }

            if (ins != null){
                byte[] buffers = new byte[ins.available()];
                ins.read(buffers);

                fos = context.openFileOutput(filename, Context.MODE_PRIVATE);

                if(fos != null)
                    fos.write(buffers);
                else
                    VV_LOGGER.logDebug(TAG, "copyFile failed due to empty fos");
            }else
                VV_LOGGER.logDebug(TAG, "copyFile failed due to empty ins");
        }
        catch (FileNotFoundException e)
        {
            // Open and write failures are logged at debug level and not rethrown, so
            // setupEnvironment moves on to the next file.
            VV_LOGGER.logDebug(TAG, "FileNotFoundException" + e.toString());
        }
        catch (IOException e)
        {
            VV_LOGGER.logDebug(TAG, "IOException" + e.toString());
        }
        finally
        {
            // Both streams are closed here on every path, and a close failure is only logged.
            if (ins != null){
                try {
                    ins.close();
                } catch (IOException e) {
                    VV_LOGGER.logDebug(TAG, "IOException" + e.toString());
                }
            }
            if(fos != null){
                try {
                    fos.close();
                } catch (IOException e) {
                    VV_LOGGER.logDebug(TAG, "IOException" + e.toString());
                }
            }
        }
    }

    /**
     * Native libraries loading helper class
     */
    private static class NativeLibsLoad {

        /**
         * Called from onCreate after logging starts; these load after the static block's base
         * libraries, in list order, and the first UnsatisfiedLinkError skips all that follow.
         */
        static void loadLibrary() {

            try {
                System.loadLibrary("BTProxyCpp");
                System.loadLibrary("socketscpp");
                System.loadLibrary("rmicpp");
                System.loadLibrary("dsstackifc");
                System.loadLibrary("mpistackshared");
                System.loadLibrary("link");
                System.loadLibrary("dummylink");
                System.loadLibrary("FIMProxyCpp");
                System.loadLibrary("instrumentcontrollerrfheadbt");
                System.loadLibrary("instrumentcontrollercommon");
                System.loadLibrary("instrumentcontrollerind");
                System.loadLibrary("dsstackserver");
                System.loadLibrary("dataservice");
                System.loadLibrary("tcstackifc");
                System.loadLibrary("sessionmanagement");
                System.loadLibrary("tcstackserver");
                System.loadLibrary("tcandroidwrapper");
                System.loadLibrary("dsstackclient");
                System.loadLibrary("tcstackclient");
                System.loadLibrary("vegatccppproxy");
                System.loadLibrary("vegatccproxy");
                System.loadLibrary("SessionDataRetriever");
                System.loadLibrary("Env");
                System.loadLibrary("ipc");
                System.loadLibrary("xmlParser");
                System.loadLibrary("notifier");
                System.loadLibrary("gnhProxy");
                System.loadLibrary("TCserviceStartup");
                System.loadLibrary("crypto");
                System.loadLibrary("ssl");
                System.loadLibrary("ifaddrs");
                System.loadLibrary("websockets");
                System.loadLibrary("websocketserver");
                System.loadLibrary("autoid");
                System.loadLibrary("FWUpdate");
                System.loadLibrary("AppIntegrity");
                System.loadLibrary("softwareupdateservice");
                System.loadLibrary("deviceapp");
            }
            catch (UnsatisfiedLinkError lErr) {
                VV_LOGGER.logError(TAG, "Error in loading libraries : " + lErr.getMessage(), ""+ 2316);
            }

        }
    }

    /**
     * Static, so it can check any activity passed in, and the outcome of a request goes to that
     * activity's onRequestPermissionsResult. Below API 23, or when coarse location is already
     * granted, the status is set to granted at once; otherwise it stays unchanged until a result
     * arrives.
     */
    public static void checkApplicationPermissions(Activity activity){
        int version = android.os.Build.VERSION.SDK_INT;
        if (version >= 23) {
            VV_LOGGER.logInfo(TAG, "Permissions: is SDK level 23 or higher, checking permissions");
            final List<String> permissionsList = new ArrayList<String>();

            if (activity.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                VV_LOGGER.logInfo(TAG, "Permissions: ACCESS_COARSE_LOCATION has not been granted");
                permissionsList.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            if(!permissionsList.isEmpty()){
                VV_LOGGER.logInfo(TAG, "Permissions: Some permissions not already given. requesting");
                // Copies the list into the array form that requestPermissions takes.
                String[] permissionRequestArray = new String[permissionsList.size()];
                for(int index = 0; index < permissionsList.size(); index++){
                    permissionRequestArray[index] = permissionsList.get(index);
                }
                activity.requestPermissions(permissionRequestArray, MY_PERMISSIONS_REQUESTS);
            }else{
                permissionStatus = PermissionStatus.Permission_Granted;
                VV_LOGGER.logInfo(TAG, "Permissions: these permission are already set");
            }
        }else{
            VV_LOGGER.logInfo(TAG, "Permissions: is below SDK level 23, no permission checking will occur");
            permissionStatus = PermissionStatus.Permission_Granted;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only results for MY_PERMISSIONS_REQUESTS are handled; any other request code leaves the
        // status unchanged.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUESTS: {
                boolean allGranted = grantResults.length > 0;
                // A single denial marks the result denied, as does an empty result array, as when
                // the request is cancelled.
                for(int grantInt = 0; grantInt < grantResults.length; grantInt++){
                    if(grantResults[grantInt] != PackageManager.PERMISSION_GRANTED){
                        permissionStatus = PermissionStatus.Permission_Denied;
                        VV_LOGGER.logInfo(TAG, "Permissions: permissions denied");
                        allGranted = false;
                        break;
                    }
                }
                if(allGranted){
                    permissionStatus = PermissionStatus.Permission_Granted;
                    VV_LOGGER.logInfo(TAG, "Permissions: permissions given");
                } else {
                    permissionStatus = PermissionStatus.Permission_Denied;
                }
                break;
            }
        }
    }

    /**
     * Returns null until checkApplicationPermissions or a permission result has set a value; the
     * field is static, so every instance and caller sees the same status.
     */
    public static PermissionStatus getPermissionStatus(){
        return permissionStatus;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A new ServicePluginAsync sends the stop event each time the activity stops.
        ServicePluginAsync servicePluginAsync = new ServicePluginAsync();
        servicePluginAsync.sendStopEvent();
    }

    /**
     * Write TCConfigSchema.xsd file from raw directory
     * to application files directory
     */
    private void extractTCSchema() {
        Resources resources = this.getResources();
        String va_HomeDir = this.getFilesDir().getParent();

        // The schema lands in the app's data directory, the parent of the files directory, and is
        // written only when absent, so an upgrade keeps any existing copy.
        String ls_Filepath = va_HomeDir + File.separator + TC_SCHEMA_FILE;
        if (ls_Filepath != null) {
            File filePtr = new File(ls_Filepath);
            if (!(filePtr.exists())) {
                InputStream lSetDbStream = null;
                DataInputStream lDataInputStream = null;
                FileOutputStream fileOutputStream = null;
                try {
                    lSetDbStream = resources.openRawResource(R.raw.tcxsd);
                    if (lSetDbStream != null) {
                        // The buffer is sized by available() and filled by readFully, which throws
                        // EOFException, an IOException, if fewer bytes arrive.
                        byte[] bufArray = new byte[lSetDbStream.available()];
                        // read the full contents of the file.
                        lDataInputStream = new DataInputStream(lSetDbStream);
                        lDataInputStream.readFully(bufArray);
                        fileOutputStream = new FileOutputStream(ls_Filepath);
                        fileOutputStream.write(bufArray);
                        fileOutputStream.close();
                        // Nulling the stream after a successful close keeps the finally block from
                        // closing it again.
                        fileOutputStream = null;
                    } else
                        VV_LOGGER.logDebug(TAG, "extractTCSchema failed dueto empty setdbStream");
                } catch (IOException err) {
                    VV_LOGGER.logDebug(TAG, "IOException" + err.toString());
                } catch (Resources.NotFoundException err) {
                    VV_LOGGER.logDebug(TAG, "NotFoundException" + err.toString());
                } finally {
                    // Streams are closed on every path, including after a NotFoundException for
                    // the raw resource, and each close failure is only logged.
                    if (lSetDbStream != null) {
                        try {
                            lSetDbStream.close();
                        } catch (IOException err) {
                            VV_LOGGER.logDebug(TAG, "IOException" + err.toString());
                        }
                    }
                    if (lDataInputStream != null) {
                        try {
                            lDataInputStream.close();
                        } catch (IOException err) {
                            VV_LOGGER.logDebug(TAG, "IOException" + err.toString());
                        }
                    }
                    if (fileOutputStream != null) {
                        try {
                            fileOutputStream.close();
                        } catch (IOException err) {
                            VV_LOGGER.logDebug(TAG, "IOException" + err.toString());
                        }
                    }
                }
            }
        }
    }
}
