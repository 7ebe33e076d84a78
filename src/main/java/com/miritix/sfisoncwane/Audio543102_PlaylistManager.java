/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each outcome
 * as a local broadcast. Every step also writes a status to shared preferences, so other components
 * can check progress through the static is… helpers. LOAD reads a playlist file, rejects it as
 * STALE when it is older than a maximum age, and on success stores it in the static current
 * playlist. EXPAND builds a new playlist from four string-array resources plus the current
 * playlist's settings, and may then save it; SAVE writes the current playlist to a file. Cancel
 * requests are handled on the main thread in onStartCommand and set volatile flags that the worker
 * thread checks after each long step.
 */
package com.miritix.sfisoncwane;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio543102_PlaylistManager extends IntentService {
    /**
     * Set in onCreate, which the service lifecycle runs before any onHandleIntent, so every
     * broadcast helper can use it without a null check.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Returned unchanged by getPrefix.
     */
    public static final String PREFIX = "com.miritix.sfisoncwane.Audio543102.PlaylistManager.";

    /**
     * Shared-preferences file that holds only the persisted status, under KEY_STATUS.
     */
    private static final String PREFERENCES_NAME = "com.miritix.sfisoncwane.Audio543102.PlaylistManager";

    private static final String KEY_STATUS = "STATUS";

    public static final String ACTION_LOAD = "com.miritix.sfisoncwane.Audio543102.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.miritix.sfisoncwane.Audio543102.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.miritix.sfisoncwane.Audio543102.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.miritix.sfisoncwane.Audio543102.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.miritix.sfisoncwane.Audio543102.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.miritix.sfisoncwane.Audio543102.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.miritix.sfisoncwane.Audio543102.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED ="com.miritix.sfisoncwane.Audio543102.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR ="com.miritix.sfisoncwane.Audio543102.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_STATUS = "com.miritix.sfisoncwane.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.miritix.sfisoncwane.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.miritix.sfisoncwane.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.miritix.sfisoncwane.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.miritix.sfisoncwane.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.miritix.sfisoncwane.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.miritix.sfisoncwane.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.miritix.sfisoncwane.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.miritix.sfisoncwane.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Volatile because the worker thread writes it through setStatus and onDestroy reads it on the
     * main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    /**
     * Replaced by each load or save and read from the main thread by onStartCommand and onDestroy,
     * hence volatile.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so it outlives a single service instance; it is set by the loaded and expanded
     * broadcasts or by setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Only onStartCommand sets this, and nothing clears it, so it stays true for the rest of this
     * instance.
     */
    private volatile boolean cancelled;

    public Audio543102_PlaylistManager() {
        super("Audio543102_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist (it requires maxAge > 0), so a
     * file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio543102_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

        @Override
        public void onCreate() {
                super.onCreate();

                broadcaster = LocalBroadcastManager.getInstance(this);
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
                // onStartCommand runs on the main thread before the intent is queued, so a cancel
                // takes effect while a job is running instead of waiting behind it.
                if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
                        cancelled = true;

                        if (playlistFile != null) {
                           // loadPlaylist and the LOAD branch check isCancelled on this file once
                           // load returns.
                           playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                         }

                          if (playlistExpander != null) {
                             playlistExpander.cancel();
                            }
                        stopSelf();
                    }
                // The super call still queues every intent, including CANCEL, which onHandleIntent
                // then ignores.
                return super.onStartCommand(intent, flags, startId);
            }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // Persisted before any work starts, so isLoadingOrExpanding returns true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to a maximum age of one day
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null filename produces an error broadcast with no filename extra; an empty one
                // includes the empty string.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is tested before the result, so a cancel overrides even a
                    // playlist that loaded, and the FRESH status that loadPlaylist set is
                    // replaced.
                    if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) ||
                            ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }

                    else if (playlist != null) {
                        // This also makes the loaded playlist the current one.
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        // The status sent here is whatever loadPlaylist left, such as STALE,
                        // NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing loaded.
                        Intent broadcast = new Intent();

                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);

                        broadcaster.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the static current playlist, so a successful load or
                // setCurrentPlaylist must come first; otherwise the branch at the end broadcasts
                // ERROR_EXPANDING with no ids.
                Playlist playlist = getCurrentPlaylist();
                Playlist expandedPlaylist = null;

                if (playlist != null) {
                    String playlistId = playlist.id;

                    // The ids default to 0, which Resources.getStringArray rejects with
                    // NotFoundException, so callers must supply all four.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes this test, so shouldSave can be true;
                    // savePlaylist then rejects the null name and broadcasts ERROR_SAVING after
                    // EXPANDED.
                    boolean shouldSave = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // Kept in a field rather than a local so that onStartCommand and
                            // onDestroy can cancel it mid-expansion.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);

                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Playback settings are copied over so the expanded playlist keeps
                                // the origin, shuffle, repeat and owner of the source.
                                playlistExpander.origin = playlist.origin;
                                playlistExpander.shuffleMode = playlist.shuffleMode;
                                playlistExpander.repeatMode = playlist.repeatMode;
                                playlistExpander.ownerClassName = playlist.ownerClassName;

                                // The four arrays are passed to expandTracks together, in this
                                // order.
                                expandedPlaylist = playlistExpander.expandTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }


                    // The expander's cancel state is checked before its result, so a cancel during
                    // expandTracks reports CANCELLED_EXPANDING even if build returned a playlist.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, then the broadcast replaces the current
                        // playlist, so a later SAVE writes the expanded version.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);

                        // Status then goes from EXPANDED to SAVING and on to SAVED or
                        // ERROR_SAVING, each followed by its own broadcast.
                        if (shouldSave) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever the current playlist holds; if there is none, savePlaylist
                // reports ERROR_SAVING.
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public void onDestroy() {
        // A file that is loading or saving is marked cancelled unless the status is SAVING, which
        // leaves a save in progress free to run on.
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null) &&
                (playlistFile.isLoading() || playlistFile.isSaving())) {
            playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }

        if ((playlistExpander != null) &&
                (playlistExpander.isRunning() || playlistExpander.isFinished())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Returns null on every path except a fresh read: a stale, missing, failed or cancelled file,
     * or an IOException. currentTime is taken before load so that time spent loading does not
     * count toward the age.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile != null) {
            try {
                long currentTime = System.currentTimeMillis();

                playlistFile.load(this, filename);

                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    long ageOfPlaylist = currentTime - playlistFile.lastModified;

                    // Example: with maxAge 86400000 and a file modified 172800000 ms ago, the age
                    // exceeds the limit and the result is STALE. A negative age, meaning a
                    // timestamp later than now, is also treated as stale.
                    if ((maxAge > 0L) && ((ageOfPlaylist < 0L) || (ageOfPlaylist > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.read(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears about the playlist here, but it becomes current only
                        // when broadcastPlaylistLoaded runs.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Validates its input, then replaces playlistFile with one that wraps the playlist, so cancel
     * and onDestroy now act on this save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else if (playlist != null) {
            setStatus(PlaylistStatus.SAVING);

            playlistFile = new Playlist.PlaylistFile(playlist);

            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    // SAVED is set only after save returns without an IOException, and the saved
                    // broadcast follows it.
                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(filename);

                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been written yet. Stored values come only from putStatus
     * via name(), so valueOf can map them back to the enum.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences =
                contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if ((preferences != null) && preferences.contains(KEY_STATUS)) {
            result = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }


    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Updates the in-memory copy for broadcastError and the persisted copy for the static readers;
     * callers must set the status before broadcasting an error.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(KEY_STATUS, status);
    }


    /**
     * currentPlaylist is assigned before sending, so a receiver that calls getCurrentPlaylist sees
     * the new playlist.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent broadcast = new Intent();

            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                currentPlaylist = playlist;

            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcaster.sendBroadcast(broadcast);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent();

            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                currentPlaylist = playlist;

            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcaster.sendBroadcast(broadcast);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Carries the status name current at call time, and adds the filename and playlist id extras
     * only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * commit writes synchronously, so a status set on the worker thread is already stored when
     * readStatus is next called from another component.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (preferences != null) {
            String name = status.name();

            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(key, name).commit();
            }
        }
    }

    /**
     * Static accessor shared by every instance and by callers outside the service; it is null
     * until something loads, expands or sets a playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio543102_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    /**
     * Reads the persisted status rather than the field, so it works without a running instance and
     * reflects the last status any instance wrote.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.EXPANDING;
    }
    /**
     * True during a SAVE and during a save that follows an expansion, since both persist SAVING.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
}
