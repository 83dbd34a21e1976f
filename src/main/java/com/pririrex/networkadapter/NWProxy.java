/*
 * Uploads a data buffer to a server over HTTPS from a background AsyncTask, reporting each stage
 * through NWProxyUploadCB and the native updateUploadStatus. NWM_uploadPKGAsync splits the
 * combined credential array, reads the buffer from MemoryFileOperation and hands off to
 * uploadFileAsync, which replaces m_uploadTask and cancels any unfinished one. Each attempt of the
 * task logs on with Basic authentication, reads a certificate from the logon response, then
 * encrypts the buffer into a package blob and POSTs it in chunks. After each failure,
 * progressUpdate either retries until a configured time window has passed, or stops and reports.
 * setCanceled and NWM_abortUpload act on the shared task field and cancel flag.
 */
package com.pririrex.networkadapter;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.pririrex.filememory.MemoryFileOperation;
import com.pririrex.securitysubsystem.CareLinkCertificate;
import com.pririrex.securitysubsystem.CareLinkEncryption;
import com.pririrex.securitysubsystem.SecurityException;
import com.pririrex.vvlogger.VVLogger;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Handles the upload of the PDD package to the carelink server over HTTPS.
 **/

public class NWProxy {
    private static final String TAG = "NW_ADAPTER";
    private static final VVLogger VV_LOGGER = new VVLogger();
    /**
     * Only uploadFileAsync reads this flag. When it is true, the next start builds the task but
     * never executes it, reports USER_ABORTED and clears the flag. A single setCanceled(true)
     * therefore suppresses only the next start.
     */
    private boolean m_isCanceled = false;
    /**
     * Implemented in native code. It receives the final success flag, the number of attempts made
     * and the app's files directory path. It is called before any task exists when credentials or
     * the certificate are rejected, and again at each final outcome inside the task.
     */
    public native void updateUploadStatus(boolean uploadStatus, short transmissionCount, String applicationPath );
    /**
     * Every report synchronizes on this object, so it must be set and non-null before any path can
     * report. NWM_uploadPKGAsync and test_checkCarelinkUpload assign it, and the current task
     * reads it from the outer instance.
     */
    private NWProxyUploadCB m_networkUploadCallback;
    /**
     * The task started most recently by uploadFileAsync. It is null until the first start and
     * again after NWM_abortUpload, and its AsyncTask status drives isUploadRunning and the cancel
     * checks.
     */
    private NWM_uploadPKGAsyncTask m_uploadTask = null;

    /**
     * Sent as the MonitorSN request header by setExtraHttpHeader on both the logon and the upload
     * request. It stays null with the no-argument constructor, which only produces a warning
     * there.
     */
    public String m_RFHeadSerialNo = null;

    /**
     * To provide the callback method where upload related information will be posted.
     */
    public interface NWProxyUploadCB
    {
        /**
         * This class passes the modes uploadStarted, uploadProgress, uploadComplete and
         * uploadError. The int is a progress value for the first two, 0 for completion, and an
         * error or status code for errors. Calls come from the caller's thread for errors found
         * before a task starts, and otherwise from the task's background thread.
         */
        void progressUploadCb (String mProgress, int mProgressValue);
    }

    /**
     * Leaves the serial null; the upload still proceeds, and setExtraHttpHeader only logs a
     * warning about it.
     */
    public NWProxy()
    {
        m_RFHeadSerialNo = null;
    }

    public NWProxy(String m_RFHeadSerialNumber)
    {
        m_RFHeadSerialNo = m_RFHeadSerialNumber;
        VV_LOGGER.logDebug(TAG,"m_RFHeadSerialNo is " + m_RFHeadSerialNo );
    }

    /**
     * Uploads the PDD file to the carelink server. The upload runs in a background task.
     *
     * @param context                The application's Context
     * @param uploadCallbackParam    Used to display the current upload status on the UI using notifications
     * @param carelinkUserNamePWD    concatenation of {carelinkUserName, carelinkPassWord}
     * @param carelinkCertificate    {Certificate of carelink server}
     */

    public void NWM_uploadPKGAsync(Context context, NWProxyUploadCB uploadCallbackParam, byte[] carelinkUserNamePWD, String carelinkCertificate)
    {
        // Zero attempts are reported to native code when a request is rejected before any task
        // exists.
        short uploadReportTransmissionCount = 0;
        String applicationPath = context.getFilesDir().getPath();
        m_networkUploadCallback = uploadCallbackParam;
        // The combined array must be exactly CREDENTIALS_LENGTH bytes. The username is its first
        // half, and the password is read from PASSWORD_START for the same half length. A null or
        // wrong-sized array is reported as a catastrophic error to both native code and the
        // callback, and nothing is started.
        if ((carelinkUserNamePWD == null) || (carelinkUserNamePWD.length != NWConstants.CREDENTIALS_LENGTH ))
        {
            VV_LOGGER.logError(TAG, "carelink credential is nil", "2316");
            updateUploadStatus(false, uploadReportTransmissionCount, applicationPath);
            synchronized (m_networkUploadCallback)
            {
                m_networkUploadCallback.progressUploadCb("uploadError", NWConstants.CATASTROPHIC_APPLICATION_ERROR);
            }
        }
        else
        {
            // Both halves are new arrays. The task's final wipe overwrites these copies and leaves
            // carelinkUserNamePWD as the caller passed it.
            byte[] carelinkUserName = getCarelinkUsername(carelinkUserNamePWD);
            byte[] carelinkPassword = getCarelinkPassword(carelinkUserNamePWD);
            // Only the username is written to the serial log, not the password.
            NWSerialLogUtils.logSerialOutput(TAG + ":User Name : ", carelinkUserName);
            if (carelinkCertificate != null)
            {
                String certificate = carelinkCertificate;
                MemoryFileOperation memFileOperation = new MemoryFileOperation();
                // A null or empty buffer ends the request here with a catastrophic error sent to
                // the callback alone; this path makes no native status update.
                byte[] pddBuffer = memFileOperation.getPddFile();
                if (pddBuffer == null || pddBuffer.length == 0)
                {
                    VV_LOGGER.logError(TAG,"NULL buffer returned for getPddFile()", "2316");
                    synchronized (m_networkUploadCallback)
                    {
                        m_networkUploadCallback.progressUploadCb("uploadError", NWConstants.CATASTROPHIC_APPLICATION_ERROR);
                    }
                }
                else
                {
                    // Returns as soon as the task is queued; success or failure reaches the
                    // callback later, from the task.
                    uploadFileAsync(context, pddBuffer, carelinkUserName, carelinkPassword, certificate);
                }
            }
            else
            {
                VV_LOGGER.logError(TAG, "Certificate is NULL", "2316");
                updateUploadStatus(false, uploadReportTransmissionCount, applicationPath);
                synchronized (m_networkUploadCallback)
                {
                    m_networkUploadCallback.progressUploadCb("uploadError", NWConstants.CATASTROPHIC_APPLICATION_ERROR);
                }
            }
        }
    }

    /**
     * This method cancels the any previously running task (if any) and starts an instance of AsyncTask
     * @param context    The application's Context
     * @param pddBuffer  PDD file with all the Nests, MachineEvents, Therapy Alert data included
     * @param carelinkUserName The carelink username received from UI
     * @param carelinkPassword The carelink password received from UI
     * @param carelinkCertificate The carelink certificate received from UI
     * */
    private void uploadFileAsync(Context context, byte[] pddBuffer, byte[] carelinkUserName, byte[] carelinkPassword,
                                 String carelinkCertificate)
    {
        // Cancel previously running task (if any)
        if(m_uploadTask != null && m_uploadTask.getStatus() != AsyncTask.Status.FINISHED)
        {
            // cancel(true) also interrupts the old task's thread, which ends a retry sleep early.
            // The old loop then stops at its next isCancelled check and reports USER_ABORTED.
            VV_LOGGER.logDebug(TAG, "Cancel previously running task");
            m_uploadTask.cancel(true);
        }

        // The new task replaces the field before the cancel flag is checked. Even a start
        // suppressed below therefore leaves a PENDING task here, which isUploadRunning reports as
        // not running.
        m_uploadTask = new NWM_uploadPKGAsyncTask(context,carelinkUserName,carelinkPassword,carelinkCertificate);

        // A suppressed start is reported on the caller's thread rather than from a task.
        if (m_isCanceled)
        {
            VV_LOGGER.logWarn(TAG, "Upload Cancelled", "1003");
            synchronized (m_networkUploadCallback)
            {
                m_networkUploadCallback.progressUploadCb("uploadError", NWConstants.USER_ABORTED);
            }
            m_isCanceled = false;
        }
        else
        {
            // On Android 3.0 and later, execute uses AsyncTask's shared serial executor, so this
            // task may wait until a cancelled predecessor has left its loop.
            m_uploadTask.execute(pddBuffer);
        }
    }

    /**
     * Cancels the carelink upload task (if running)
     * */
    public int NWM_abortUpload()
    {
        if(m_uploadTask != null && m_uploadTask.getStatus() != AsyncTask.Status.FINISHED)
        {
            // Cancellation is asynchronous: the task keeps working until its next isCancelled
            // check and reports USER_ABORTED itself.
            m_uploadTask.cancel(true);
            // After an abort, isUploadRunning reports false.
            m_uploadTask = null;
        }
        // Always returns 0, whether or not a task was cancelled.
        return 0;
    }

    /**
     * Test function for network status
     *
     * @param context    The application's Context
     * @retrun void
     */
    public void test_checkNetworkStatus(Context context)
    {
        // With a non-null context this method has no effect; only a null context is logged.
        if (context == null)
            VV_LOGGER.logDebug(TAG, "Cannot test network status as context is null");
    }

    /**
     * Test function for carelink upload
     *
     * @param context                The application's Context
     * @param uploadCallbackParam    Used to display the current upload status on the UI using notifications
     * @param carelinkUserName       carelink username
     * @param carelinkPassword       carelink password
     * @param carelinkCertificate    Certificate of carelink server
     * @param pddBuffer              PDD data to upload
     */
    public void test_checkCarelinkUpload(Context context, NWProxyUploadCB uploadCallbackParam, byte[] carelinkUserName,
                                         byte[] carelinkPassword, String carelinkCertificate, byte[] pddBuffer)
    {
        // Unlike NWM_uploadPKGAsync, this path skips the length check and the memory-file read and
        // passes the caller's arrays straight on. The task's final wipe therefore overwrites the
        // caller's own username and password arrays with random bytes.
        if((context != null) && (uploadCallbackParam!= null) && (carelinkUserName != null) && (carelinkPassword != null)
                && (carelinkCertificate != null) && (pddBuffer != null ))
        {
            m_networkUploadCallback = uploadCallbackParam;
            uploadFileAsync(context, pddBuffer, carelinkUserName, carelinkPassword, carelinkCertificate);
        }
        else
        {
            VV_LOGGER.logDebug(TAG, "Cannot Test Upload as one of the parameter is null");
        }
    }

    /**
     * Set the variable m_isCanceled to inform the upload thread if a new manual upload is requested
     *
     * @param canceledParam
     * @return void
     */
    public void setCanceled(boolean canceledParam)
    {
        // Cancels any unfinished task whatever canceledParam is. setCanceled(false) therefore also
        // stops a running upload while it clears a pending suppression.
        if(m_uploadTask != null && m_uploadTask.getStatus() != AsyncTask.Status.FINISHED)
        {
            m_uploadTask.cancel(true);
        }
        this.m_isCanceled = canceledParam;
    }

    /**
     * Flag to check if the uplaod is in progress
     *
     * @return bool: Returns true if upload is already running, false otherwise
     */
    public boolean isUploadRunning()
    {
        // A task that finished, or that a pending cancel flag left unexecuted, is not running.
        return m_uploadTask != null && m_uploadTask.getStatus() == AsyncTask.Status.RUNNING;
    }

    /**
     * Extracts the carelink username from the carelinkUserNamePWD
     *
     * @param carelinkUserNamePWD
     * @return byte[]: carelink username in a byte array
     */
    private byte[] getCarelinkUsername(byte[] carelinkUserNamePWD)
    {
        // For a 64-byte combined array this copies bytes 0 to 31. Integer division drops the last
        // byte of an odd length, and a null input returns null.
        byte[] carelinkUserName = null;
        if (carelinkUserNamePWD != null)
        {
            carelinkUserName = new byte[carelinkUserNamePWD.length / 2];
            System.arraycopy(carelinkUserNamePWD, 0, carelinkUserName, 0, carelinkUserNamePWD.length / 2);
        }
        return carelinkUserName;
    }

    /**
     * Extracts the carelink password from the carelinkUserNamePWD
     *
     * @param carelinkUserNamePWD
     * @return byte[]: carelink password in a byte array
     */
    private byte[] getCarelinkPassword(byte[] carelinkUserNamePWD) {
        byte[] carelinkPassword = null;
        if (carelinkUserNamePWD != null) {
            carelinkPassword = new byte[carelinkUserNamePWD.length / 2];
            // Copies length / 2 bytes starting at PASSWORD_START. System.arraycopy throws
            // IndexOutOfBoundsException if PASSWORD_START plus that length is larger than the
            // array, so the caller's length check has to match this offset.
            System.arraycopy(carelinkUserNamePWD, NWConstants.PASSWORD_START, carelinkPassword, 0, carelinkUserNamePWD.length / 2);
        }
        return carelinkPassword;
    }
    /**
     * Fetch maximum timeout value from config file after which it will give up upload
     *
     * @param context    The application's Context
     * @return int:  maximum timeout value
     */
    private int getUploadRetryTimeoutValue(Context context)
    {
        VV_LOGGER.logDebug(TAG, "getUploadRetryTimeoutValue invoked");
        int uploadRetryTimeOut = 0;
        try {
            String uploadRetryTimeOutValue = NWUtility.getValueFromConfigXML(context, "UploadRetry", "timeout");
            // The value is read as milliseconds, because progressUpdate compares it with elapsed
            // nanoTime divided by 1,000,000. Integer.parseInt throws NumberFormatException for
            // null as well as for non-numeric text, so a missing entry also falls back to
            // NETWORK_UPLOAD_RETRY_TIMEOUT.
            uploadRetryTimeOut = Integer.parseInt(uploadRetryTimeOutValue);
        }
        catch(NumberFormatException e)
        {
            uploadRetryTimeOut = NWConstants.NETWORK_UPLOAD_RETRY_TIMEOUT;
            VV_LOGGER.logWarn(TAG,"Failed due to NumberFormatException","2337");
        }
        return uploadRetryTimeOut;
    }

    /**
     * Fetch timeout value for connecting with the cellular/wifi network from the config file
     *
     * @param context    The application's Context
     * @return int:  timeout value for network
     */
    private int getTimeoutValue(Context context)
    {
        VV_LOGGER.logDebug(TAG, "getTimeoutValue invoked");
        int transmissionTimeOut = 0;

        try
        {
            // The result is used only as the pause in milliseconds before each retry in
            // encryptAndUploadPkg; socket timeouts come from NWConstants instead. Null or
            // non-numeric text falls back to DEFAULT_TIMEOUT_VALUE.
            String timeOutValue = NWUtility.getValueFromConfigXML(context, "ConnectionTimeout", "timeout");
            transmissionTimeOut = Integer.parseInt(timeOutValue);
        }
        catch(NumberFormatException e)
        {
            transmissionTimeOut = NWConstants.DEFAULT_TIMEOUT_VALUE;
            VV_LOGGER.logWarn(TAG,"Failed due to NumberFormatException","2337");
        }
        return transmissionTimeOut;
    }

    /**
     * Fetch compression flag value from config file to determine if the pdd has to be zipped or not
     *
     * @param context    The application's Context
     * @return int:  compression flag value
     */
    private int getCompressionFlagValue(Context context)
    {
        VV_LOGGER.logDebug(TAG, "getCompressionFlagValue invoked");
        // Defaults to 1, so an unreadable entry means compression. Any number other than 0 or 1 is
        // accepted here but makes createPackageBlob return null.
        int compressionValue = 1; // 1=zip .... 0=No Zip

        try
        {
            String compressionFlag = NWUtility.getValueFromConfigXML(context, "Compression", "enabled");
            compressionValue = Integer.parseInt(compressionFlag);
        }
        catch(NumberFormatException e)
        {
            VV_LOGGER.logWarn(TAG,"Failed due to NumberFormatException","2337");
        }
        return compressionValue;
    }

    /**
     * Fetch carelink url Value from config xml file based on inputs
     *
     * @param context    The application's Context
     * @param tag        The element details which needs to be fetched
     * @param attribute  The attribute details which needs to be fetched
     * @return url String
     */
    private String getCarelinkURL(Context context, String tag, String attribute)
    {
        String carelinkURL = NWUtility.getValueFromConfigXML(context,tag,attribute);
        VV_LOGGER.logDebug(TAG, "Received data for url from config file" + carelinkURL );
        // Only the two known tags have a built-in fallback. A null result for any other tag is
        // returned as null, and new URL(null) in the caller then throws MalformedURLException.
        if (carelinkURL == null)
        {
            if (tag.equals("CarelinkLogonURL"))
                carelinkURL = "https://upload-gateway.example/DGW.LegacyDataTransferService/LegacyDataTransfer.svc/Logon"; //Hardcoded fallback logon URL
            else if (tag.equals("CarelinkAcceptPackageURL"))
                carelinkURL = "https://upload-gateway.example/DGW.LegacyDataTransferService/LegacyDataTransfer.svc/AcceptPackage"; //Hardcoded fallback accept package URL
        }
        return carelinkURL;
    }

    /**
     * Fetch carelink logon url Value from config xml file based on inputs
     *
     * @param context    The application's Context
     * @return String:   carelink logon url value
     */
    private String getCarelinkLogonURL(Context context)
    {
        return getCarelinkURL(context, "CarelinkLogonURL", "url");
    }

    /**
     * Fetch carelink accept package url value from config xml file based on inputs
     *
     * @param context    The application's Context
     * @return String:   carelink accept package url value
     */
    private String getCarelinkAcceptPackageURL(Context context)
    {
        return getCarelinkURL(context,"CarelinkAcceptPackageURL", "url");
    }

    /**
     * Fetch MDT Application Model Number from config xml file based on inputs
     *
     * @param context    The application's Context
     * @return MDT Application Model Number String
     */
    private String getMDTAppModelnumber(Context context)
    {
        VV_LOGGER.logDebug(TAG, "getMDTAppModelnumber invoked");
        String appModelnumberValue = null;
        try
        {
            // May return null, which string concatenation in setExtraHttpHeader turns into the
            // text null inside ProductVer.
            appModelnumberValue = NWUtility.getValueFromConfigXML(context, "MDTAndroidAppModel", "number");
        }
        catch(NumberFormatException e)
        {
            VV_LOGGER.logWarn(TAG,"Failed due to NumberFormatException","2337");
        }
        return appModelnumberValue;
    }

    /**
     * Sets or add the additional http header values to HttpsURLConnection
     * @param context - Application's context
     * @param network_status - telemetry network availability mode
     */
    private void setExtraHttpHeader(HttpsURLConnection connection, Context context, int network_status) {

        // All headers must be set before connect(), since HttpURLConnection rejects request
        // properties on a connected instance; both callers call this method just before
        // connecting.
        String monitorSN = m_RFHeadSerialNo;
        PackageInfo pInfo = null;
        if (monitorSN == null)
            VV_LOGGER.logWarn(TAG,"MDT Monitor Serial Number is null.");

        connection.setRequestProperty("MonitorSN", monitorSN);

        String androidVersion = Build.VERSION.RELEASE;
        if (androidVersion == null)
            VV_LOGGER.logWarn(TAG,"Android Version is null.");
        // For example, a release value of 13 gives the header value Android 13.
        String mobileOsNameVer = "Android" + " " + androidVersion;

        connection.setRequestProperty("MobileOSNameVer", mobileOsNameVer);

        String mobilePlatformID = Build.MODEL;
        if (mobilePlatformID == null)
            VV_LOGGER.logWarn(TAG,"deviceModel is null.");

        connection.setRequestProperty("MobilePlatformID", mobilePlatformID);

        String appModelNum = getMDTAppModelnumber(context);
        if (appModelNum == null)
            VV_LOGGER.logWarn(TAG,"MDTAppModel is null.");

        try
        {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),0);
        }
        catch(PackageManager.NameNotFoundException e)
        {
            VV_LOGGER.logWarn(TAG, "Error : " + e.getMessage(), "2316");
        }
        String appVersion = pInfo.versionName;

        if (appVersion == null)
            VV_LOGGER.logWarn(TAG,"appVersion is null.");
        // Joins the model number and versionName with a comma and a space; model X and version 2.1
        // give X, 2.1.
        String productVer = appModelNum + ", " + appVersion;

        connection.setRequestProperty("ProductVer", productVer);

        // ConnectionType is set only for a Wi-Fi or cellular status; any other status leaves the
        // header out.
        if (network_status == NWConstants.WIFI_SERVICE_AVAILABLE)
        {
            connection.setRequestProperty("ConnectionType", "Wi-Fi");
        }
        else if (network_status == NWConstants.CELLULAR_SERVICE_AVAILABLE )
        {
            connection.setRequestProperty("ConnectionType", "Cellular");
        }
    }

    /**
     * Runs one upload request as a single background job. onPreExecute starts listening for
     * cellular signal strength, doInBackground repeats encryptAndUploadPkg until progressUpdate
     * declares a final outcome, and onPostExecute or onCancelled stop the listener. An AsyncTask
     * can be executed only once, so NWProxy builds a new instance for every start.
     */
    private class NWM_uploadPKGAsyncTask extends AsyncTask<byte[], Void, Void>
    {
        /**
         * Loop condition for doInBackground, set from each attempt's return value. True means the
         * outcome is final, not that it succeeded.
         */
        private boolean m_isUploadComplete = false;
        /**
         * progressUpdate sets this on a retryable failure, and any other report clears it. While
         * it is set, the next attempt first sleeps m_transmissionTimeOut milliseconds.
         */
        private boolean m_isRetrying = false;
        /**
         * The PhoneStateListener callback writes the signal fields and the background thread reads
         * them, hence volatile. Until the first callback arrives they stay 0 and false, so the
         * non-GSM branch of the signal check is used.
         */
        private volatile boolean b_isGSM = false;
        /**
         * Counts the attempts made since the last final outcome. It is incremented at the start of
         * each attempt, reported to native code, and reset to 0 after success or a final error.
         */
        protected short m_transmissionCount = 0;
        /**
         * Reset to 0 for each attempt and raised by PROGRESS_INCREMENT as the upload proceeds.
         */
        private int m_progressValue = 0;
        private int m_transmissionTimeOut = 0;
        private int m_networkUploadRetryTimeOut = 0;
        private volatile int m_cellularSignalStrength = 0;
        private volatile int m_cellularEVDOSignalStrength = 0;
        /**
         * Captured once in onPreExecute, so the signal checks do not see a change of network type
         * during the task.
         */
        private int m_networkType = 0;
        /**
         * Holds nanoTime from the start of doInBackground. progressUpdate measures the retry
         * window from here, across all attempts and their sleeps.
         */
        private long m_uploadRetryTimer = 0;
        private byte[] m_carelinkUserName = null;
        private byte[] m_carelinkPassword = null;
        private String m_carelinkCertificate = null;
        private String m_basicAuth = null;
        /**
         * Each attempt builds this anew from the certificate string, and uploadToCarelink reuses
         * it for the POST in the same attempt.
         */
        private SSLContext m_sslContext = null;
        private Context m_context = null;
        private ConnectivityManager m_connManager = null;
        private TelephonyManager m_telephonyManager = null;
        private PhoneStateListener m_phoneStateListener = null;
        /**
         * Goes between the username and the password in the Basic credential; String.getBytes()
         * uses the platform default charset.
         */
        private final byte[] SEPARATOR = ":".getBytes();

        /**
         * Stores the array references as given, without copying, so resetCredentialsAndCertificate
         * overwrites the very arrays passed in.
         */
        public NWM_uploadPKGAsyncTask(Context context, byte[] carelinkUserName, byte[] carelinkPassword,
                                      String carelinkCertificate)
        {
            m_context = context;
            m_carelinkUserName = carelinkUserName;
            m_carelinkPassword = carelinkPassword;
            m_carelinkCertificate = carelinkCertificate;
        }

        /**
         * Runs on the thread that called execute, before doInBackground. The listener is
         * registered here so that signal callbacks arrive while the background loop runs, and the
         * network type is read once at the same time.
         */
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            m_phoneStateListener = new PhoneStateListener()
            {
                @Override
                public void onSignalStrengthsChanged(SignalStrength signalStrength)
                {
                    // getGsmSignalStrength reports an ASU value, which matches the
                    // GSM_LOW_SIGNAL_ASU comparison, while getCdmaDbm and getEvdoDbm report dBm.
                    // The CDMA reading shares m_cellularSignalStrength with the GSM one.
                    if (signalStrength.isGsm())
                    {
                        VV_LOGGER.logDebug(TAG, "Cellular GSM signal strength is " + signalStrength.getGsmSignalStrength() + " dBm" );
                        m_cellularSignalStrength = signalStrength.getGsmSignalStrength();
                        b_isGSM = true;
                    }
                    else
                    {
                        VV_LOGGER.logDebug(TAG, "Cellular CDMA signal strength is " + signalStrength.getCdmaDbm() + " dBm" );
                        m_cellularSignalStrength = signalStrength.getCdmaDbm();
                        VV_LOGGER.logDebug(TAG, "Cellular EVDO signal strength is " + signalStrength.getEvdoDbm() + " dBm" );
                        m_cellularEVDOSignalStrength = signalStrength.getEvdoDbm();
                        b_isGSM = false;
                    }
                }
            };
            // If the telephony service is unavailable, no listener is registered and the signal
            // fields keep their defaults.
            m_telephonyManager = (TelephonyManager)m_context.getSystemService(Context.TELEPHONY_SERVICE);
            if (m_phoneStateListener != null && m_telephonyManager != null)
            {
                m_telephonyManager.listen(m_phoneStateListener,PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
                m_networkType = m_telephonyManager.getNetworkType();
            }
        }

        /**
         * Runs on a background thread. It checks its inputs, builds the Authorization value once,
         * then loops over attempts until one returns true. It always returns null; results reach
         * the caller only through the callback and the native status.
         */
        @Override
        protected Void doInBackground(byte[]... params) {

            // This path and the missing-credential path below report straight to the callback,
            // with no native status and no retry.
            if (m_context == null)
            {
                VV_LOGGER.logError(TAG, "Context is null abort upload", "2316");
                synchronized (m_networkUploadCallback)
                {
                    m_networkUploadCallback.progressUploadCb("uploadError", NWConstants.CATASTROPHIC_APPLICATION_ERROR);
                }
            }
            else if ((m_carelinkUserName != null) && (m_carelinkPassword != null) && (m_carelinkCertificate != null))
            {
                // Config values and the retry start time are fixed once per task, so every attempt
                // shares the same window and delay.
                m_networkUploadRetryTimeOut = getUploadRetryTimeoutValue(m_context);
                m_transmissionTimeOut = getTimeoutValue(m_context);
                m_uploadRetryTimer = System.nanoTime();
                // Builds username, colon and password as raw bytes. For example, username bytes ab
                // and password bytes cd become ab:cd, which encodes to Basic YWI6Y2Q=. NO_WRAP
                // keeps the Base64 on one line, as an HTTP header value needs.
                byte[] userNamePasswordByte = new byte[m_carelinkUserName.length + m_carelinkPassword.length + SEPARATOR.length];
                System.arraycopy(m_carelinkUserName, 0, userNamePasswordByte, 0, m_carelinkUserName.length);
                System.arraycopy(SEPARATOR, 0, userNamePasswordByte, m_carelinkUserName.length, SEPARATOR.length);
                System.arraycopy(m_carelinkPassword, 0, userNamePasswordByte, m_carelinkUserName.length + SEPARATOR.length,
                        m_carelinkPassword.length);
                m_basicAuth = "Basic " + new String(Base64.encode(userNamePasswordByte, Base64.NO_WRAP));
                // A cancel that arrives before the first attempt is reported as USER_ABORTED, and
                // no request is made.
                if (isCancelled())
                {
                    VV_LOGGER.logWarn(TAG, "Upload Cancelled", "1003");
                    progressUpdate("uploadError", NWConstants.USER_ABORTED);
                }
                else
                {
                    m_connManager = (ConnectivityManager) m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    VV_LOGGER.logDebug(TAG, "Uploading to carelink dev server");
                    // Every attempt reuses the same buffer. The loop ends on success, on cancel,
                    // on an error that is never retried, or when the retry window has run out.
                    while (!m_isUploadComplete)
                    {
                        m_isUploadComplete = encryptAndUploadPkg(params[0]);
                    }
                }
            }
            else
            {
                VV_LOGGER.logError(TAG, "carelink credential is nil", "2316");
                synchronized (m_networkUploadCallback)
                {
                    m_networkUploadCallback.progressUploadCb("uploadError", NWConstants.CATASTROPHIC_APPLICATION_ERROR);
                }
            }
            return null;
        }

        /**
         * Runs on the UI thread after the attempt loop ends and stops the signal-strength listener
         * registered in onPreExecute.
         */
        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            if (m_phoneStateListener != null && m_telephonyManager != null)
            {
                // A cancelled task gets onCancelled instead, which unregisters the listener too.
                m_telephonyManager.listen(m_phoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
            if (isCancelled())
            {
                if (!m_isUploadComplete)
                {
                    VV_LOGGER.logWarn(TAG, "Upload Cancelled", "1003");
                    progressUpdate("uploadError", NWConstants.USER_ABORTED);
                }
                else
                {
                    VV_LOGGER.logDebug(TAG, "Upload can not be cancelled");
                    progressUpdate("uploadError", NWConstants.UPLOAD_CANNOT_CANCEL);
                }
            }
        }

        /**
         * Runs on the UI thread in place of onPostExecute for a cancelled task. Any abort report
         * comes from the loop's own isCancelled checks, so only the listener is stopped here.
         */
        @Override
        protected void onCancelled()
        {
            if (m_phoneStateListener != null && m_telephonyManager != null)
            {
                m_telephonyManager.listen(m_phoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
        }

        /**
         * Runs one attempt: it checks for cancel, waits if retrying, checks the network and
         * cellular signal, logs on, reads the server certificate and hands over to
         * uploadToCarelink. Every exit goes through progressUpdate, and its result becomes the
         * return value, where true means stop the loop. Paths that close the stream or connection
         * early set the locals to null, so the finally block does not close them twice.
         */
        private boolean encryptAndUploadPkg(byte[] pddBuffer)
        {
            boolean b_uploadStatus = false;
            InputStream inputStream = null;
            HttpsURLConnection connection = null;

            if (isCancelled())
            {
                VV_LOGGER.logWarn(TAG, "Upload Cancelled", "1003");
                b_uploadStatus = progressUpdate("uploadError", NWConstants.USER_ABORTED);
                return b_uploadStatus;
            }

            // m_isRetrying is true only after a retryable failure, so the first attempt starts
            // without delay. An interrupt from cancel(true) ends the sleep early, and the attempt
            // goes on to its next cancel check.
            if (m_isRetrying)
            {
                try
                {
                    VV_LOGGER.logDebug(TAG, "Before retry Thread sleeping for ms : " + m_transmissionTimeOut );
                    Thread.sleep(m_transmissionTimeOut);
                }
                catch(InterruptedException e)
                {
                    VV_LOGGER.logWarn(TAG,"NWM_uploadPKGAsyncTask interrupted","2337");
                }
            }

            // Counts every attempt, including those that stop at the network or signal checks
            // below.
            m_transmissionCount += 1;
            VV_LOGGER.logDebug(TAG, "Upload Count : " + m_transmissionCount);
            // Each attempt restarts the callback at 0 with both uploadStarted and uploadProgress,
            // so a retry looks like a fresh start. These non-error reports also clear
            // m_isRetrying.
            m_progressValue = 0;
            progressUpdate("uploadStarted", m_progressValue);
            progressUpdate("uploadProgress", m_progressValue);
            // Any status other than Wi-Fi or cellular is itself passed on as the error code. It is
            // retried within the window unless it equals one of progressUpdate's non-retry codes.
            int NETWORK_STATUS = NWUtility.checkNetworkStatus(m_context, m_connManager);
            if (NETWORK_STATUS != NWConstants.WIFI_SERVICE_AVAILABLE && NETWORK_STATUS != NWConstants.CELLULAR_SERVICE_AVAILABLE )
            {
                VV_LOGGER.logError(TAG, "Cellular or Wifi Network unavailable", NETWORK_STATUS + "");
                b_uploadStatus = progressUpdate("uploadError", NETWORK_STATUS);
                return b_uploadStatus;
            }

            // The signal checks apply only to cellular. GSM fails at or below its threshold.
            // Otherwise plain CDMA uses the CDMA dBm reading and the three EVDO types use the EVDO
            // reading, each failing strictly below its threshold. Every other network type passes
            // without a check.
            if (NETWORK_STATUS == NWConstants.CELLULAR_SERVICE_AVAILABLE)
            {
                VV_LOGGER.logInfo(TAG,"Cellular Strength is : " + m_cellularSignalStrength + " dBm");
                if (b_isGSM)
                {
                    if (m_cellularSignalStrength  <= NWConstants.GSM_LOW_SIGNAL_ASU )
                    {
                        VV_LOGGER.logWarn(TAG, "Low GSM Cellular Signal");
                        b_uploadStatus = progressUpdate("uploadError", NWConstants.CELLULAR_SIGNAL_WEAK);
                        return b_uploadStatus;
                    }
                }
                else
                {
                    if (m_networkType == TelephonyManager.NETWORK_TYPE_CDMA)
                    {
                        if (m_cellularSignalStrength  < NWConstants.CDMA_SIGNAL_LOW )
                        {
                            VV_LOGGER.logWarn(TAG, "Low CDMA Cellular Signal");
                            b_uploadStatus = progressUpdate("uploadError", NWConstants.CELLULAR_SIGNAL_WEAK);
                            return b_uploadStatus;
                        }
                    }
                    else if (m_networkType == TelephonyManager.NETWORK_TYPE_EVDO_0
                            || m_networkType == TelephonyManager.NETWORK_TYPE_EVDO_A
                            || m_networkType == TelephonyManager.NETWORK_TYPE_EVDO_B )
                    {
                        VV_LOGGER.logInfo(TAG, "Cellular EVDO signal strength is " + m_cellularEVDOSignalStrength + "dBm" );
                        if(m_cellularEVDOSignalStrength < NWConstants.EVDO_SIGNAL_LOW )
                        {
                            VV_LOGGER.logWarn(TAG, "Low EVDO Cellular Signal");
                            b_uploadStatus = progressUpdate("uploadError", NWConstants.CELLULAR_SIGNAL_WEAK);
                            return b_uploadStatus;
                        }
                    }
                    else
                    {
                        VV_LOGGER.logInfo(TAG, "Network type for which signal strength not found : " + m_networkType );
                    }
                }
            }

            // Checked again just before any network I/O, so a cancel during the signal checks or
            // the retry sleep stops the attempt before logon.
            if (isCancelled())
            {
                VV_LOGGER.logWarn(TAG, "Upload Cancelled", "1003");
                b_uploadStatus = progressUpdate("uploadError", NWConstants.USER_ABORTED);
                return b_uploadStatus;
            }

            try
            {
                // The SSL context is built from the certificate string on every attempt; a null
                // result is reported as a general communication error.
                m_sslContext = CareLinkCertificate.getInstance(m_context).createCustomSSLContext(m_carelinkCertificate);
                if(m_sslContext != null)
                {
                    String carelinkLogonURL = getCarelinkLogonURL(m_context);
                    VV_LOGGER.logInfo(TAG,"Network authentication: start");
                    // The logon request is a GET to the configured or fallback logon URL, with
                    // Basic authentication, the custom socket factory and fixed connect and read
                    // timeouts from NWConstants.
                    URL logonURL = new URL(carelinkLogonURL);
                    NWSerialLogUtils.logSerialOutput(TAG + ":CareLink Logon URL = " + carelinkLogonURL + "\n");
                    connection = (HttpsURLConnection) logonURL.openConnection();
                    if (connection != null)
                    {
                        connection.setRequestProperty("Authorization", m_basicAuth);
                        connection.setSSLSocketFactory(m_sslContext.getSocketFactory());
                        connection.setRequestMethod("GET");
                        connection.setAllowUserInteraction(true);
                        connection.setRequestProperty("Accept", "*/*");
                        connection.setRequestProperty("Connection", "Keep-Alive");
                        connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=*****");
                        connection.setConnectTimeout(NWConstants.CONNECT_TIMEOUT);
                        connection.setReadTimeout(NWConstants.CARELINK_READ_TIMEOUT);
                        VV_LOGGER.logDebug(TAG,"setExtraHttpHeader:encryptAndUploadPkg"+ NETWORK_STATUS);
                        setExtraHttpHeader(connection, m_context, NETWORK_STATUS );
                        // TLS handshake failures are IOExceptions and end up in the IOException
                        // catch below, which checks their message.
                        connection.connect();
                        // A cancel that arrives while connecting is honoured before the response
                        // is read.
                        if (isCancelled())
                        {
                            VV_LOGGER.logWarn(TAG, "Upload Cancelled", "1003");
                            VV_LOGGER.logDebug(TAG,"readResponseCode returned1003");
                            connection.disconnect();
                            connection = null;
                            b_uploadStatus = progressUpdate("uploadError", NWConstants.USER_ABORTED);
                            return b_uploadStatus;
                        }
                        // Any code other than the two accepted here goes to the else branch and is
                        // reported as the error value itself.
                        int RESPONSE_CODE = NWUtility.readResponseCode(connection);
                        if (RESPONSE_CODE == HttpURLConnection.HTTP_OK || RESPONSE_CODE == NWConstants.USER_ABORTED)
                        {
                            CertificateFactory cf = CertificateFactory.getInstance("X.509");
                            if (cf == null)
                            {
                                connection.disconnect();
                                connection = null;
                                b_uploadStatus = progressUpdate("uploadError", NWConstants.CATASTROPHIC_APPLICATION_ERROR);
                                return b_uploadStatus;
                            }
                            inputStream = connection.getInputStream();
                            if (inputStream == null)
                            {
                                connection.disconnect();
                                connection = null;
                                b_uploadStatus = progressUpdate("uploadError", NWConstants.GENERAL_COMMUNICATION_ERROR);
                                return b_uploadStatus;
                            }

                            // The logon response body is parsed as one X.509 certificate, DER or
                            // PEM encoded. A body that does not parse throws CertificateException,
                            // a server validation failure that is never retried. uploadToCarelink
                            // uses this certificate to encrypt the session key.
                            Certificate cert = cf.generateCertificate(inputStream);
                            if (cert == null)
                            {
                                inputStream.close();
                                inputStream = null;
                                connection.disconnect();
                                connection = null;
                                b_uploadStatus = progressUpdate("uploadError", NWConstants.GENERAL_COMMUNICATION_ERROR);
                                return b_uploadStatus;
                            }

                            // The upload step's result becomes this attempt's result, so its own
                            // retry or stop decision drives the loop.
                            b_uploadStatus = uploadToCarelink(pddBuffer, cert);
                            return b_uploadStatus;
                        }
                        else
                        {
                            // A code equal to CARELINK_UNAUTHORIZED stops the upload at once in
                            // progressUpdate; other failing codes are judged against the retry
                            // window.
                            VV_LOGGER.logError(TAG, "Network Logon Error", RESPONSE_CODE + "");
                            b_uploadStatus = progressUpdate("uploadError", RESPONSE_CODE);
                            return b_uploadStatus;
                        }
                    }
                    else
                    {
                        b_uploadStatus = progressUpdate("uploadError", NWConstants.GENERAL_COMMUNICATION_ERROR);
                        return b_uploadStatus;
                    }
                }
                else
                {

                    b_uploadStatus = progressUpdate("uploadError", NWConstants.GENERAL_COMMUNICATION_ERROR);
                    return b_uploadStatus;
                }
            } catch (SecurityException e)
            {
                // This SecurityException is the imported securitysubsystem type, not
                // java.lang.SecurityException, and maps to a general communication error.
                VV_LOGGER.logError(TAG,"Failed due to SecurityException " + e.getMessage(),
                        "2108");
                b_uploadStatus = progressUpdate("uploadError", NWConstants.GENERAL_COMMUNICATION_ERROR);
                return b_uploadStatus;
            } catch (SocketTimeoutException e) {
                // SocketTimeoutException and MalformedURLException are subclasses of IOException,
                // so their catches must stay above the IOException catch; Java rejects a subclass
                // catch placed after its superclass.
                VV_LOGGER.logError(TAG, "Failed due to SocketTimeoutException " + e.getMessage(),
                        "2112");
                b_uploadStatus = progressUpdate("uploadError", NWConstants.GENERAL_COMMUNICATION_TIMEOUT);
                return b_uploadStatus;
            } catch (IllegalArgumentException e) {
                VV_LOGGER.logError(TAG,"Failed due to IllegalArgumentException " + e.getMessage(), "2316");
                b_uploadStatus = progressUpdate("uploadError", NWConstants.CATASTROPHIC_APPLICATION_ERROR);
                return b_uploadStatus;
            } catch (MalformedURLException e) {
                VV_LOGGER.logError(TAG, "Failed due to MalformedURLException " + e.getMessage(), "2108");
                b_uploadStatus  = progressUpdate("uploadError", NWConstants.GENERAL_COMMUNICATION_ERROR);
                return b_uploadStatus;
            } catch (IOException e)
            {
                // Certificate path failures map to 7027, which stops the upload; every other IO
                // failure, also one without a message, maps to 9001, which is retried.
                String message = String.valueOf(e.getMessage());
                if (message.contains("CertPathValidatorException") || message.contains("CertificateException")) {
                    VV_LOGGER.logError(TAG, "Server Validation error", "7027");
                    b_uploadStatus = progressUpdate("uploadError", NWConstants.CARELINK_SERVER_VALIDATION_FAILED);
                }
                else {
                    VV_LOGGER.logError(TAG, "No Care link available Error ", "9001");
                    b_uploadStatus = progressUpdate("uploadError", NWConstants.NO_CARELINK_AVAILABLE);
                }
                return b_uploadStatus;
            } catch (CertificateException e) {
                // Thrown by CertificateFactory.getInstance or generateCertificate. Like a
                // certificate-path IOException, it maps to CARELINK_SERVER_VALIDATION_FAILED,
                // which progressUpdate never retries.
                VV_LOGGER.logError(TAG,"Failed due to CertificateException " + e.getMessage(), "7027");
                b_uploadStatus = progressUpdate("uploadError", NWConstants.CARELINK_SERVER_VALIDATION_FAILED);
                return b_uploadStatus;
            }
            finally
            {
                // Close failures are only logged, so they cannot replace the attempt's result.
                if (inputStream != null)
                {
                    try
                    {
                        inputStream.close();
                    }
                    catch (IOException e)
                    {
                        VV_LOGGER.logWarn(TAG, "Failed due to IOException " + e.getMessage(), "2337");
                    }
                }
                if (connection != null)
                {
                    connection.disconnect();
                }
            }
        }

        /**
         * Builds the encrypted package for one attempt. A new session key and nonce are created on
         * the CareLinkEncryption instance from getInstance. The buffer is compressed by
         * CompressUtility or left raw, as the config flag says, then encrypted with that key and
         * nonce, and the session key is encrypted with the server certificate. PackageBlob.create
         * then joins the data, version byte, encrypted key and nonce. A failing step returns null;
         * SecurityException is logged and rethrown.
         */
        private byte[] createPackageBlob(byte[] pddBuffer, Certificate cert) throws SecurityException {
            VV_LOGGER.logDebug(TAG,"Creating package blob");
            byte[] blobpackageBlob = null;

            try {
                CareLinkEncryption m_carelinkEncryption = CareLinkEncryption.getInstance(m_context);
                m_carelinkEncryption.createSessionKey();
                byte[] sessionNonce = m_carelinkEncryption.createSessionNonce();
                if (sessionNonce == null)
                {
                    VV_LOGGER.logError(TAG, "Error creating nonce", "2316");
                    return blobpackageBlob;
                }

                NWSerialLogUtils.logSerialOutput(TAG + ":encryption started\n");
                // Serial log output includes the nonce in hex here and the encrypted session key
                // further down.
                NWSerialLogUtils.logSerialOutput(TAG + ":session nonce=" + NWUtility.bytesToHex(sessionNonce) + "\n");

                NWSerialLogUtils.logSerialOutput(TAG + ":compressing data: started. (gzip method)\n");

                byte[] encryptedPdd = null;
                byte packageVersion = 0;
                int COMPRESSION_FLAG = getCompressionFlagValue(m_context);

                // The package version records the choice: 1 for compressed data, 0 for raw data.
                if (COMPRESSION_FLAG == 1)
                {
                    VV_LOGGER.logDebug(TAG, "Compression enabled");
                    packageVersion = 1;
                    CompressUtility compressed = new CompressUtility();
                    byte[] zipBuffer = compressed.compress(pddBuffer);
                    // An empty compression result counts as a failure, the same as null.
                    if (zipBuffer == null || zipBuffer.length == 0)
                    {
                        VV_LOGGER.logError(TAG, "Compression failed", "2316");
                        return blobpackageBlob;
                    }

                    NWSerialLogUtils.logSerialOutput(TAG + ":compressing data: complted\n");

                    encryptedPdd = m_carelinkEncryption.encrypt(zipBuffer, sessionNonce);
                }
                else if (COMPRESSION_FLAG == 0)
                {
                    VV_LOGGER.logDebug(TAG, "Compression disabled");
                    packageVersion = 0;
                    encryptedPdd = m_carelinkEncryption.encrypt(pddBuffer, sessionNonce);
                }
                else
                {
                    VV_LOGGER.logError(TAG, "Invalid option for package compression", "2316");
                    return blobpackageBlob;
                }

                if (encryptedPdd == null)
                {
                    VV_LOGGER.logError(TAG, "Error creating encrypted pdd", "2316");
                    return blobpackageBlob;
                }

                NWSerialLogUtils.logSerialOutput(TAG + ":encryption completed\n");

                // The session key is encrypted with the certificate read from the logon response,
                // not with the certificate string used for TLS.
                byte[] encryptedSymmetricKey = m_carelinkEncryption.getEncryptedSessionKey(cert);
                if (encryptedSymmetricKey == null)
                {
                    VV_LOGGER.logError(TAG, "Unable to encrypt session key", "2316");
                    return blobpackageBlob;
                }

                NWSerialLogUtils.logSerialOutput(TAG + ":creating package blob started\n");
                NWSerialLogUtils.logSerialOutput(TAG + ":encryptedSessionKey = " + NWUtility.bytesToHex(encryptedSymmetricKey) + "\n");

                NWSerialLogUtils.logSerialOutput(TAG + ":session nonce = " + NWUtility.bytesToHex(sessionNonce) + "\n");
                blobpackageBlob = PackageBlob.create(encryptedPdd, packageVersion, encryptedSymmetricKey, sessionNonce);

                if (blobpackageBlob == null)
                {
                    VV_LOGGER.logError(TAG, "Unable to create package blob", "2316");
                }
                else
                {
                    NWSerialLogUtils.logSerialOutput(TAG + ":creating package blob completed\n");
                }
            }
            catch (SecurityException e)
            {
                VV_LOGGER.logError(TAG, "Failed due to SecurityException " + e.getMessage(), "2316");
                // Rethrown so that uploadToCarelink's SecurityException catch reports it as a
                // general communication error.
                throw e;
            }
            return blobpackageBlob;
        }

        /**
         * Second half of an attempt: POSTs the package blob to the accept-package URL with the SSL
         * context and Authorization value from the logon step. Success needs HTTP 200 and a
         * response body containing Successful. Only then is the native status set to true, the
         * credentials wiped and the attempt count reset. Every other outcome goes through
         * progressUpdate as an error, and its result is returned.
         */
        private boolean uploadToCarelink(byte[] pddBuffer, Certificate cert)
        {
            boolean b_uploadStatus = false;
            DataOutputStream outputStream = null;
            InputStream inputStream = null;
            HttpsURLConnection connection = null;

            String responseString = "";

            String applicationPath = m_context.getFilesDir().getPath();

            if (isCancelled())
            {
                VV_LOGGER.logWarn(TAG, "Upload Cancelled", "1003");
                b_uploadStatus = progressUpdate("uploadError", NWConstants.USER_ABORTED);
                return b_uploadStatus;
            }

            if (pddBuffer == null)
            {
                VV_LOGGER.logError(TAG, "PDD is null", "2316");
                b_uploadStatus = progressUpdate("uploadError", NWConstants.CATASTROPHIC_APPLICATION_ERROR);
                return b_uploadStatus;
            }

            try
            {
                String carelinkAcceptPackageURL = getCarelinkAcceptPackageURL(m_context);
                URL acceptPackageURL = new URL(carelinkAcceptPackageURL);
                NWSerialLogUtils.logSerialOutput(TAG + ":URL = " + carelinkAcceptPackageURL + "\n");
                NWSerialLogUtils.logSerialOutput(TAG + ":creating package blob started\n");

                // The POST connection is opened before the blob is built, so encryption runs while
                // the connection is up. If the blob cannot be built, the finally block disconnects
                // it.
                connection = (HttpsURLConnection) acceptPackageURL.openConnection();
                if (connection == null)
                {
                    b_uploadStatus = progressUpdate("uploadError", NWConstants.GENERAL_COMMUNICATION_ERROR);
                    return b_uploadStatus;
                }

                connection.setRequestProperty("Authorization", m_basicAuth);
                connection.setSSLSocketFactory(m_sslContext.getSocketFactory());
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setConnectTimeout(NWConstants.CONNECT_TIMEOUT);
                connection.setReadTimeout(NWConstants.CARELINK_READ_TIMEOUT);
                // The network status is read again here, so the ConnectionType header shows the
                // state at upload time rather than at logon.
                int NETWORK_STATUS = NWUtility.checkNetworkStatus(m_context, m_connManager);
                VV_LOGGER.logDebug(TAG,"setExtraHttpHeader:uploadToCarelink"+ NETWORK_STATUS);
                setExtraHttpHeader(connection, m_context, NETWORK_STATUS);
                // getRequestProperty throws IllegalStateException once the connection is open, so
                // these reads must stay before connect().
                VV_LOGGER.logInfo(TAG,"MDT Monitor Serial Number of the Telemetry Head:" + connection.getRequestProperty("MonitorSN"));
                VV_LOGGER.logInfo(TAG,"Mobile OS Name and version:" + connection.getRequestProperty("MobileOSNameVer"));
                VV_LOGGER.logInfo(TAG,"Mobile Hardware Identifier:" + connection.getRequestProperty("MobilePlatformID"));
                VV_LOGGER.logInfo(TAG,"MDT App Model, App Version:" + connection.getRequestProperty("ProductVer"));
                connection.connect();
                VV_LOGGER.logInfo(TAG,"Network authentication: end");


                // A SecurityException from building the blob propagates to the SecurityException
                // catch below; a null blob is reported as a catastrophic error.
                byte[] packageBlob = createPackageBlob(pddBuffer, cert);
                if (packageBlob == null)
                {
                    VV_LOGGER.logError(TAG, "Error creating package blob", "2316");
                    b_uploadStatus = progressUpdate("uploadError", NWConstants.CATASTROPHIC_APPLICATION_ERROR);
                    return b_uploadStatus;
                }
                NWSerialLogUtils.logSerialOutput(TAG + ":package blob length is " + pddBuffer.length + "\n");
                VV_LOGGER.logDebug(TAG,"PDD Size length is:"+ pddBuffer.length);

                if (isCancelled())
                {
                    VV_LOGGER.logWarn(TAG, "Upload Cancelled", "1003");
                    connection.disconnect();
                    b_uploadStatus = progressUpdate("uploadError", NWConstants.USER_ABORTED);
                    return b_uploadStatus;
                }

                VV_LOGGER.logInfo(TAG,"Network transmission: start");
                if (NETWORK_STATUS == NWConstants.WIFI_SERVICE_AVAILABLE)
                {
                    VV_LOGGER.logInfo(TAG,"Network available is: "+ "WiFi");
                }
                if (NETWORK_STATUS == NWConstants.CELLULAR_SERVICE_AVAILABLE)
                {
                    VV_LOGGER.logInfo(TAG,"Network available is: "+ "Cellular");
                }
                // One increment is reported after the output stream is opened and before any blob
                // bytes are written.
                outputStream = new DataOutputStream(connection.getOutputStream());
                m_progressValue += NWConstants.PROGRESS_INCREMENT;
                progressUpdate("uploadProgress", m_progressValue);
                // The blob is written in chunks so that progress can be reported in steps
                int bytesAvailable = packageBlob.length;
                final int delimiter = NWConstants.UPLOAD_WRITE_PERCENTAGE_WEIGHT;
                // Chunk size is 5/85 of the blob, so about 17 full chunks are written and each adds
                // 5 to the progress value. For example, a 170000-byte blob gives 10000-byte chunks.
                // If the blob is smaller than 17 bytes this is 0, and the branch at 1021 then
                // writes the whole remainder in one pass.
                final int BUFFER_SIZE = (int) ((long) bytesAvailable * NWConstants.PROGRESS_INCREMENT / delimiter);
                // BUFFER_SIZE is computed in long, so length times increment cannot overflow int
                // for a large blob before the division.
                int bytesWritten = 0;

                NWSerialLogUtils.logSerialOutput(TAG + ":Data being sent to the network\n");
                // Each pass adds PROGRESS_INCREMENT before writing but reports only after a full
                // chunk. When fewer than BUFFER_SIZE bytes remain, the rest is written in one call
                // without a report, and the report after the loop covers it. A cancel between
                // chunks closes the stream, disconnects and reports USER_ABORTED.
                while(bytesWritten < bytesAvailable)
                {
                    if (isCancelled())
                    {
                        VV_LOGGER.logWarn(TAG, "Upload Cancelled", "1003");
                        outputStream.close();
                        connection.disconnect();
                        b_uploadStatus = progressUpdate("uploadError", NWConstants.USER_ABORTED);
                        return b_uploadStatus;
                    }
                    m_progressValue += NWConstants.PROGRESS_INCREMENT;
                    if((bytesAvailable - bytesWritten) < BUFFER_SIZE)
                    {
                        outputStream.write(packageBlob, bytesWritten,(bytesAvailable - bytesWritten));
                        bytesWritten +=(bytesAvailable - bytesWritten);
                    }
                    else
                    {
                        outputStream.write(packageBlob, bytesWritten, BUFFER_SIZE);
                        bytesWritten += BUFFER_SIZE;
                        progressUpdate("uploadProgress", m_progressValue);
                    }
                }

                progressUpdate("uploadProgress", m_progressValue);
                outputStream.flush();

                // size() returns the number of bytes written through this DataOutputStream, so
                // after a full loop the log shows the blob length.
                VV_LOGGER.logInfo(TAG,"Data written to server : " + outputStream.size()+" bytes");
                VV_LOGGER.logInfo(TAG,"Network transmission: end");
                outputStream.close();
                outputStream = null;

                // For HTTP error statuses, getInputStream throws IOException, and that case is
                // handled by the IOException catch rather than by the response-code branch below.
                inputStream = connection.getInputStream();
                if (inputStream == null)
                {
                    connection.disconnect();
                    connection = null;
                    b_uploadStatus = progressUpdate("uploadError", NWConstants.GENERAL_COMMUNICATION_ERROR);
                    return b_uploadStatus;
                }

                responseString = NWUtility.convertStreamToString(inputStream);
                VV_LOGGER.logInfo(TAG, "Response from server : " + responseString);
                NWSerialLogUtils.logSerialOutput(TAG + ":Response from server : " + responseString + "\n");
                if (responseString == null)
                {
                    inputStream.close();
                    inputStream = null;
                    connection.disconnect();
                    connection = null;
                    b_uploadStatus = progressUpdate("uploadError", NWConstants.GENERAL_COMMUNICATION_ERROR);
                    return b_uploadStatus;
                }

                int RESPONSE_CODE = NWUtility.readResponseCode(connection);
                if (RESPONSE_CODE == HttpURLConnection.HTTP_OK)
                {
                    // A 200 response without Successful in its body is reported as
                    // GENERAL_CARELINK_ERROR and judged against the retry window.
                    if (responseString.contains("Successful"))
                    {
                        m_progressValue = m_progressValue + NWConstants.PROGRESS_INCREMENT;      // to give 100% progress
                        progressUpdate("uploadProgress", m_progressValue);

                        VV_LOGGER.logDebug(TAG, "Carelink Server Upload Count : " + m_transmissionCount);
                        // The final status goes to native code before the callback sees
                        // uploadComplete, and the wipe follows both reports.
                        updateUploadStatus(true, m_transmissionCount, applicationPath );
                        b_uploadStatus = progressUpdate("uploadComplete", 0);
                        resetCredentialsAndCertificate();
                        m_transmissionCount = 0;
                    }
                    else
                    {
                        VV_LOGGER.logError(TAG, "Upload failed : " + responseString, "2120");
                        b_uploadStatus = progressUpdate("uploadError", NWConstants.GENERAL_CARELINK_ERROR);
                    }
                }
                else
                {
                    inputStream.close();
                    inputStream = null;
                    connection.disconnect();
                    connection = null;
                    b_uploadStatus = progressUpdate("uploadError", RESPONSE_CODE);
                    return b_uploadStatus;
                }
            }
            catch (SecurityException e)
            {
                VV_LOGGER.logError(TAG,"Failed due to SecurityException " + e.getMessage(),
                        "2108");
                b_uploadStatus = progressUpdate("uploadError", NWConstants.GENERAL_COMMUNICATION_ERROR);
            }
            catch (SocketTimeoutException e) {
                VV_LOGGER.logError(TAG, "Failed due to SocketTimeoutException " + e.getMessage(),
                        "2112");
                b_uploadStatus = progressUpdate("uploadError", NWConstants.GENERAL_COMMUNICATION_TIMEOUT);
            }
            catch (IllegalArgumentException e) {
                VV_LOGGER.logError(TAG,"Failed due to IllegalArgumentException " + e.getMessage(), "2316");
                b_uploadStatus = progressUpdate("uploadError", NWConstants.CATASTROPHIC_APPLICATION_ERROR);
            }
            catch (MalformedURLException e)
            {
                VV_LOGGER.logError(TAG, "Failed due to MalformedURLException " + e.getMessage(), "2108");
                b_uploadStatus = progressUpdate("uploadError", NWConstants.GENERAL_COMMUNICATION_ERROR);
            }
            catch (IOException e)
            {
                // Unlike in the logon step, every IOException here, certificate-path failures
                // included, maps to GENERAL_COMMUNICATION_ERROR rather than to the server
                // validation code that is never retried.
                VV_LOGGER.logError(TAG, "Failed due to IOException " + e.getMessage(), "2108");
                b_uploadStatus = progressUpdate("uploadError", NWConstants.GENERAL_COMMUNICATION_ERROR);
            }
            finally
            {
                // Streams and the connection are closed here on every exit, and close errors are
                // ignored. Paths that closed them early set the locals to null first.
                if (outputStream != null)
                {
                    try
                    {
                        outputStream.close();
                    }
                    catch (IOException e) {}
                }

                if (inputStream != null)
                {
                    try
                    {
                        inputStream.close();
                    }
                    catch (IOException e) {}
                }

                if (connection != null)
                {
                    connection.disconnect();
                }
            }
            return b_uploadStatus;
        }

        /**
         * Overwrites the username and password arrays in place with random bytes before dropping
         * the references, so the original bytes no longer sit in those arrays. Java strings are
         * immutable, so the certificate string cannot be overwritten; only its reference is
         * replaced and then cleared. Afterwards all three fields are null.
         */
        private void resetCredentialsAndCertificate()
        {
            Random random = new Random();
            random.nextBytes(m_carelinkUserName);
            random.nextBytes(m_carelinkPassword);
            m_carelinkCertificate = String.valueOf(random.nextInt());
            m_carelinkUserName = null;
            m_carelinkPassword = null;
            m_carelinkCertificate = null;
        }

        /**
         * Reports progress and decides on retries. Non-error modes go straight to the callback and
         * return true. An error coded USER_ABORTED, UPLOAD_CANNOT_CANCEL, CARELINK_UNAUTHORIZED or
         * CARELINK_SERVER_VALIDATION_FAILED is final at once. Any other error is retried silently
         * while the elapsed time since m_uploadRetryTimer is below m_networkUploadRetryTimeOut,
         * and becomes final after that. A final error sends false to native code and the error to
         * the callback, wipes the credentials and resets the attempt count.
         */
        private boolean progressUpdate(String progressMode, int progressValue)
        {
            boolean isComplete = true;
            String applicationPath = m_context.getFilesDir().getPath();

            VV_LOGGER.logDebug(TAG, "progressUpdate invoked- status:" + progressMode + " value:" + progressValue);
            if (progressMode.equalsIgnoreCase("uploadError"))
            {
                long CURRENT_TIME = System.nanoTime();
                if (progressValue == NWConstants.USER_ABORTED || progressValue == NWConstants.UPLOAD_CANNOT_CANCEL
                        || progressValue == NWConstants.CARELINK_UNAUTHORIZED || progressValue == NWConstants.CARELINK_SERVER_VALIDATION_FAILED)
                {
                    m_isRetrying = false;
                    VV_LOGGER.logDebug(TAG, "Carelink Server Upload Count : " + m_transmissionCount);
                    updateUploadStatus(false, m_transmissionCount, applicationPath);

                    synchronized (m_networkUploadCallback)
                    {
                        m_networkUploadCallback.progressUploadCb(progressMode, progressValue);
                    }
                    resetCredentialsAndCertificate();
                    m_transmissionCount = 0;
                }
                else if(m_networkUploadRetryTimeOut > ((CURRENT_TIME - m_uploadRetryTimer)/1000000))
                {
                    // Example: with a 120000 ms window and 90 s since the task began, 90000000000
                    // ns / 1000000 gives 90000 ms, which is below the window. The error is
                    // therefore held back and the loop runs another attempt. At exactly 120000 ms
                    // or later the error is final, and an attempt that starts just inside the
                    // window still runs to completion.
                    VV_LOGGER.logWarn(TAG, "Network Upload Failed..Retrying the upload");
                    // Returning false keeps doInBackground's loop going, and m_isRetrying makes
                    // the next attempt sleep first.
                    isComplete = false;
                    m_isRetrying = true;

                    VV_LOGGER.logInfo(TAG, "Retry Uploading to carelink server");
                    NWSerialLogUtils.logSerialOutput(TAG + ":Retry Uploading to carelink server\n");
                }
                else
                {
                    m_isRetrying = false;
                    VV_LOGGER.logDebug(TAG, "Carelink Server Upload Count : " + m_transmissionCount);
                    updateUploadStatus(false, m_transmissionCount, applicationPath);

                    synchronized (m_networkUploadCallback)
                    {
                        m_networkUploadCallback.progressUploadCb(progressMode, progressValue);
                    }
                    resetCredentialsAndCertificate();
                    m_transmissionCount = 0;
                }
            }
            else
            {
                // A progress or completion report ends the retry state, so a retry sleep happens
                // only right after a retryable failure.
                m_isRetrying = false;
                synchronized (m_networkUploadCallback)
                {
                    m_networkUploadCallback.progressUploadCb(progressMode, progressValue);
                }
                NWSerialLogUtils.logSerialOutput(TAG + ":transmission progress: " + progressValue + "\n");
            }
            return isComplete;
        }
    }
}
