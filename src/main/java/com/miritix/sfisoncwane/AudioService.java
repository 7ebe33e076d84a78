/*
 * Plays from one Playlist at a time with a single MediaPlayer, driven by intents with its
 * PLAY/PAUSE/STOP/PREVIOUS/NEXT actions. A new track releases the old player, picks a data source,
 * prepares asynchronously, and starts in onPrepared. Completion advances the list, and errors stop
 * playback and report the problem. Every state change is mirrored into the playlist and broadcast
 * locally with the player type. An autoplay for a list that is not loaded waits in the pending
 * fields until a manager calls onPlaylistLoaded. The cache service is bound for the service's
 * whole lifetime, so downloaded tracks play from their files.
 */
package com.miritix.sfisoncwane;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.IOException;

/**
 * Plays the screens' playlists with a MediaPlayer: an asset track from assets/&lt;folder&gt;/&lt;uri&gt;,
 * a downloaded track from its cached file, anything else from the network. The screens start it
 * with its actions and follow it through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing covers the time between prepareAsync and onPrepared. The player has no duration or
     * position yet.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.miritix.sfisoncwane.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA = PREFIX + "extra.";
    private static final String BROADCAST = PREFIX + "broadcast.";

    /** The running service, for the managers' hooks; read and written on the main thread only. */
    private static AudioService instance;

    /** Playback errors since a screen last set it to 0 (it does so with each new list or action). */
    public int errorCount;

    /**
     * Not owned here: managers create the list, and the service mutates its index, modes and
     * playbackState.
     */
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Set when the data source is chosen. It is true for a non-asset track with no cached file.
     */
    private boolean streaming;
    private boolean resumePlayback;
    /**
     * Kept from the last intent that carried PLAYER_TYPE and echoed in every state broadcast.
     */
    private int playerType;
    /** An autoplay waiting for its list to be loaded: the list's id, the track and its title. */
    private String pendingPlaylistId;
    /**
     * Used only while pendingPlaylistId is non-null.
     */
    private int pendingIndex;
    private String pendingTitle;
    /** The cache, bound while the service runs, that may hold a downloaded track's file. */
    private AudioCacheService cacheService;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Until this runs, cacheService is null and getCachedFile finds nothing, so a track
            // started early streams even if it is downloaded.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /** A manager loaded a playlist: a running service that waits for it takes it. */
    public static void onPlaylistLoaded(final Playlist playlist) {
        // Posted to the main looper because managers may call from other threads, while instance
        // and the pending fields are only touched on the main thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (instance != null && playlist != null && instance.pendingPlaylistId != null
                    && instance.pendingPlaylistId.equals(playlist.id)) {
                // Cleared before play so that a second load of the same list does not replay the
                // track.
                instance.pendingPlaylistId = null;
                instance.setPlaylist(playlist);
                instance.errorCount = 0;
                instance.play(instance.pendingIndex, instance.pendingTitle);
            }
        });
    }

    /**
     * A manager expanded a playlist: the list under that id has new tracks, so the uri → index maps
     * are dropped, and a service that waits for it takes it as a loaded one.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        // The map of indexes is cleared before the list is taken, so the pending track's index is
        // looked up in the expanded list.
        Playlist.clearCache();
        onPlaylistLoaded(playlist);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // BIND_AUTO_CREATE starts the cache service if it is not running. The binding ends in
        // onDestroy.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // The player is released before unbinding, so nothing plays on after the service is gone.
        releasePlayer();
        unbindService(cacheConnection);
        // Cleared only if this is still the registered instance, so a newer service's registration
        // is kept.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or action means there is nothing to do. START_NOT_STICKY keeps the system
        // from restarting the service after it is killed.
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        // A new command replaces an autoplay still waiting for its list.
        pendingPlaylistId = null;
        // The old value is the default, so intents without PLAYER_TYPE keep the current type.
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        switch (action) {
            case ACTION_PLAY:
                onPlay(intent);
                break;
            case ACTION_PAUSE:
                // Pausing in any other state is ignored. While Playing the player is always
                // non-null.
                if (state == PlaybackState.Playing) {
                    player.pause();
                    setState(PlaybackState.Paused);
                }
                break;
            case ACTION_STOP:
                stop();
                break;
            case ACTION_PREVIOUS:
                // When stopped, the list's position still moves, but nothing starts playing.
                if (playlist != null && playlist.previous() && state != PlaybackState.Stopped) {
                    playCurrent();
                }
                break;
            case ACTION_NEXT:
                if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)
                        && state != PlaybackState.Stopped) {
                    playCurrent();
                }
                break;
            default:
                break;
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays TRACK_INDEX of the list. An autoplay intent names its list by PLAYLIST_ID; when the
     * service holds another list it asks the manager to load that one (PLAYLIST_LOAD_INTENT) and
     * plays the track once onPlaylistLoaded brings it.
     */
    private void onPlay(Intent intent) {
        // -1 means the list's current track.
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        String title = intent.getStringExtra(EXTRA + "TITLE");
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        // An intent without PLAYLIST_ID always plays from the list already held.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // Without a load intent, a play request for another list is dropped and nothing plays.
            if (loadIntent != null) {
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                pendingTitle = title;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A load that can no longer be sent would never arrive, so the service stops
                    // waiting for it.
                    pendingPlaylistId = null;
                }
            }
            return;
        }
        play(index, title);
    }

    /**
     * Plays a track of the list: its current one for -1. The same track, paused, resumes and,
     * preparing or playing, goes on. With a title (an autoplay) the track is looked up by title
     * when the list has changed under the index.
     */
    private void play(int index, String title) {
        // With no list held, play requests are ignored.
        if (playlist == null) {
            return;
        }
        // Example: the intent asks for index 2 titled "B". Item 2 is now "C" and item 4 is "B", so
        // index 4 plays. If no item has that title, index 2 plays anyway.
        if (title != null && playlist.isValidIndex(index) && !title.equals(playlist.getItem(index).title)) {
            for (int i = 0; i < playlist.size(); i++) {
                if (title.equals(playlist.getItem(i).title)) {
                    index = i;
                    break;
                }
            }
        }
        // An out-of-range index leaves the current index unchanged, so -1 plays the current track.
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = playlist.getCurrentItem();
        // The same URI while preparing or playing returns without restarting. Only a paused player
        // is resumed.
        if (item != null && item.matches(currentItem) && state != PlaybackState.Stopped) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        playCurrent();
    }

    /** Starts the list's current track from its beginning. */
    private void playCurrent() {
        // The previous track's player is released first, so only one MediaPlayer exists at a time.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        // A list with no current track ends in Stopped and broadcasts that state.
        if (currentItem == null) {
            setState(PlaybackState.Stopped);
            return;
        }
        // The screens hear of the new track and its title before it is prepared, which can take a
        // while for a stream.
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            String cachedFile = getCachedFile(currentItem);
            // The source is chosen in order: an asset from the list's folder, then a downloaded
            // file, then the URI itself.
            streaming = !currentItem.isAsset() && cachedFile == null;
            if (currentItem.isAsset()) {
                // MediaPlayer lets the caller close the descriptor once setDataSource returns, so
                // try-with-resources closes it right away.
                try (AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + currentItem.uri)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                player.setDataSource(cachedFile != null ? cachedFile : currentItem.uri);
            }
            setState(PlaybackState.Preparing);
            // Preparation runs off the main thread. onPrepared or onError continues from here.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Failed asset opens and rejected data sources become a counted, reported error
            // instead of a crash.
            fail(String.valueOf(e.getMessage()));
        }
    }

    /** The cached file of a downloaded track, or null when the cache holds none for it. */
    String getCachedFile(AudioItem item) {
        // isDownloaded is true for any entry, so the entry's downloaded flag is checked as well.
        if (cacheService == null || !cacheService.isDownloaded(item.uri)
                || !cacheService.getItem(item.uri).downloaded) {
            return null;
        }
        String path = cacheService.getFilePath(item.uri);
        // A flag without a file on disk, for example when the file was deleted, falls back to
        // streaming.
        return new File(path).isFile() ? path : null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** At the end of a track the list moves on as its repeat and shuffle modes say, or stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // next decides from the list's repeat and shuffle modes. A false result means the list has
        // ended.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("MediaPlayer error " + what + " (" + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and advance the list.
        return true;
    }

    /**
     * Counts the error, stops and reports it with an ERROR broadcast, sent after the Stopped one
     * so that the screens' Stopped handling does not blank the message.
     */
    private void fail(String reason) {
        errorCount++;
        // The title is read before stop clears currentItem.
        String title = currentItem != null ? currentItem.title : "";
        stop();
        broadcast(new Intent(BROADCAST + "ERROR")
                .putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_unable_to_play, title, reason)));
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        // Sent on every change, including Stopped after an error, so screens can rely on it alone
        // to track the player.
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
    }

    private void broadcast(Intent intent) {
        // The category is added so that receivers filtering on CATEGORY_DEFAULT match the
        // broadcast.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The list to play from; the track playing goes on until an action starts another. */
    public void setPlaylist(Playlist playlist) {
        // The new list's index does not update currentItem. The next play, previous or next works
        // from the new list.
        this.playlist = playlist;
    }

    /** Whether playback may resume by itself after an interruption; the screens clear it. */
    public void setResumePlayback(boolean resume) {
        resumePlayback = resume;
    }

    /** The track being played or paused, null when stopped. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    /** Whether a track is prepared (playing or paused), so it has a duration and a position. */
    public boolean hasTrack() {
        // Preparing is excluded because the MediaPlayer has no valid duration or position until it
        // is prepared.
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Whether the track comes from the network, not from an asset or the cache. */
    public boolean isStreaming() {
        // The currentItem check makes a stale flag from a stopped track read as false.
        return currentItem != null && streaming;
    }

    /** In ms, -1 without a track. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    /** In ms, -1 without a track. */
    public int getCurrentPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);
            // Broadcast only after a seek on a prepared track. Calls in other states are ignored
            // without a broadcast.
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a list, the defaults OFF and SEQUENTIAL are reported.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Without a list, the mode is dropped. It is not kept for the next list.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
