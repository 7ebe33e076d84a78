/*
 * Runs the same load, save, expand and cancel jobs against each screen's playlist manager; each is
 * a separate IntentService class found by name and reached through reflection. run() builds a
 * fresh manager, optionally sends CANCEL first, calls onHandleIntent directly and idles the main
 * looper; the receiver collects every broadcast in order and the first is returned for checking.
 * The current playlist is a static of each manager, set and read through setCurrentPlaylist and
 * getCurrentPlaylist, so setUp clears it and a test sets it before SAVE or EXPAND. The stub server
 * is started so that a remote .pls or .m3u entry can be expanded to its /live stream.
 */
package com.miritix.sfisoncwane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The three playlist managers' jobs, driven by their action intents as the screens send them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The extra names are shared by all managers, while the action and broadcast names start with
     * each manager's own getPrefix().
     */
    private static final String EXTRA = "com.miritix.sfisoncwane.PlaylistManager.extra.";
    private static final String FILENAME = "playlist.json";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // One run per screen; the name pattern labels each run with its screen.
        return Arrays.asList(new Object[][] {{"Audio542606"}, {"Audio542671"}, {"Audio543102"}});
    }

    private final String screen;
    private final Class<? extends IntentService> manager;
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private Application app;

    @SuppressWarnings("unchecked")
    public PlaylistManagerTest(String screen) throws Exception {
        this.screen = screen;
        // The class name is built from the screen, e.g. "Audio542671" gives
        // Audio542671_PlaylistManager, so the screen list and the classes must agree.
        manager = (Class<? extends IntentService>) Class.forName(
                "com.miritix.sfisoncwane." + screen + "_PlaylistManager");
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix() + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Starts each test with no current playlist in the manager's static.
        setCurrentPlaylist(null);
        StubServerProcess.start();

    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /**
     * A null type means a no-argument static method; invoke is given null as the target because
     * the methods are static.
     */
    private Object callStatic(String name, Class<?> type, Object arg) throws Exception {
        return type == null ? manager.getDeclaredMethod(name).invoke(null)
                : manager.getDeclaredMethod(name, type).invoke(null, arg);
    }

    private String prefix() throws Exception {
        return (String) callStatic("getPrefix", null, null);
    }

    private void setCurrentPlaylist(Playlist playlist) throws Exception {
        callStatic("setCurrentPlaylist", Playlist.class, playlist);
    }

    private Playlist currentPlaylist() throws Exception {
        return (Playlist) callStatic("getCurrentPlaylist", null, null);
    }

    private PlaylistStatus storedStatus() throws Exception {
        // readStatus takes a ContextWrapper, which the Application is.
        return (PlaylistStatus) callStatic("readStatus", ContextWrapper.class, app);
    }

    private Intent action(String name) throws Exception {
        return new Intent(prefix() + "action." + name, null, app, manager);
    }

    /**
     * Runs one intent through a new manager as the system would, with a cancel reaching it first
     * if asked; returns the first broadcast and leaves the others in received.
     */
    private Intent run(Intent intent, boolean cancelFirst) throws Exception {
        received.clear();
        // A new manager instance per job, so no state survives between runs apart from the statics
        // and saved files.
        IntentService service = Robolectric.buildService(manager, intent).create().get();
        if (cancelFirst) {
            // CANCEL arrives through onStartCommand before the job runs, as when it is queued
            // behind the job; the job then reports a cancelled status.
            service.onStartCommand(action("CANCEL"), 0, 1);
        }
        // onHandleIntent is run directly on the test thread, not on the IntentService's worker, so
        // the job is over when this returns.
        manager.getDeclaredMethod("onHandleIntent", Intent.class).invoke(service, intent);
        shadowOf(Looper.getMainLooper()).idle();
        // On failure the message lists whatever broadcasts did arrive.
        assertTrue(received.toString(), received.size() >= 1);
        return received.remove(0);
    }

    private void assertBroadcast(String name, PlaylistStatus status, Intent broadcast) throws Exception {
        assertEquals(prefix() + "broadcast." + name, broadcast.getAction());
        if (status != null) {
            assertEquals(status.name(), broadcast.getStringExtra(EXTRA + "STATUS"));
        }
    }

    private Intent expandIntent() throws Exception {
        Intent intent = action("EXPAND");
        for (String[] array : new String[][] {{"FILES", "files"}, {"TITLES", "titles"},
                {"DESCRIPTIONS", "descriptions"}, {"TRACK_TYPES", "types"}}) {
            // The four array ids are looked up by name, e.g. "Audio542606_track_files", so the
            // same intent suits every screen.
            intent.putExtra(EXTRA + array[0] + "_RES_ID", app.getResources().getIdentifier(
                    screen + "_track_" + array[1], "array", app.getPackageName()));
        }
        return intent.putExtra(EXTRA + "FILENAME", FILENAME);
    }

    /** The list as the screen hands it to its manager before EXPAND. */
    private Playlist screenPlaylist() {
        // No tracks are loaded: the list has only its id, folder and ALL_TRACKS, and EXPAND must
        // fill it from the resource arrays.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(screen, screen);
        expander.id = screen + "/playlist_0";
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        return expander.build();
    }

    private Intent load(long maxAge) throws Exception {
        return run(action("LOAD").putExtra(EXTRA + "FILENAME", FILENAME)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge), false);
    }

    @Test
    public void expandSavesAndALaterLoadReadsItBack() throws Exception {
        setCurrentPlaylist(screenPlaylist());
        // An autoplay in the audio service waits for this list, as after a download.
        AppHost host = new AppHost();
        // Before expanding, the audio service is asked to play this list's id with a LOAD
        // PendingIntent; it holds no such list, so it waits, and the later size check shows the
        // expanded list reached it.
        host.audioService.onStartCommand(new Intent(host.audioService.getPlayAction())
                .putExtra("com.miritix.sfisoncwane.extra.PLAYLIST_ID", screen + "/playlist_0")
                .putExtra("com.miritix.sfisoncwane.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 1, action("LOAD"), PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        // SAVE_AFTER_EXPANDING makes one job send PLAYLIST_EXPANDED and then PLAYLIST_SAVED, the
        // second left in received.
        Intent expanded = run(expandIntent().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true), false);
        assertBroadcast("PLAYLIST_EXPANDED", null, expanded);
        assertEquals(screen + "/playlist_0", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertBroadcast("PLAYLIST_SAVED", null, received.remove(0));
        assertEquals(PlaylistStatus.SAVED, storedStatus());
        String[] files = app.getResources().getStringArray(app.getResources().getIdentifier(
                screen + "_track_files", "array", app.getPackageName()));
        Playlist playlist = currentPlaylist();
        assertEquals(files.length, playlist.size());
        // A remote .pls or .m3u gives way to the live stream it names.
        String last = files[files.length - 1];
        // A remote playlist entry is replaced by the stream it names; any other last entry keeps
        // its URI unchanged.
        assertEquals(Playlist.isPlaylistFile(last) ? StubServerProcess.BASE + "/live" : last,
                playlist.getItemUri(files.length - 1));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        assertEquals(files.length, host.audioService.getPlaylist().size());
        host.close();

        setCurrentPlaylist(null);
        // With a 60 000 ms maximum age, the file just written is fresh.
        Intent loaded = load(60_000L);
        assertBroadcast("PLAYLIST_LOADED", null, loaded);
        assertEquals(PlaylistStatus.FRESH, storedStatus());
        assertEquals(playlist.getItemUri(files.length - 1), currentPlaylist().getItemUri(files.length - 1));
        assertEquals(screen, currentPlaylist().folder);
    }

    @Test
    public void loadReportsStaleMissingUnreadableAndNoFilename() throws Exception {
        // No file has been saved yet, so LOAD reports NOT_FOUND.
        assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND, load(0L));

        setCurrentPlaylist(screenPlaylist());
        assertBroadcast("PLAYLIST_SAVED", null, run(action("SAVE").putExtra(EXTRA + "FILENAME", FILENAME), false));
        File file = app.getFileStreamPath(FILENAME);
        // The file is made 90 000 000 ms (25 h) old; with a maximum age of 86 400 000 ms (24 h) it
        // is STALE, yet a maximum age of 0 loads the same file, so 0 sets no age limit.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 90_000_000L));
        assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE, load(86_400_000L));
        assertBroadcast("PLAYLIST_LOADED", null, load(0L));

        // Replacing the JSON with plain text makes the load fail as ERROR_LOADING, still sent as
        // PLAYLIST_NOT_LOADED.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("not json".getBytes());
        }
        assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING, load(0L));

        // LOAD without a FILENAME extra is a plain ERROR broadcast rather than
        // PLAYLIST_NOT_LOADED.
        assertBroadcast("ERROR", PlaylistStatus.ERROR_LOADING, run(action("LOAD"), false));
    }

    @Test
    public void saveAndExpandWithoutAPlaylistAreErrors() throws Exception {
        // setUp left no current playlist, so both jobs fail with their own statuses.
        assertBroadcast("ERROR", PlaylistStatus.ERROR_SAVING,
                run(action("SAVE").putExtra(EXTRA + "FILENAME", FILENAME), false));
        assertBroadcast("ERROR", PlaylistStatus.ERROR_EXPANDING, run(expandIntent(), false));
        // A failed expansion sets no playlist.
        assertNull(currentPlaylist());
    }

    @Test
    public void cancelStopsALoadAndAnExpansion() throws Exception {
        setCurrentPlaylist(screenPlaylist());
        // Saving first means the file exists, so the cancel is the only reason the following LOAD
        // fails.
        run(action("SAVE").putExtra(EXTRA + "FILENAME", FILENAME), false);
        assertBroadcast("ERROR", PlaylistStatus.CANCELLED_LOADING,
                run(action("LOAD").putExtra(EXTRA + "FILENAME", FILENAME), true));
        assertBroadcast("ERROR", PlaylistStatus.CANCELLED_EXPANDING, run(expandIntent(), true));
    }
}
