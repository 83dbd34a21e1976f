/*
 * Each log call goes through write. It prints to the Android log and then, under the VVLogger
 * class lock, appends one timestamped line to the file that initLog set. The static synchronized
 * methods hold that same lock, so clearing, collecting and appending never interleave. Until
 * initLog succeeds, s_logFile is null and no entry reaches a file.
 */
package com.pririrex.vvlogger;

import android.util.Log;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Application logger. Every entry goes to the Android log; once initLog has read logconfig.xml,
 * entries at or above the appender's levelMin are also appended to its log file, which
 * vvCollectAllLogs and vvClearLogs work on. Levels: 1 ERROR, 2 WARN, 3 INFO, 4 DEBUG.
 */
public class VVLogger {
    private static final String[] LEVEL_NAMES = { "", "ERROR", "WARN", "INFO", "DEBUG" };
    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
    /**
     * This is 23 characters, which is also the length of every formatted timestamp, since each
     * field in the pattern is fixed-width and zero-padded.
     */
    private static final int TIME_LENGTH = TIME_FORMAT.length();

    private static File s_logFile = null;
    /**
     * This is the highest level number written to the file; an entry is written when its level is
     * at or below it. The initial 4 has no effect while s_logFile is null.
     */
    private static int s_levelMax = 4;

    public VVLogger() {
    }

    /**
     * Reads the appender of the given logconfig.xml: its file (relative to the config's folder)
     * and levelMin, the least severe level written. Returns 0 on success.
     */
    public int initLog(String configPath) {
        try {
            File config = new File(configPath);
            NodeList appenders = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(config)
                    .getElementsByTagName("appender");
            // Only the first appender is read. With none, item(0) is null, the getAttribute call
            // below throws, and the catch turns that into 1.
            Element appender = (Element) appenders.item(0);
            // An absent attribute reads as "", and that or any unknown name gives 0 and fails. For
            // example, levelMin="warn" gives 2, so ERROR and WARN entries are written and INFO and
            // DEBUG are not.
            int levelMax = levelOf(appender.getAttribute("levelMin"));
            if (levelMax < 1 || appender.getAttribute("file").isEmpty()) {
                return 1;
            }
            // Both fields change together under the lock that write takes, so no entry pairs a new
            // file with an old level.
            synchronized (VVLogger.class) {
                s_logFile = new File(config.getParentFile(), appender.getAttribute("file"));
                s_levelMax = levelMax;
            }
            return 0;
        } catch (Exception e) {
            Log.e("VVLogger", "initLog failed: " + e);
            return 1;
        }
    }

    public void log(String appName, int level, String msg) {
        write(level, appName, msg, null);
    }

    public void logDebug(String tag, String msg) {
        write(4, tag, msg, null);
    }

    public void logInfo(String tag, String msg) {
        write(3, tag, msg, null);
    }

    public void logWarn(String tag, String msg) {
        write(2, tag, msg, null);
    }

    public void logWarn(String tag, String msg, String errCode) {
        write(2, tag, msg, errCode);
    }

    public void logError(String tag, String msg) {
        write(1, tag, msg, null);
    }

    public void logError(String tag, String msg, String errCode) {
        write(1, tag, msg, errCode);
    }

    public String getExceptionMessage(Exception e) {
        return e.getMessage();
    }

    /**
     * Deletes every entry of the log file
     */
    public static synchronized void vvClearLogs() {
        if (s_logFile != null) {
            s_logFile.delete();
        }
    }

    /**
     * Writes the newest entries, at most maxCount and none older than maxAgeInSec, to outFileAbsPath
     */
    public static synchronized void vvCollectAllLogs(String outFileAbsPath, int maxAgeInSec, int maxCount) {
        List<String> entries = new ArrayList<String>();
        // maxAgeInSec is widened to long before multiplying; for example, 3600 reaches back
        // 3,600,000 ms from now.
        long oldest = System.currentTimeMillis() - maxAgeInSec * 1000L;
        if (s_logFile != null && s_logFile.exists()) {
            SimpleDateFormat format = new SimpleDateFormat(TIME_FORMAT, Locale.US);
            try (BufferedReader reader = new BufferedReader(new FileReader(s_logFile))) {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    // Lines no longer than the timestamp are skipped. A prefix that fails to parse
                    // throws ParseException, which ends the loop, so only the entries read before
                    // that line are kept.
                    if (line.length() > TIME_LENGTH && format.parse(line.substring(0, TIME_LENGTH)).getTime() >= oldest) {
                        entries.add(line);
                    }
                }
            } catch (IOException | ParseException e) {
                Log.e("VVLogger", "vvCollectAllLogs failed to read: " + e);
            }
        }
        // The output file is created even when nothing was read, leaving it empty.
        try (PrintWriter out = new PrintWriter(new FileWriter(outFileAbsPath))) {
            // This keeps the newest maxCount entries. With 10 entries and maxCount 3 the sublist
            // runs from 7 to 10; a maxCount at or above the count keeps them all, and 0 keeps
            // none.
            for (String entry : entries.subList(Math.max(0, entries.size() - maxCount), entries.size())) {
                out.println(entry);
            }
        } catch (IOException e) {
            Log.e("VVLogger", "vvCollectAllLogs failed to write: " + e);
        }
    }

    /**
     * Maps a level name to 1-4, ignoring case. The loop skips index 0, so "" never matches, and
     * any other name gives 0.
     */
    private static int levelOf(String name) {
        for (int level = 1; level < LEVEL_NAMES.length; level++) {
            if (LEVEL_NAMES[level].equalsIgnoreCase(name)) {
                return level;
            }
        }
        return 0;
    }

    private static void write(int level, String tag, String msg, String errCode) {
        String text = (errCode == null) ? msg : msg + " [" + errCode + "]";
        // Any level other than 1, 2 or 3 goes to the Android log as DEBUG.
        Log.println(level == 1 ? Log.ERROR : level == 2 ? Log.WARN : level == 3 ? Log.INFO : Log.DEBUG, tag, text);
        synchronized (VVLogger.class) {
            if (s_logFile == null || level > s_levelMax) {
                return;
            }
            try (FileWriter out = new FileWriter(s_logFile, true)) {
                // Each entry reads as timestamp, level name, then "tag: text", with an error code
                // in brackets at the end when one is given. The file is opened in append mode and
                // closed after every entry.
                out.write(new SimpleDateFormat(TIME_FORMAT, Locale.US).format(new Date()) + " " + LEVEL_NAMES[level]
                        + " " + tag + ": " + text + "\n");
            } catch (IOException e) {
                Log.e("VVLogger", "log file not written: " + e);
            }
        }
    }
}
