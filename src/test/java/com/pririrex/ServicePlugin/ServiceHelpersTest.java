/*
 * Each test starts a fresh Bridge. Effects that land on the main looper appear only after idle
 * runs its queued tasks, so the checks of window flags, orientation and dialog state follow an
 * idle call. Stopping services and closing the denied-permissions dialog both end with the process
 * killed, which the tests read through ShadowProcess.
 */
package com.pririrex.ServicePlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.WindowManager;

import com.pririrex.servicecontroller.ServiceController;

import org.apache.cordova.Bridge;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

/** Stopping and resetting services and the service plugin's screen helpers, through the bridge */
@RunWith(RobolectricTestRunner.class)
public class ServiceHelpersTest {
    private Bridge m_bridge;

    @Before
    public void startApp() {
        m_bridge = Bridge.start();
    }

    /**
     * Runs every task queued on the main looper.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void servicesAreResetCancelledAndStopped() throws Exception {
        // The first answer is read before SERVICE_STARTED is awaited.
        m_bridge.answer(m_bridge.exec("ServicePluginAsync", "pgap_startServices", "[]"));
        assertTrue(m_bridge.await("SERVICE_STARTED").contains("SERVICE_STARTED"));

        m_bridge.exec("ServicePluginAsync", "pgap_resetDeviceApps", "[]");
        // idle lets the reset's queued work run before the cancel call.
        idle();
        assertTrue(m_bridge.answer(m_bridge.exec("ServicePluginAsync", "pgap_cancelNetworkUploadWait", "[]"))
                .contains("NETWORK_UPLOAD_WAIT_CANCELLED"));

        assertTrue(m_bridge.answer(m_bridge.exec("ServicePluginAsync", "pgap_stopServices", "[]")).startsWith("S01"));
        // Polls up to 500 times, idling and sleeping 10 ms on each pass, so it waits at least 5 s;
        // the kill may come after the answer.
        for (int wait = 0; wait < 500 && ShadowProcess.wasKilled(android.os.Process.myPid()) == false; wait++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        // ServiceController must be the first stop request that Robolectric recorded.
        assertEquals(ServiceController.class.getName(),
                shadowOf(m_bridge.activity.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void backButtonDialogAnswersOkAndIsDismissed() throws Exception {
        String callbackId = m_bridge.exec("ServicePluginAsync", "pgap_backBtn", "[]");
        // getLatestAlertDialog returns the dialog shown most recently.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Monitor update", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Clicking the positive button is what answers the callback.
        assertTrue(m_bridge.answer(callbackId).startsWith("S01"));

        m_bridge.exec("ServicePluginAsync", "pgap_backBtn", "[]");
        m_bridge.exec("ServicePluginAsync", "pgap_backBtnDismissDialog", "[]");
        // The latest dialog is now the second one, which the dismiss call must have hidden.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void screenOrientationAndConfigHelpers() throws Exception {
        m_bridge.exec("ServicePluginAsync", "pgap_setScreenTimeoutDisable", "[true]");
        idle();
        // The flags are read after idle so that the change has been applied.
        int flags = m_bridge.activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        m_bridge.exec("ServicePluginAsync", "pgap_setScreenTimeoutDisable", "[false]");
        idle();
        // Masking with the flag checks only that bit, ignoring the other flags.
        assertEquals(0, m_bridge.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        m_bridge.exec("ServicePluginAsync", "pgap_resetOrientation", "[]");
        idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, m_bridge.activity.getRequestedOrientation());

        // Answers are matched as prefixed text, such as "strue" and "sMYC2490".
        assertTrue(m_bridge.answer(m_bridge.exec("ServicePluginAsync", "pgap_getEnrollLinkSupported", "[]")).contains("strue"));
        assertTrue(m_bridge.answer(m_bridge.exec("ServicePluginAsync", "pgap_getAppModelNumber", "[]")).contains("sMYC2490"));
    }

    @Test
    public void deniedPermissionsDialogCloseStopsServices() throws Exception {
        m_bridge.exec("ServicePluginAsync", "pgap_startServices", "[]");
        m_bridge.await("SERVICE_STARTED");
        m_bridge.exec("ServicePluginAsync", "pgap_displayDeniedPermissions", "[]");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Permissions required", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // This is the same wait as for stopping services; closing this dialog must kill the
        // process.
        for (int wait = 0; wait < 500 && ShadowProcess.wasKilled(android.os.Process.myPid()) == false; wait++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
