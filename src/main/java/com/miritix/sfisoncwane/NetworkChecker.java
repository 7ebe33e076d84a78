/*
 * Static checks built on ConnectivityManager and Environment. setContext must run before the
 * network checks, because connectivity() reads the stored context and would throw
 * NullPointerException while it is still null.
 */
package com.miritix.sfisoncwane;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/** Network and storage checks; the application context is set where the app starts. */
public final class NetworkChecker {

    private static Context appContext;

    private NetworkChecker() {
    }

    public static void setContext(Context context) {
        // The application context is stored, so the static field never keeps an Activity alive.
        appContext = context.getApplicationContext();
    }

    /** Whether cached files can be there: the external storage is mounted. */
    public static boolean isStorageReady() {
        // Needs no context, so it works before setContext.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isNetworkAvailable() {
        NetworkInfo info = connectivity().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Queued downloads start by themselves only on a network that is not metered. */
    public static boolean isAutoDownloadAllowed() {
        // The metered flag is the system's own for the active network, so on mobile data this is
        // false even when a network is available.
        return isNetworkAvailable() && !connectivity().isActiveNetworkMetered();
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
