/*
 * Handlers for logging test commands, each taking a Context and one raw string argument that is
 * split on whitespace and passed on to VVLogger. logText and logErrCode parse a tag, a level and a
 * message and write one entry. clearLog and readLog call VVLogger's static clear and collect
 * operations, and readLog runs the collection on a background AsyncTask. changeLogLevelMin
 * rewrites the levelMin attribute in the private logconfig.xml by way of a temp file, using the
 * FileUtils helpers.
 */
package com.pririrex.m2490monitor.testservice;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import com.pririrex.vvlogger.VVLogger;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;

public class LoggingCommandsImpl {
    private static final String TAG = "VirtualVega:LoggingCommandsImpl";
    private static VVLogger m_vvLogger = new VVLogger();

    private LoggingCommandsImpl()
    {
    }

    /**
     * Collect all the logs into a file on external storage
     * 
     */
    public static void readLog(Context context, String value)
    {
        m_vvLogger.logDebug(TAG, "In readLog()");
        
        ReadLogAsyncTask task = new ReadLogAsyncTask();
        // THREAD_POOL_EXECUTOR runs each collection off the calling thread, and several readLog
        // calls can run at the same time; the whole argument string is parsed later in
        // doInBackground.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                               new String[] { value });
    }

    /*
     * Delete/Clear all the logs
     */
    public static void clearLog(Context context, String value)
    {
        m_vvLogger.logDebug(TAG, "In clearLog()");
        
        // The Context and the argument are ignored here.
        VVLogger.vvClearLogs();
    }

    /*
     * Write an entry into the log
     * 
     * Input shall be separated by space Ex: CMDS INFO echo command is executed
     * Note: LogMessage shall be the last in the input string
     */
    public static void logText(Context context, String value)
    {
        m_vvLogger.logDebug(TAG, "In logText()");
        
        if (value == null)
        {
            m_vvLogger.logInfo(TAG, "No input is given.");
            m_vvLogger.logInfo(TAG, "Input format shall be <LogTag> <LogLevel> <message>");
            return;
        }

        // <LogTag> <LogLevel> <message>
        String splitArray[] = value.split("\\s+", 3);

        // The limit of 3 keeps the spaces in the message. For example "CMDS INFO echo command is
        // executed" gives tag CMDS, level INFO and message "echo command is executed".
        if ((splitArray == null) || (splitArray.length < 3))
        {
            m_vvLogger.logInfo(TAG, "Input format shall be <LogTag> <LogLevel> <message>");
        }
        else
        {
            String logTag = splitArray[0];
            String logLevel = splitArray[1];
            String logMessage = splitArray[2];

            // The level codes are ERROR=1, WARN=2, INFO=3 and DEBUG=4, and any unrecognised level
            // word falls back to 4.
            int levelToUse = 4;

            if (logLevel.equalsIgnoreCase("INFO"))
            {
                levelToUse = 3;
            }
            else if (logLevel.equalsIgnoreCase("DEBUG"))
            {
                levelToUse = 4;
            }

            if (logLevel.equalsIgnoreCase("WARN"))
            {
                levelToUse = 2;
            }

            if (logLevel.equalsIgnoreCase("ERROR"))
            {
                levelToUse = 1;
            }

            m_vvLogger.log(logTag, levelToUse, logMessage);
        }
    }

    public static void logErrCode(Context context, String value)
    {
        m_vvLogger.logDebug(TAG, "In logErrCode()");
        
        if (value == null)
        {
            m_vvLogger.logInfo(TAG, "No input is given.");
            m_vvLogger.logInfo(TAG, "Input format shall be <LogTag> <LogLevel> <errCode> <LogMessage>");
            return;
        }

        // The limit of 4 keeps the spaces in the message. For example "CMDS ERROR E42 disk full"
        // gives the code E42 and the message "disk full".
        String splitArray[] = value.split("\\s+", 4);

        if ((splitArray == null) || (splitArray.length < 4))
        {
            m_vvLogger.logInfo(TAG, "Input format shall be <LogTag> <LogLevel> <errCode> <LogMessage>");
        }
        else
        {
            String logTag = splitArray[0];
            String logLevel = splitArray[1];
            String errCode = splitArray[2];
            String logMessage = splitArray[3];

            // Only these four level words log anything, and errCode is passed on only for WARN and
            // ERROR.
            if (logLevel.equalsIgnoreCase("INFO"))
            {
                m_vvLogger.logInfo(logTag, logMessage);
            }

            if (logLevel.equalsIgnoreCase("WARN"))
            {
                m_vvLogger.logWarn(logTag, logMessage, errCode);
            }

            if (logLevel.equalsIgnoreCase("ERROR"))
            {
                m_vvLogger.logError(logTag, logMessage, errCode);
            }

            if (logLevel.equalsIgnoreCase("DEBUG"))
            {
                m_vvLogger.logDebug(logTag, logMessage);
            }
        }
    }

    public static void changeLogLevelMin(Context context, String value)
    {
        m_vvLogger.logInfo(TAG, "In changeLogLevelMin()");

        String logConfigFileName = "logconfig.xml";
        String logConfigFileNameAbsPath = context.getFilesDir().getAbsolutePath() + "/" + logConfigFileName;

        String tempFileName = logConfigFileName + ".tmp";
        String tempFileNameAbsPath = context.getFilesDir().getAbsolutePath() + "/" + tempFileName;

        // Only the read and the temp write can throw to this catch. copyFile and
        // deleteFileFromDevice log their own failures and return normally.
        try {
            String xmlText = FileUtils.readFileContentAsString(logConfigFileNameAbsPath);
            // If the appender or attribute is not found, the text comes back unchanged and is
            // written back as it was.
            String updatedXmlText = changeLevelMinAttribute(xmlText, "CarelinkAppender", value);
            FileUtils.writeStringToFile(tempFileNameAbsPath, updatedXmlText);
            FileUtils.copyFile(tempFileNameAbsPath, logConfigFileNameAbsPath);
            // The bare temp name is passed because deleteFileFromDevice resolves it against the
            // files directory.
            FileUtils.deleteFileFromDevice(context,tempFileName);
        } catch (IOException e) {
            m_vvLogger.logInfo(TAG, "Error while enabling DEBUG mode");
        }
    }

    // Replaces the levelMin attribute value of the given appender in the config text
    private static String changeLevelMinAttribute(String configText, String appenderName, String newLevel) {
        // Group 1 runs from id="appender" lazily up to the opening quote of levelMin, group 2 is
        // the old level word, and group 3 is the closing quote. Because no DOTALL flag is set, .+?
        // does not cross line ends, so both attributes must be on one line.
        String pattern = "(id\\s*=\\s*\"" + appenderName + "\".+?levelMin\\s*=\\s*\")(\\w+)(\")";
        // quoteReplacement escapes $ and \ in the new level. For example id="CarelinkAppender"
        // levelMin="INFO" with "DEBUG" becomes levelMin="DEBUG", and only the first match is
        // replaced.
        String updatedStr = configText.replaceFirst(pattern,
                "$1" + Matcher.quoteReplacement(String.valueOf(newLevel)) + "$3");
        return updatedStr;
    }

    /**
     * Does the same canonical-prefix check as in FileUtils; here it keeps the log output path
     * under external storage.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    private static class ReadLogAsyncTask extends AsyncTask<String, Void, Void>
    {
        @Override
        protected Void doInBackground(String... params)
        {
            // The argument has the form "<fileName> <maxAgeInSec> <maxCount>", and every part is
            // optional.
            String value = params[0];
            // use default values
            String fileName = "vvapplog.txt";
            int maxAgeInSec = 600;
            int maxCount = Integer.MAX_VALUE;

            // User provided values if anything
            String values[] = (value == null ? "" : value).split(" ");

            // Because the split is on a single space, doubled spaces produce empty parts, and
            // empty parts keep their defaults. For example "logs.txt 300" gives logs.txt, 300
            // seconds and no count limit, and an empty or null argument gives vvapplog.txt, 600
            // and Integer.MAX_VALUE.
            if (values.length > 0)
            {
                if (values[0].length() > 0)
                {
                    fileName = values[0];
                }
            }

            if (values.length > 1)
            {
                if (values[1].length() > 0)
                {
                    // A non-numeric age or count ends the task with the error logged.
                    try
                    {
                        maxAgeInSec = Integer.parseInt(values[1]);
                    }
                    catch (NumberFormatException e)
                    {
                        m_vvLogger.logError(TAG, "NumberFormatException" + e.toString());
                        return null;
                    }
                }
            }

            if (values.length > 2)
            {
                if (values[2].length() > 0)
                {
                    try
                    {
                        maxCount = Integer.parseInt(values[2]);
                    }
                    catch (NumberFormatException e)
                    {
                        m_vvLogger.logError(TAG, "NumberFormatException" + e.toString());
                        return null;
                    }
                }
            }

            File logDir = Environment.getExternalStorageDirectory();
            // fileName is appended as given, so it may contain subdirectories or "..", and these
            // are checked next.
            String logFileAbsPath = logDir.getPath() + "/" + fileName;
            m_vvLogger.logDebug(TAG, "Log Filepath: " + logFileAbsPath);

            try
            {
                // A name like "../x" canonicalizes outside the external storage root and stops the
                // task before anything is written.
                if (!isInsideDirectory(logDir, new File(logFileAbsPath)))
                {
                    m_vvLogger.logError(TAG, "Log file must be inside " + logDir.getPath());
                    return null;
                }
            }
            catch (IOException e)
            {
                m_vvLogger.logError(TAG, "IOException" + e.toString());
                return null;
            }
            
            // This call runs on the pool thread, and its result and any failure are not reported
            // back to the command caller.
            VVLogger.vvCollectAllLogs(logFileAbsPath, maxAgeInSec, maxCount);
            
            return null;
        }
    }
    
   
}
