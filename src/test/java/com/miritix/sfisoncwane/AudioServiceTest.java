/*
 * Drives AudioService under Robolectric by calling onStartCommand with the same action intents a
 * screen sends, then idling the main looper, and checks the result through the service's getters
 * and through the local broadcasts it sends. setUp registers one receiver for the five broadcast
 * actions, gives every remote track of Audio542671 a fake length in ShadowMediaPlayer, and reaches
 * the service instance through the binder an AppHost hands out. The receiver flattens each
 * broadcast into a string, and events() drains those strings, so each assertion sees only what
 * happened since the previous call. Track ends and player errors are reached by moving the main
 * looper's clock forward rather than by waiting.
 */
package com.miritix.sfisoncwane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The audio service driven by the intents the screens send it, seen through its binder and broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix shared by the service's names: broadcast actions are PFX + "broadcast." + name, and
     * extras are EXTRA + name.
     */
    private static final String PFX = "com.miritix.sfisoncwane.";
    private static final String EXTRA = PFX + "extra.";
    /**
     * Length in milliseconds that every fake media source reports; advancing the looper by exactly
     * this much makes a playing track finish.
     */
    private static final int DURATION = 1000;

    private final List<String> events = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Strips the broadcast prefix, so "com.miritix.sfisoncwane.broadcast.STATE_CHANGED" is
            // recorded as "STATE_CHANGED".
            String event = intent.getAction().substring((PFX + "broadcast.").length());
            // Extras are appended in this fixed order, not the order they were put, so a state
            // broadcast carrying STATE Playing and PLAYER_TYPE 0 always reads "STATE_CHANGED
            // Playing 0".
            for (String extra : new String[] {"STATE", "PLAYER_TYPE", "NOW_PLAYING_TEXT", "SEEK_POSITION",
                    "ERROR_MESSAGE"}) {
                if (intent.hasExtra(EXTRA + extra)) {
                    // The value is joined by its string form, so an enum state shows as its name
                    // and a position as its number.
                    event += " " + intent.getExtras().get(EXTRA + extra);
                }
            }
            events.add(event);
        }
    };
    private Application app;
    private AppHost host;
    private AudioService service;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(PFX + "broadcast." + b);
        }
        // An intent that carries categories matches only if the filter has them all, so broadcasts
        // sent with the default category still reach this receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // ShadowMediaPlayer can only play a data source it has media info for; each track gets
        // DURATION ms with a preparation delay of 0, so it starts as soon as the looper idles.
        for (String uri : app.getResources().getStringArray(R.array.Audio542671_track_files)) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        }
        host = new AppHost();
        // Forgets the service starts recorded so far, so that a later getNextStartedService call
        // returns only a start made during the test.
        shadowOf(app).clearStartedServices();
        Intent bind = new Intent(PFX + "audio.action.START", null, app, AudioService.class);
        // The tests act on the instance AppHost owns, taken from its binder's serviceRef, rather
        // than on a separately built service.
        service = (AudioService) ((ServiceBinder) host.audioService.onBind(bind)).serviceRef.get();
    }

    @After
    public void tearDown() {
        host.close();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /** The asset list of Audio542606: Bell, Chime, Gong. */
    private Playlist sounds() {
        return new Playlist.PlaylistExpander("Audio542606/playlist_0", "Audio542606").loadTracks(app,
                R.array.Audio542606_track_files, R.array.Audio542606_track_titles,
                R.array.Audio542606_track_descriptions, R.array.Audio542606_track_types).build();
    }

    /** The remote list of Audio542671 (Morning, Evening, Radio), handed to the service as a screen does. */
    private Playlist radio(Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio542671/playlist_0", "Audio542671");
        expander.repeatMode = repeat;
        expander.shuffleMode = shuffle;
        Playlist playlist = expander.loadTracks(app, R.array.Audio542671_track_files,
                R.array.Audio542671_track_titles, R.array.Audio542671_track_descriptions,
                R.array.Audio542671_track_types).build();
        service.setPlaylist(playlist);
        // errorCount is zeroed each time a list is handed over, which lets the failure test expect
        // exactly 1 and then 2.
        service.errorCount = 0;
        return playlist;
    }

    private void send(Intent intent) {
        // Calling onStartCommand directly, with flags 0 and start id 1, skips the system start;
        // idling then runs whatever the service posted, so broadcasts and state changes are
        // visible on return.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // A negative index adds no TRACK_INDEX or PLAYER_TYPE, as for pause, stop, next and
        // previous, which act on the current track.
        if (trackIndex >= 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex).putExtra(EXTRA + "PLAYER_TYPE", 0);
        }
        send(intent);
    }

    /** The broadcasts since the last call, as "ACTION extra". */
    private List<String> events() {
        // Copies before clearing, so a call whose result is ignored discards earlier noise before
        // the part under test.
        List<String> seen = new ArrayList<>(events);
        events.clear();
        return seen;
    }

    private void assertPlaying(Playlist playlist, int index) {
        assertTrue(service.isPlaying());
        assertEquals(index, playlist.getCurrentIndex());
        // Checks that the service's current item is the one the list's index points at, not only
        // that the index moved.
        assertTrue(playlist.getItem(index).matches(service.getCurrentItem()));
    }

    @Test
    public void playPauseResumeSeekAndStop() {
        Playlist playlist = radio(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        send(service.getPlayAction(), 1);
        // Playing index 1 of Morning, Evening, Radio gives the track change, then the text, then
        // Preparing and Playing, each state followed by player type 0.
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Evening",
                "STATE_CHANGED Preparing 0", "STATE_CHANGED Playing 0"), events());
        assertPlaying(playlist, 1);
        assertEquals("Evening", service.getNowPlayingText());
        assertEquals(DURATION, service.getDuration());
        assertTrue(service.isStreaming());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);

        send(service.getPauseAction(), -1);
        assertEquals(Arrays.asList("STATE_CHANGED Paused 0"), events());
        assertTrue(service.isPaused());
        // seekTo is called on the service, not sent as an intent, so the looper is idled by hand
        // before the POSITION_CHANGED broadcast can show.
        service.seekTo(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("POSITION_CHANGED 300"), events());
        // Play on the paused track resumes it where it is.
        send(service.getPlayAction(), 1);
        assertEquals(Arrays.asList("STATE_CHANGED Playing 0"), events());
        assertEquals(300, service.getCurrentPosition());

        send(service.getStopAction(), -1);
        assertEquals(Arrays.asList("STATE_CHANGED Stopped 0"), events());
        // Stopping drops the track: duration and position both read -1 and the text falls back to
        // the no_track string.
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        assertNull(service.getCurrentItem());
        assertEquals(-1, service.getDuration());
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatModeAndShuffle() {
        // On the three-track list, from index 1 next goes to 2; a second next stays on 2 unless
        // ALL_TRACKS wraps to 0; from 0, previous wraps to 2 only with ALL_TRACKS, else stays on
        // 0. ONE_TRACK acts like OFF here.
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            boolean round = mode == Playlist.RepeatMode.ALL_TRACKS;
            Playlist playlist = radio(mode, Playlist.ShuffleMode.SEQUENTIAL);
            send(service.getPlayAction(), 1);
            send(service.getNextAction(), -1);
            assertPlaying(playlist, 2);
            send(service.getNextAction(), -1);
            assertPlaying(playlist, round ? 0 : 2);
            send(service.getPlayAction(), 0);
            send(service.getPreviousAction(), -1);
            assertPlaying(playlist, round ? 2 : 0);
            send(service.getPreviousAction(), -1);
            assertPlaying(playlist, round ? 1 : 0);
        }

        Playlist shuffled = radio(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SHUFFLE);
        send(service.getPlayAction(), 0);
        Set<String> heard = new HashSet<>();
        // Each URI is recorded before the next step; assertPlaying is passed the list's own index,
        // so it checks only that the item and the service agree.
        for (int i = 0; i < 3; i++) {
            heard.add(service.getCurrentItem().uri);
            send(service.getNextAction(), -1);
            assertPlaying(shuffled, shuffled.getCurrentIndex());
        }
        // The shuffled order plays each track once, then goes round to the first.
        assertEquals(3, heard.size());
        assertEquals(0, shuffled.getCurrentIndex());
    }

    @Test
    public void theEndOfATrackMovesOnAsTheRepeatModeSays() {
        Playlist playlist = radio(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        send(service.getPlayAction(), 1);
        // With OFF, the end of track 1 moves on to 2; Radio is the last track, so its end stops
        // the service and leaves no item.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
        assertPlaying(playlist, 2);
        events();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
        assertEquals(Arrays.asList("STATE_CHANGED Stopped 0"), events());
        assertNull(service.getCurrentItem());

        // With ONE_TRACK, the end of track 2 replays it with the same four broadcasts as a fresh
        // play.
        playlist = radio(Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL);
        send(service.getPlayAction(), 2);
        events();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Radio",
                "STATE_CHANGED Preparing 0", "STATE_CHANGED Playing 0"), events());
        assertPlaying(playlist, 2);

        // With ALL_TRACKS, the end of the last track, index 2, wraps round to index 0.
        playlist = radio(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL);
        send(service.getPlayAction(), 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
        assertPlaying(playlist, 0);
    }

    @Test
    public void aFailingSourceIsCountedAndReported() {
        Playlist playlist = radio(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        // addException makes setting this data source throw, so the play fails at once: a Stopped
        // state, then an ERROR naming the title and the exception's message.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getItemUri(0)), new IOException("refused"));
        send(service.getPlayAction(), 0);
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Morning",
                "STATE_CHANGED Stopped 0", "ERROR Unable to play Morning: refused"), events());
        assertEquals(1, service.errorCount);
        assertTrue(service.isStopped());

        // An error the player reports while it plays counts too.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(DURATION, 0);
        // The fake player reports error 1 with extra -1004 at 500 ms into playback; both numbers
        // appear in the service's message.
        info.scheduleErrorAtOffset(500, 1, -1004);
        // Registering new info for Evening's URI replaces what setUp gave it, so only this play
        // carries the scheduled error.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playlist.getItemUri(1)), info);
        send(service.getPlayAction(), 1);
        events();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(Arrays.asList("STATE_CHANGED Stopped 0",
                "ERROR Unable to play Evening: MediaPlayer error 1 (-1004)"), events());
        assertEquals(2, service.errorCount);
    }

    @Test
    public void autoplayOfAListTheServiceDoesNotHoldWaitsForTheManagersLoad() throws Exception {
        // The radio list is saved to a file, then the service is given a different list, so the
        // play intent names a playlist id the service does not hold.
        Playlist saved = radio(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        new Playlist.PlaylistFile(saved).save(app, "Audio542671_playlist.json");
        Playlist sounds = sounds();
        service.setPlaylist(sounds);

        // The intent AudioCacheService fires after the download, as the screens build it.
        Intent load = Audio542671_PlaylistManager.createLoadIntent(app, "Audio542671_playlist.json");
        // The play carries the saved list's id and a PendingIntent for the manager's load; since
        // the service holds another list, it stays stopped, keeps the sounds list and starts the
        // load instead.
        send(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1).putExtra(EXTRA + "PLAYER_TYPE", 0)
                .putExtra(EXTRA + "PLAYLIST_ID", saved.id)
                .putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio542671_PlaylistManager.getPrefix())
                .putExtra(EXTRA + "TITLE", "Evening")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE)));
        assertTrue(service.isStopped());
        assertTrue(sounds.isIdentical(service.getPlaylist()));

        // The load is run by hand through the manager's onHandleIntent; after idling, the service
        // has the loaded list and plays track 1 as the first intent asked.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), started.getAction());
        Audio542671_PlaylistManager manager = Robolectric.buildService(
                Audio542671_PlaylistManager.class, started).create().get();
        manager.onHandleIntent(started);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(saved.id, service.getPlaylist().id);
        assertPlaying(service.getPlaylist(), 1);
        assertEquals("Evening", service.getNowPlayingText());
        assertTrue(service.isStreaming());
    }

    @Test
    public void anAssetTrackPlaysFromTheAssetsOfItsListsFolder() throws IOException {
        // Closing a FileDescriptor under Robolectric on JDK 17 needs --add-opens java.base/java.io.
        // Each openFd gives a new descriptor: the asset is known by where it starts in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Registering the same asset's descriptor under its "asset@offset" key lets whatever
        // descriptor the service opens for chime.wav find this media info.
        try (AssetFileDescriptor fd = app.getAssets().openFd("Audio542606/chime.wav")) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(),
                    fd.getStartOffset(), fd.getLength()), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        }
        Playlist playlist = sounds();
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 1);
        assertPlaying(playlist, 1);
        assertEquals("Chime", service.getNowPlayingText());
        // A track played from the assets is not streaming, unlike the remote tracks of
        // Audio542671.
        assertFalse(service.isStreaming());
    }
}
