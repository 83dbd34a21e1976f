/*
 * Part of the host (Robolectric stands in for Android): Android's AssetManager.list names only a
 * folder's direct entries, files and subfolders, while Robolectric's lists every file below it
 * with its relative path. This shadow gives the app Android's listing. Registered for all runs in
 * src/test/resources/robolectric.properties.
 */
package com.pririrex.host;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

@Implements(value = AssetManager.class, minSdk = 34, isInAndroidSdk = false)
public class HostAssetManager extends ShadowArscAssetManager14 {
    @Implementation
    protected static String[] nativeList(long ptr, String path) throws IOException {
        String[] entries = ShadowArscAssetManager14.nativeList(ptr, path);
        if (entries == null) {
            return null;
        }
        Set<String> direct = new LinkedHashSet<String>();
        for (String entry : entries) {
            direct.add(entry.contains("/") ? entry.substring(0, entry.indexOf('/')) : entry);
        }
        return direct.toArray(new String[0]);
    }
}
