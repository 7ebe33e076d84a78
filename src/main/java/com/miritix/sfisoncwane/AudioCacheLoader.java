/*
 * Runs on the IntentService worker thread, one request at a time. It opens the named private file,
 * parses it as a cache map and publishes the map under that file name. It then sends a local
 * broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR. The broadcast carries the file
 * name and the request's MERGE_AND_DELETE flag, so the receiver knows what to do with the map
 * next.
 */
package com.miritix.sfisoncwane;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/** Reads the cache map saved in the private file FILENAME and publishes it with AudioCacheService.putCache. */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA = "com.miritix.sfisoncwane.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra(EXTRA + "FILENAME");
        String result = "LOADED";
        // The map is published only after it has been read in full. A read that fails leaves any
        // map already published under this name in place.
        try (InputStream in = openFileInput(filename)) {
            AudioCacheService.putCache(filename, AudioCacheMap.read(in));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent intent = new Intent("com.miritix.sfisoncwane.AudioCacheLoader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FILENAME", filename);
        // MERGE_AND_DELETE defaults to false when the request lacks it.
        intent.putExtra(EXTRA + "MERGE_AND_DELETE", request.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
