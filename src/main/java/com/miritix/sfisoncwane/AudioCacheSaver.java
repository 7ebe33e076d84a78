/*
 * Runs on the IntentService worker thread. It writes the map published under the requested file
 * name into the app's private file of that name, replacing the old contents. It then sends a local
 * broadcast whose action ends in SAVED or ERROR, with the file name attached. The service runs in
 * the foreground while it works. AudioCacheUpdater reuses the notification built here.
 */
package com.miritix.sfisoncwane;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.io.OutputStream;

/** Writes the cache map published under FILENAME (AudioCacheService.putCache) into that private file. */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA = "com.miritix.sfisoncwane.extra.";
    /**
     * Distinct from the updater's id 3, so the two services' foreground notifications stay
     * separate.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of a cache service started with startForegroundService. */
    static Notification foregroundNotification(Context context) {
        // AudioCacheService, which starts these services, creates the "audio_cache" channel.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A service started with startForegroundService must call startForeground soon after it
        // starts, or the system stops the app. Doing it in onCreate covers every request.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra(EXTRA + "FILENAME");
        String result = "SAVED";
        // MODE_PRIVATE truncates the file, so a failed write can leave it partly written.
        try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            AudioCacheService.getCache(filename).write(out);
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent intent = new Intent("com.miritix.sfisoncwane.AudioCacheSaver.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
