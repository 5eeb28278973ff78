/*
 * Static helpers for a connectivity check, for trimming a URL to its directory part and for
 * creating a directory tree.
 */
package com.welmelix.widevinelibrary;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

class NetworkUtils {

    static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and the lack of an active network both count as
        // disconnected.
        NetworkInfo networkInfo = manager == null ? null : manager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Everything before the last '/' of the URL's path, without that '/': "http://h/a/b.mpd?q"
     * gives "http://h/a".
     */
    static String getBaseUrl(String url) {
        int query = url.indexOf('?');
        String path = query == -1 ? url : url.substring(0, query);
        // For a URL with no '/', lastIndexOf returns -1 and substring throws
        // StringIndexOutOfBoundsException.
        return path.substring(0, path.lastIndexOf('/'));
    }

    static boolean ensureDirectory(String path) {
        File dir = new File(path);
        // True when the directory already exists or mkdirs created it; false if the path is a file
        // or creation fails.
        return dir.isDirectory() || dir.mkdirs();
    }
}
