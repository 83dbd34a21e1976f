package org.apache.cordova;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.pririrex.nativelayer.NativeLayer;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Properties;

/**
 * Plays the page's part of Cordova's bridge, as cordova.js does: gap_init through the chrome
 * client's prompt for the secret, then _cordovaNative.exec and retrieveJsMessages.
 */
public class Bridge {
    public final CordovaActivity activity;
    public final WebView webView;
    private final ExposedJsApi m_api;
    private final int m_secret;
    private int m_nextCallback = 1;
    private final StringBuilder m_messages = new StringBuilder();

    public Bridge(CordovaActivity activity) {
        this.activity = activity;
        webView = (WebView) activity.appView.getEngine().getView();
        m_api = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
        final String[] secret = new String[1];
        JsPromptResult result = new JsPromptResult(null) {
            @Override
            public void confirm(String value) {
                secret[0] = value;
            }
        };
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, "file:///android_asset/mdt/www/index.html", "",
                "gap_init:0", result);
        m_secret = Integer.parseInt(secret[0]);
    }

    public static Bridge start() {
        return new Bridge(Robolectric.buildActivity(com.pririrex.m2490monitor.M2490Activity.class).setup().get());
    }

    /** Turns Bluetooth on and connects to the RF head stand-in through BTPlugin, as the page does */
    public void connectRfHead() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        exec("BTPlugin", "pgap_setQRCode", "[\"A1B2C3D4\"]");
        answer(exec("BTPlugin", "pgap_connectWithRFHead", "[\"00:11:22:33:44:55\", false]"));
        if (!answer(exec("BTPlugin", "pgap_initBTComm", "[]")).contains("-22")) {
            throw new AssertionError("The RF head did not connect");
        }
    }

    /** Changes one of the stand-ins' settings for the rest of this run (each test class runs in its own JVM) */
    public static void standInSetting(String name, String value) throws Exception {
        Properties settings = NativeLayer.settings();
        settings.setProperty(name, value);
        File file = File.createTempFile("standins", ".properties");
        try (FileOutputStream out = new FileOutputStream(file)) {
            settings.store(out, null);
        }
        System.setProperty("standins.settings", file.getPath());
    }

    public CordovaPlugin plugin(String service) {
        return activity.appView.getPluginManager().getPlugin(service);
    }

    /** Calls the plugin as the page does and answers the callback id used */
    public String exec(String service, String action, String argsJson) throws Exception {
        String callbackId = service + m_nextCallback++;
        String answer = m_api.exec(m_secret, service, action, callbackId, argsJson);
        if (answer != null) {
            m_messages.append(answer);
        }
        return callbackId;
    }

    /** Waits, running the main looper with its clock kept in step, until what went back to the page holds the text */
    public String await(String text) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            String more = m_api.retrieveJsMessages(m_secret, false);
            if (more != null) {
                m_messages.append(more);
            }
            if (m_messages.indexOf(text) >= 0) {
                return m_messages.toString();
            }
            Thread.sleep(20);
        }
        throw new AssertionError("No answer with " + text + " in: " + m_messages);
    }

    /** Waits for the callback's answer: its status ("S01" success, "F09" error, ...), id and payload onwards */
    public String answer(String callbackId) throws Exception {
        String all = await(" " + callbackId + " ");
        return all.substring(all.indexOf(" " + callbackId + " ") - 3);
    }

    /** Lets the given time pass on the main looper and in real time */
    public void settle(long millis) throws Exception {
        for (long waited = 0; waited < millis; waited += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** The app's log file so far */
    public String log() throws Exception {
        return new String(Files.readAllBytes(new File(activity.getFilesDir(), "vvapp.log").toPath()),
                StandardCharsets.UTF_8);
    }

    /** What went back to the page so far */
    public String messages() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        String more = m_api.retrieveJsMessages(m_secret, false);
        if (more != null) {
            m_messages.append(more);
        }
        return m_messages.toString();
    }
}
