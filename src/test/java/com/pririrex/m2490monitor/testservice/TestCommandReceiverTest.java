/*
 * Checks the test service's log and file commands, sent as VV_CUSTOM_EVENT broadcasts to a started
 * app, by reading the files they produce. Each test starts the activity and service anew. Each
 * send idles the main looper so the receiver has run before the next step. Log collection to
 * external storage finishes off the main thread, so those checks poll for the output file.
 */
package com.pririrex.m2490monitor.testservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.pririrex.m2490monitor.M2490Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TestCommandReceiverTest {
    private Context m_context;
    private File m_log;

    @Before
    public void startAppAndTestService() {
        m_context = Robolectric.buildActivity(M2490Activity.class).setup().get();
        Robolectric.buildService(TestService.class).create().startCommand(0, 1);
        // The app's log, which every command below writes to or reads from.
        m_log = new File(m_context.getFilesDir(), "vvapp.log");
    }

    private void send(String command, String value) {
        m_context.sendBroadcast(new Intent("VV_CUSTOM_EVENT").putExtra("command", command).putExtra("value", value));
        // Idling the looper delivers the broadcast before send returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String read(File file) throws Exception {
        // A missing file reads as empty, so callers can poll or assert absence without catching
        // exceptions.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    @Test
    public void logCommandsWriteCollectAndClearTheLog() throws Exception {
        // The value is tag, level and message, written to the log as "LEVEL TAG: message".
        send("logText", "CMDS INFO echo command is executed");
        // With logErrCode, the number after the level is appended to the message in brackets.
        send("logErrCode", "CMDS ERROR 2316 library missing");
        assertTrue(read(m_log).contains("INFO CMDS: echo command is executed"));
        assertTrue(read(m_log).contains("ERROR CMDS: library missing [2316]"));

        send("readLog", "collected.txt 600 1");
        File collected = new File(Environment.getExternalStorageDirectory(), "collected.txt");
        // Waits up to about 4 seconds for the file to appear, then 100 ms more so the writing can
        // finish before it is read.
        for (int wait = 0; wait < 200 && !collected.exists(); wait++) {
            Thread.sleep(20);
        }
        Thread.sleep(100);
        String lines = read(collected);
        assertEquals(1, lines.split("\n").length);

        // a count that is not a number ends the collection with the error logged; no value collects with the defaults
        send("readLog", "bad.txt 600 many");
        // A null value falls back to the default file vvapplog.txt on external storage.
        send("readLog", null);
        File defaults = new File(Environment.getExternalStorageDirectory(), "vvapplog.txt");
        for (int wait = 0; wait < 200 && !(defaults.exists() && read(m_log).contains("NumberFormatException")); wait++) {
            Thread.sleep(20);
        }
        assertTrue(defaults.exists());
        assertTrue(read(m_log).contains("NumberFormatException"));
        // The failed collection stops before creating its output file.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "bad.txt").exists());

        send("clearLog", "");
        assertFalse(read(m_log).contains("echo command"));
    }

    @Test
    public void changedLevelMinFiltersAfterRestartAndFilesAreDeleted() throws Exception {
        // Rewrites the levelMin attribute in logconfig.xml and leaves no .tmp file behind.
        send("changeLogLevelMin", "ERROR");
        assertTrue(read(new File(m_context.getFilesDir(), "logconfig.xml")).contains("levelMin=\"ERROR\""));
        assertFalse(new File(m_context.getFilesDir(), "logconfig.xml.tmp").exists());

        // A restart is needed for the new minimum level to take effect.
        startAppAndTestService();
        send("logText", "CMDS INFO not kept");
        send("logText", "CMDS ERROR kept");
        assertFalse(read(m_log).contains("not kept"));
        assertTrue(read(m_log).contains("ERROR CMDS: kept"));

        // A path that leaves the files directory deletes nothing, while a plain file name inside
        // it is deleted.
        send("deleteFileFromDevice", "../TCConfigSchema.xsd");
        assertTrue(new File(m_context.getFilesDir().getParent(), "TCConfigSchema.xsd").exists());
        send("deleteFileFromDevice", "vv_config.xml");
        assertFalse(new File(m_context.getFilesDir(), "vv_config.xml").exists());
    }
}
