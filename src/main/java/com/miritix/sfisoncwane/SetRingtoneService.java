/*
 * Handles one intent at a time on the IntentService worker thread. The intent names a track, its
 * asset folder and a ringtone type. The type chooses both the public folder and the MediaStore
 * flag column. From Android 10 on, the track's bytes are streamed into a newly inserted row.
 * Before that, they go into a file whose path the row then records. The row's URI becomes the
 * default sound, and the result goes out as a local broadcast.
 */
package com.miritix.sfisoncwane;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (an asset under the playlist folder, or a remote file) into the public
 * Ringtones, Notifications or Alarms folder, registers it with MediaStore, makes it the default
 * sound of that type, and broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Extra names and actions share the class's full name as a prefix, so they cannot clash with
     * other components' keys.
     */
    private static final String PREFIX = "com.miritix.sfisoncwane.SetRingtoneService.";
    static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String ACTION_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing extra means a ringtone. Any value other than the three handled below sends
        // ERROR before anything is opened.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String directory;
        String flag;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.Media.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.Media.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.Media.IS_ALARM;
                break;
            default:
                broadcast(ACTION_ERROR);
                return;
        }
        // Stays ERROR unless a row was inserted and made the default. Any failure below is only
        // logged, and control falls through to the broadcast.
        String action = ACTION_ERROR;
        // The file keeps the last path segment of the track's uri, e.g. "tones/bell.mp3" gives
        // "bell.mp3".
        String name = new File(item.uri).getName();
        // The input is closed by try-with-resources whether or not the copy succeeds.
        try (InputStream in = open(item, folder)) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Marks the row as usable only for the chosen kind of sound.
            values.put(flag, true);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // MediaStore itself places the file from Android 10 on: it takes the folder and
                // the name, and the bytes go through the new row's URI.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // A null URI means the insert failed. Nothing is copied, and ERROR is sent.
                if (uri != null) {
                    copy(in, getContentResolver().openOutputStream(uri));
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // Before Android 10 the file is written straight into the public folder, which may
                // not exist yet.
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Cannot create " + dir);
                }
                File file = new File(dir, name);
                // The file is written before the insert, so the row points at a complete file.
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
            if (uri != null) {
                // Changing the system default can throw SecurityException without permission to
                // write settings. That exception is caught below, and ERROR is sent.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = ACTION_RINGTONE_SET;
            }
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
        }
        broadcast(action);
    }

    /** Asset tracks live under assets/<folder>/; any other track is read from its URL. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With folder "tones" and uri "bell.mp3", the asset path is "tones/bell.mp3". A null
            // or empty folder reads the uri from the assets root.
            String path = folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri;
            return getAssets().open(path);
        }
        // Any track that is not an asset must have a uri that java.net.URL accepts. A malformed
        // one throws MalformedURLException, an IOException, so ERROR is sent.
        return new URL(item.uri).openStream();
    }

    /** Copies in to out and closes out. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        // out is closed even if a read or write fails; in is left open for the caller to close.
        try (OutputStream output = out) {
            byte[] buffer = new byte[8192];
            // Copies 8 KB at a time until read returns -1 at end of stream.
            for (int n; (n = in.read(buffer)) != -1; ) {
                output.write(buffer, 0, n);
            }
        }
    }

    private void broadcast(String action) {
        Intent intent = new Intent(action);
        // A receiver's filter must list every category the intent carries, so receivers need
        // CATEGORY_DEFAULT in their filter to get this.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
