/*
 * Parses cdvfile URIs into a filesystem name, a path inside it and a directory flag, keeping the
 * original Uri for toString; any other shape yields null.
 */
package com.pririrex.m2490monitor.cordovaplugins.file;

import android.net.Uri;

public class LocalFilesystemURL {
    public static final String FILESYSTEM_PROTOCOL = "cdvfile";

    public final Uri uri;
    public final String fsName;
    public final String path;
    public final boolean isDirectory;

    private LocalFilesystemURL(Uri uri, String fsName, String fsPath, boolean isDirectory) {
        this.uri = uri;
        this.fsName = fsName;
        this.path = fsPath;
        this.isDirectory = isDirectory;
    }

    public static LocalFilesystemURL parse(Uri uri) {
        LocalFilesystemURL result = null;
        if (FILESYSTEM_PROTOCOL.equals(uri.getScheme())) {
            String path = uri.getPath();
            if (path.length() >= 1) {
                // The first path segment names the filesystem: "/persistent/dir/" has its next
                // slash at index 11, giving fsName "persistent" and path "/dir/", a directory
                // since it ends in a slash; "/persistent" has no second slash and yields null.
                int firstSlashIdx = path.indexOf('/', 1);
                if (firstSlashIdx >= 0) {
                    String fsName = path.substring(1, firstSlashIdx);
                    path = path.substring(firstSlashIdx);
                    boolean isDirectory = path.charAt(path.length() - 1) == '/';
                    result = new LocalFilesystemURL(uri, fsName, path, isDirectory);
                }
            }
        }
        return result;
    }

    public static LocalFilesystemURL parse(String uri) {
        return parse(Uri.parse(uri));
    }

    public String toString() {
        return uri.toString();
    }
}
