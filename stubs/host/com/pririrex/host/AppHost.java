/*
 * The host that starts the app here: Robolectric stands in for Android, builds M2490Activity
 * as a launcher would (create, start, resume) and prints what the start set up.
 * Run: mvn -q test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.pririrex.host;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.pririrex.m2490monitor.M2490Activity;

import org.apache.cordova.CordovaActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void startApp() throws Exception {
        M2490Activity activity = Robolectric.buildActivity(M2490Activity.class).setup().get();
        File files = activity.getFilesDir();
        String[] names = files.list();
        Arrays.sort(names);
        System.out.println("Files dir " + files + ": " + Arrays.toString(names));
        System.out.println("Preferences: " + activity.getSharedPreferences("VIRTUAL_VEGA_PREFERENCES", 0).getAll());
        System.out.println("TCConfigSchema.xsd written: " + new File(files.getParent(), "TCConfigSchema.xsd").exists());
        java.lang.reflect.Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        WebView webView = (WebView) ((org.apache.cordova.CordovaWebView) appView.get(activity)).getEngine().getView();
        System.out.println("Page: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("WebSocketFactory exposed: " + (shadowOf(webView).getJavascriptInterface("WebSocketFactory") != null));
        System.out.println("Log file vvapp.log: " + new File(files, "vvapp.log").length() + " bytes");
    }
}
