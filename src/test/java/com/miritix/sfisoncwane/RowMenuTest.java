/*
 * Runs once per screen: it opens the screen with stub tracks and the stub server, then
 * long-presses rows and picks context-menu entries by group id. The checks cover the track info
 * dialog and its fetch of a live stream's status, setting a ringtone, alarm or notification sound
 * through the write-settings and storage permission steps, sharing, and the cache and playback
 * entries. setUp gives every test a fresh AppHost and launched screen, and each pick settles the
 * host before anything is asserted. Row indices come from the parameters, so one test body also
 * covers screens that have no cacheable file or no live stream.
 */
package com.miritix.sfisoncwane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A long press on a row and an entry of its menu, on each screen. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class RowMenuTest {

    /**
     * Group ids of the context-menu entries picked by name here; cacheAndPlaybackEntries passes
     * its cache and playback groups as bare numbers.
     */
    private static final int TRACK_INFO = 6;
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 3;
    private static final int SHARE = 4;

    /** Screen, then its rows: a file to set as a sound, a cacheable file (-1: none), the live stream (-1: none). */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Audio542606 has neither a cacheable row nor a live row, so its sound row stands in for a
        // stream in the track info test, and cacheAndPlaybackEntries expects that row to offer no
        // group-12 entry.
        return Arrays.asList(new Object[][] {
            {"Audio542606", 1, -1, -1}, {"Audio542671", 0, 0, 2}, {"Audio543102", 0, 1, 2}});
    }

    private final Class<? extends Activity> screen;
    private final int soundRow;
    private final int cacheRow;
    private final int liveRow;
    private AppHost host;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public RowMenuTest(String screen, int soundRow, int cacheRow, int liveRow) throws Exception {
        // asSubclass throws if the named class is not an Activity, so a bad parameter fails at
        // construction rather than at launch.
        this.screen = Class.forName("com.miritix.sfisoncwane." + screen).asSubclass(Activity.class);
        this.soundRow = soundRow;
        this.cacheRow = cacheRow;
        this.liveRow = liveRow;
    }

    @Before
    public void setUp() throws Exception {
        // The stub server and the registered track durations are in place before the screen
        // launches, and external storage reads as mounted, so each sound entry starts from a
        // working state.
        StubServerProcess.start();
        host = new AppHost();
        host.registerTracks(ScreenTest.DURATION);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        start();
    }

    @After
    public void tearDown() {
        // setUp always launches the screen, so controller is set here; the activity is wound down
        // before its host closes.
        controller.pause().stop().destroy();
        host.close();
    }

    private void start() throws Exception {
        controller = host.launch(screen);
        activity = controller.get();
        host.settle();
    }

    private View row(int index) {
        // findViewByPosition gives null for a row that is not laid out; the h900dp qualifier gives
        // the screen room to lay out the rows these tests use.
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(index);
    }

    private AudioItem item(int index) {
        return ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(index);
    }

    /** Opens the row's context menu and selects the entry of that group; false when there is none. */
    private boolean select(int index, int group) {
        // A fresh ContextMenuBuilder is filled by the row's own context-menu creation, as a long
        // press would fill it, and only the first entry of the matching group is selected.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem entry = menu.getItem(i);
            if (entry.getGroupId() == group) {
                activity.onContextItemSelected(entry);
                return true;
            }
        }
        return false;
    }

    /** Selects the entry and lets what it starts run. */
    private boolean pick(int index, int group) throws Exception {
        boolean found = select(index, group);
        host.settle();
        return found;
    }

    /**
     * Closes the track info dialog with its button. Robolectric prepares a managed dialog only when
     * it creates it, so the dialog is also removed, to be created and prepared again as a device
     * prepares it on each showing.
     */
    private void closeTrackInfo() throws Exception {
        clickPositive();
        activity.removeDialog(2);
    }

    private void clickPositive() throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    private String dialogText(int id) {
        // Reads from the most recently created dialog, so it must follow the pick that opened the
        // dialog being checked.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoShowsTheItemAndWhatItsFetcherFound() throws Exception {
        // Track info on an ordinary row shows the item's own title and description.
        assertTrue(pick(soundRow, TRACK_INFO));
        assertEquals(item(soundRow).title, dialogText(R.id.title_text));
        assertEquals(item(soundRow).description, dialogText(R.id.description_text));
        closeTrackInfo();
        if (liveRow < 0) {
            // Audio542606 lists no live stream: its row stands for one.
            item(soundRow).type = AudioItem.TrackType.LIVE_STREAM;
            unreadableStatusPageIsNotFetchedAgain(soundRow);
            return;
        }
        assertTrue(pick(liveRow, TRACK_INFO));
        // For a live row, the title gains the stream name the stub server reports after a blank
        // line, and the status lines come from the same server; only the listener count between
        // them goes unchecked.
        assertEquals(item(liveRow).title + "\n\nStub Radio - Tone", dialogText(R.id.title_text));
        String status = dialogText(R.id.shoutcast_text);
        assertTrue(status, status.startsWith("Stream is online\nListeners: "));
        assertTrue(status, status.endsWith("\nMaximum listeners: 32\nBitrate: 64 kbps"));
        closeTrackInfo();

        // Cancelling the progress dialog cancels the fetch from a server that does not answer:
        // no track info follows.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Port 0 takes a free loopback port; nothing ever accepts or answers on this socket,
            // so a connection waits in its backlog and the fetch hangs until it is cancelled.
            item(liveRow).uri = "http://localhost:" + silent.getLocalPort() + "/live";
            // Clearing the dialog record makes the next getLatestDialog return the progress dialog
            // that this pick opens.
            ShadowDialog.reset();
            assertTrue(pick(liveRow, TRACK_INFO));
            Dialog progress = ShadowDialog.getLatestDialog();
            progress.cancel();
            host.settle();
            // An identity check: the progress dialog is still the latest one, so no track info
            // dialog was created after the cancel.
            assertTrue(ShadowDialog.getLatestDialog() == progress);
        }

        unreadableStatusPageIsNotFetchedAgain(liveRow);
    }

    /**
     * A live stream whose status page cannot be read; a second Track info on its row fetches
     * nothing (a fetch would now wait on a server that never answers) and shows the item alone.
     */
    private void unreadableStatusPageIsNotFetchedAgain(int row) throws Exception {
        int port;
        // Binding port 0 and closing it at once leaves a port with nothing listening, so the first
        // fetch fails straight away.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        item(row).uri = "http://localhost:" + port + "/live";
        ShadowToast.reset();
        pick(row, TRACK_INFO);
        // Audio542671 is expected to report the unreadable page with a toast, and Audio542606 with
        // a dialog showing the title and an empty status; for Audio542606 nothing is checked after
        // this first pick.
        if (screen == Audio542671.class) {
            assertEquals("No track info", ShadowToast.getTextOfLatestToast());
        } else if (screen == Audio543102.class) {
            assertEquals(item(row).title, dialogText(R.id.title_text));
            assertEquals("", dialogText(R.id.shoutcast_text));
            closeTrackInfo();
        }
        // Reopening the same port as a silent listener means a new fetch would hang, so the dialog
        // appearing at once with an empty status shows that no fetch was made.
        try (ServerSocket silent = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            assertTrue(pick(row, TRACK_INFO));
            assertEquals(item(row).title, dialogText(R.id.title_text));
            assertEquals("", dialogText(R.id.shoutcast_text));
        }
    }

    @Test
    public void setAsSoundAsksForBothPermissionsThenSetsIt() throws Exception {
        // Kept as a Context for the RingtoneManager lookups below.
        Context context = activity;
        AppOpsManager ops = activity.getSystemService(AppOpsManager.class);
        // Write-settings starts denied, so the ringtone pick must go through its dialog and the
        // system settings screen before anything is written.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        assertTrue(pick(soundRow, RINGTONE));
        clickPositive();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // Allowing the op and then delivering the settings result resumes the flow, which next
        // asks for external storage writing; denying that under request code RINGTONE must leave
        // the ringtone unset.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(RINGTONE, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        host.settle();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));

        // With storage granted and the public directory pointed at external storage, the alarm
        // pick sets the alarm sound without any further dialog.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        assertTrue(pick(soundRow, ALARM));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));

        if (liveRow >= 0) {
            // A live row is refused as a notification sound with a toast.
            pick(liveRow, NOTIFICATION);
            assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
        }
        // Unmounted storage turns the notification pick into a toast and leaves the notification
        // sound unset.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        pick(soundRow, NOTIFICATION);
        assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));

        // On a device with no phone, the row's menu offers no ringtone entry at all, so select
        // finds nothing.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(pick(soundRow, RINGTONE));
    }

    @Test
    public void shareARow() throws Exception {
        // The row's share entry starts an activity whose text matches ScreenTest.listeningTo for
        // that row's item.
        assertTrue(pick(soundRow, SHARE));
        assertEquals(ScreenTest.listeningTo(item(soundRow)),
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    private String rowState(int index) {
        return ((TextView) row(index).findViewById(R.id.row_state)).getText().toString();
    }

    @Test
    public void cacheAndPlaybackEntries() throws Exception {
        AudioService player = host.audioService;
        // Screens with a cacheable row use the row after it for the playback entries; Audio542606
        // uses its sound row.
        int playRow = cacheRow >= 0 ? cacheRow + 1 : soundRow;
        if (cacheRow < 0) {
            // Without a cacheable row, the group-12 entry is absent from the menu.
            assertFalse(pick(playRow, 12));
        } else {
            String uri = item(cacheRow).uri;
            AudioCacheService cache = host.cacheService;
            // A cancel picked while the download waits reaches the downloader.
            assertTrue(select(cacheRow, 12));
            // select does not settle, so the download from group 12 is still waiting when group 13
            // is picked; host.ran records the cancel action by name.
            assertTrue(pick(cacheRow, 13));
            assertTrue(host.ran.contains("com.miritix.sfisoncwane.FileDownloader.action.CANCEL"));
            // Picked again with settling, group 12 completes: the file exists at the cache path
            // and the cache item is flagged downloaded.
            assertTrue(pick(cacheRow, 12));
            File file = new File(cache.getFilePath(uri));
            assertTrue(file.isFile());
            assertTrue(cache.getItem(uri).downloaded);
            // The next start's CacheSyncTask pass keeps the flag for a file that is there and
            // drops it for one that has gone; the row shows it.
            assertTrue(file.delete());
            // Pausing, stopping, restarting and resuming the same controller gives the screen the
            // next start described above without creating a new activity.
            controller.pause().stop();
            controller.restart().resume();
            host.settle();
            assertFalse(cache.getItem(uri).downloaded);
            assertEquals("", rowState(cacheRow));

            // Group 11 brings the file back and plays the cached row from that file rather than
            // streaming it.
            assertTrue(pick(cacheRow, 11));
            assertTrue(file.isFile());
            assertTrue(player.isPlaying());
            assertEquals(cacheRow, player.getPlaylist().getCurrentIndex());
            assertFalse(player.isStreaming());
            // Group 17 stops playback, after which the row state reads Downloaded; group 19 then
            // deletes the file and returns the cache item to READY.
            assertTrue(pick(cacheRow, 17));
            assertEquals("Downloaded", rowState(cacheRow));
            assertTrue(pick(cacheRow, 19));
            assertFalse(file.exists());
            assertEquals(CacheItem.DownloadState.READY, cache.getItem(uri).state);
        }
        // On playRow, group 14 plays it, 16 pauses it, 18 returns to position 0 after the seek to
        // 5000 ms, 15 resumes and 17 stops.
        assertTrue(pick(playRow, 14));
        assertTrue(player.isPlaying());
        assertEquals(playRow, player.getPlaylist().getCurrentIndex());
        assertTrue(pick(playRow, 16));
        assertTrue(player.isPaused());
        assertEquals("Paused", rowState(playRow));
        player.seekTo(5_000);
        assertTrue(pick(playRow, 18));
        assertEquals(0, player.getCurrentPosition());
        assertTrue(pick(playRow, 15));
        assertTrue(player.isPlaying());
        assertTrue(pick(playRow, 17));
        assertTrue(player.isStopped());
    }
}
