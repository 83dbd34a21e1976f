/*
 * Static helpers that copy, list, read, write and delete files, logging through one shared
 * VVLogger. copyFile, listFiles and deleteFileFromDevice catch their own errors and only log them,
 * while readFileContentAsString and writeStringToFile throw IOException to the caller.
 * LoggingCommandsImpl.changeLogLevelMin chains them in order: read the config text, write a temp
 * file, copy it over the original, then delete the temp file through deleteFileFromDevice.
 */
package com.pririrex.m2490monitor.testservice;

import android.content.Context;

import com.pririrex.vvlogger.VVLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class FileUtils
{
    private static final String TAG = "TestCommand:FileUtils";
    private static VVLogger m_vvLogger = new VVLogger();

    private FileUtils()
    {
    }

    /**
     * Copies byte for byte by loading the whole source into memory and then writing it all out in
     * one call; the target is created or overwritten. Nothing is returned, so callers can only
     * learn of a failure from the log.
     */
    public static void copyFile(String fromFile, String toFile)
    {
        m_vvLogger.logDebug(TAG, "In copyFile()");
        m_vvLogger.logDebug(TAG, " Copy from '" + fromFile + "' to '" + toFile + "'");

        byte[] data = null;
        try {
            FileInputStream fileInputStream = new FileInputStream(new File(fromFile));
            // The buffer is sized from available() and filled by a single read() call.
            data = new byte[fileInputStream.available()];
            fileInputStream.read(data);
            fileInputStream.close();
        } catch (FileNotFoundException fne) {
            m_vvLogger.logError(TAG, "FileNotFoundException" + fne.toString());
        } catch (IOException e) {
            m_vvLogger.logError(TAG, "IOException" + e.toString());
        }

        // data stays null only when the source could not be opened, and in that case the target is
        // left untouched.
        if (data == null) {
            m_vvLogger.logError(TAG, "data is empty");
        } else {
            try {
                FileOutputStream fileOutputStream = new FileOutputStream(new File(toFile));
                fileOutputStream.write(data);
                fileOutputStream.close();
                m_vvLogger.logDebug(TAG, "The file is copied to " + toFile);
            } catch (FileNotFoundException fne) {
                m_vvLogger.logError(TAG, "FileNotFoundException" + fne.toString());
            } catch (IOException e) {
                m_vvLogger.logError(TAG, "IOException" + e.toString());
            }
        }
    }

    public static void listFiles(String absPath)
    {
        m_vvLogger.logDebug(TAG, "In listFiles(): " + absPath);

        File dir = new File(absPath);
        // listFiles() returns null when the path is missing, is not a directory or cannot be read,
        // so all these cases log the same error.
        File[] subFiles = dir.listFiles();

        if (subFiles == null)
        {
            m_vvLogger.logError(TAG, "No files the directory");
        }
        else
        {
            m_vvLogger.logInfo(TAG, "Number of files = " + subFiles.length);

            for (File file : subFiles)
            {
                m_vvLogger.logInfo(TAG, "File Name = " + file.getName());
            }
        }
    }

    /**
     * Joins the lines with "\n" and ends every line with it, so "a\r\nb" becomes "a\nb\n" and an
     * empty file gives "". The reader is closed in finally even if a read throws.
     */
    public static String readFileContentAsString(String fileName) throws IOException {

        BufferedReader br = new BufferedReader(new FileReader(fileName));
        try {
            StringBuilder sb = new StringBuilder();
            String line = br.readLine();

            while (line != null) {
                sb.append(line);
                sb.append("\n");
                line = br.readLine();
            }
            return sb.toString();
        } finally {
            br.close();
        }
    }

    /**
     * getCanonicalPath resolves ".." and symbolic links before the prefix test. For example,
     * files/../x canonicalizes outside files/ and fails the test.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        // The trailing separator stops a sibling such as /data/files2/x from matching the base
        // /data/files.
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * FileWriter truncates any existing file, so the content replaces the file rather than being
     * appended.
     */
    public static void writeStringToFile(String fileName, String content) throws IOException {
        BufferedWriter br = new BufferedWriter(new FileWriter(fileName));
        try {
            br.write(content);
        } finally {
            br.close();
        }
    }

    /**
     * Delete the given file from the app's private files folder
     */
    public static void deleteFileFromDevice(Context context, String value)
    {
        m_vvLogger.logDebug(TAG, "In deleteFileFromDevice()");
        m_vvLogger.logInfo(TAG, "Deleting the file " + value);

        try
        {
            File dir = context.getFilesDir();
            // value is taken relative to the private files directory, so a bare name like
            // "logconfig.xml.tmp" resolves to a file directly inside it.
            File file = new File(dir, value);

            // A name that escapes the directory, such as "../other", is refused before any delete
            // is tried.
            if (!isInsideDirectory(dir, file))
            {
                m_vvLogger.logError(TAG, "File is not inside private storage");
            }
            else if (file.delete())
            {
                m_vvLogger.logInfo(TAG, "File is deleted from private storage");
            }
            else
            {
                m_vvLogger.logError(TAG, "File is not deleted from private storage");
            }
        }
        catch (Exception e)
        {
            // A failure of the canonical-path check ends up here and logs the same message as a
            // delete that returns false.
            m_vvLogger.logError(TAG, "File is not deleted from private storage");
        }
    }
}
