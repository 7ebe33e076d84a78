/*
 * Runs on the IntentService worker thread and works while in the foreground. It takes the named
 * cache from the published maps, or reads it from its private file if none is published. It marks
 * the key as downloaded and writes the whole map back. The result broadcast, ending in SAVED or
 * ERROR, repeats all of the request's extras so the receiver can continue, for example with
 * autoplay.
 */
package com.miritix.sfisoncwane;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Marks KEY as downloaded in the cache AUDIO_CACHE_FILENAME, which is not the current one, and
 * saves that cache's private file. Its broadcast carries the request's extras (KEY, PATH, AUTOPLAY…).
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "com.miritix.sfisoncwane.extra.";
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra(EXTRA + "KEY");
        String result = "SAVED";
        try {
            // The map is taken from the loaded caches when it is there, else from its file.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try (InputStream in = openFileInput(filename)) {
                    map = AudioCacheMap.read(in);
                }
            }
            // The flag goes first, so a status listener notified by setItemState already sees the
            // entry as downloaded.
            map.setItemFlag(key, true);
            map.setItemState(key, CacheItem.DownloadState.DOWNLOADED);
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.write(out);
            }
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent intent = new Intent("com.miritix.sfisoncwane.AudioCacheUpdater.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras(Intent) copies every extra of the request into the broadcast.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.putExtras(request));
    }
}
