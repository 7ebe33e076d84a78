/*
 * Robolectric tests that hand SetRingtoneService an intent carrying an AudioItem, a folder and a
 * ringtone type, then check which local broadcasts come back. The helper calls onHandleIntent
 * itself on the test thread and then idles the main looper, so the list of collected actions is
 * complete when it returns. The success case downloads a WAV from the stub server for each of
 * three sound types and follows the new default URI through MediaStore to the file on disk. The
 * failure case expects a single error broadcast.
 */
package com.miritix.sfisoncwane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /** Runs the service on item as the screens start it and returns the actions it broadcast. */
    private List<String> setSound(AudioItem item, String folder, int type) {
        Application app = RuntimeEnvironment.getApplication();
        final List<String> actions = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        // Without the default category, a broadcast that carries it would not match, since every
        // category of an intent must also be in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);

        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.AUDIO_ITEM, item);
        intent.putExtra(SetRingtoneService.AUDIO_FOLDER, folder);
        intent.putExtra(SetRingtoneService.RINGTONE_TYPE, type);
        // The service is never started; onHandleIntent is called directly on the test thread, so
        // each call handles exactly this one intent.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers asynchronous broadcasts to receivers on the main looper,
        // so without idling it the list would come back empty.
        shadowOf(Looper.getMainLooper()).idle();
        return actions;
    }

    @Test
    public void copiesARemoteFileIntoThePublicFolderOfEachTypeAndMakesItTheDefault() throws Exception {
        // The FILE item's URL points at the stub server, which must be listening before the
        // service downloads from it.
        StubServerProcess.start();
        AudioItem item = new AudioItem(StubServerProcess.BASE + "/audio/bell.wav", "Bell", "",
                AudioItem.TrackType.FILE);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        Context context = RuntimeEnvironment.getApplication();
        // On a device the public folders are under external storage, where MediaStore puts files.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        for (int i = 0; i < types.length; i++) {
            assertEquals(List.of(SetRingtoneService.ACTION_RINGTONE_SET), setSound(item, "", types[i]));
            // MediaStore may rename the file; its row says where it is.
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
            try (Cursor row = context.getContentResolver().query(sound,
                    new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
                assertTrue(row.moveToFirst());
                File file = new File(row.getString(0));
                assertEquals(Environment.getExternalStoragePublicDirectory(folders[i]), file.getParentFile());
                // The stub's WAV has a 44-byte header, so more than 44 bytes means samples were
                // copied; a default 2 s tone at 8000 Hz is 16044 bytes.
                assertTrue(file + " holds the WAV", file.length() > 44);
            }
        }
    }

    @Test
    public void anItemItCannotReadIsAnError() {
        AudioItem item = new AudioItem("missing.wav", "Missing", "", AudioItem.TrackType.ASSET);
        assertEquals(List.of(SetRingtoneService.ACTION_ERROR),
                setSound(item, "NoSuchFolder", RingtoneManager.TYPE_RINGTONE));
    }
}
