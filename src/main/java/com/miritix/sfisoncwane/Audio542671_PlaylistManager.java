/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome as a local broadcast and records progress in a status value kept both in
 * a volatile field and in private shared preferences. A load reads a playlist file, can reject it
 * as stale, and makes the result the shared static current playlist. An expand builds a new
 * playlist from four string-array resources using the current playlist's settings, then can save
 * it; a save writes the current playlist to a file. A cancel request is handled in onStartCommand
 * on the main thread, setting flags that the worker checks after loading or expanding.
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

public class Audio542671_PlaylistManager extends IntentService {
	/**
	 * Written only by a cancel request in onStartCommand on the main thread and read on the worker
	 * thread; volatile makes that write visible across threads. Nothing here resets it, so it
	 * stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * This field and the next hold the latest in-flight expander and file so that onStartCommand
	 * and onDestroy can cancel them from another thread; each request replaces them.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistFile playlistFile;
	/**
	 * In-memory copy of the last value passed to setStatus; broadcastError and the not-loaded
	 * broadcast send this value, so the matching status must be set before they are called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;

	/**
	 * Static, so it outlives any single service instance; a successful load or expansion replaces
	 * it and expand and save read it, so a save after an expand writes the expanded playlist.
	 */
	private static Playlist currentPlaylist = null;

	static final String ACTION_CANCEL = "com.miritix.sfisoncwane.Audio542671.PlaylistManager.action.CANCEL";
	static final String ACTION_EXPAND = "com.miritix.sfisoncwane.Audio542671.PlaylistManager.action.EXPAND";
	static final String ACTION_LOAD = "com.miritix.sfisoncwane.Audio542671.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE = "com.miritix.sfisoncwane.Audio542671.PlaylistManager.action.SAVE";
	private static final String BROADCAST_ERROR = "com.miritix.sfisoncwane.Audio542671.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.miritix.sfisoncwane.Audio542671.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.miritix.sfisoncwane.Audio542671.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.miritix.sfisoncwane.Audio542671.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.miritix.sfisoncwane.Audio542671.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.miritix.sfisoncwane.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME = "com.miritix.sfisoncwane.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.miritix.sfisoncwane.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.miritix.sfisoncwane.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.miritix.sfisoncwane.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.miritix.sfisoncwane.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.miritix.sfisoncwane.PlaylistManager.extra.STATUS";
	private static final String EXTRA_TITLES_RES_ID = "com.miritix.sfisoncwane.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.miritix.sfisoncwane.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Name of the private preferences file whose STATUS key holds the enum name written by
	 * saveStatus and read by readStatus.
	 */
	private static final String PLAYLIST_SHARED_PREFS = "com.miritix.sfisoncwane.Audio542671.PlaylistManager";
	private static final String PREFIX = "com.miritix.sfisoncwane.Audio542671.PlaylistManager.";

	private static final String STATUS = "STATUS";

	public Audio542671_PlaylistManager() {
		super("Audio542671_PlaylistManager");
	}

	/**
	 * Puts an explicit max age of 0, which loadPlaylist treats as no age limit, whereas a load
	 * intent without this extra gets the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD,
										null,
										context,
										Audio542671_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns null when the file is missing, unreadable or stale, and the status field says which.
	 * It also returns null when the playlist file reports cancelled or failed after load, and that case
	 * leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// Taken before the load, so a file modified during loading gives a negative age
				// and counts as stale when an age limit applies.
				long now = System.currentTimeMillis();

				playlistFile.load(this, filename);

				// Here no status is written, so a failed but not cancelled load reaches the
				// not-loaded broadcast still carrying the LOADING status set in onHandleIntent.
				if (playlistFile.isCancelled() || playlistFile.isFailed()) {
					return playlist;
				}

				long age = now - playlistFile.lastModified;
				// With maxAge 86400000 and a file modified 25 hours ago, age is 90000000, which
				// exceeds maxAge, so the result is STALE; with maxAge 0 the check is skipped
				// entirely.
				if (maxAge > 0L && (age < 0L || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
				}

				playlist = playlistFile.read(this);
				setStatus(PlaylistStatus.FRESH);

				// AudioService is told here, before onHandleIntent runs its cancel check, so it
				// can receive a playlist whose load is then reported as cancelled.
				AudioService.onPlaylistLoaded(playlist);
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
	 * Returns UNKNOWN when no status has been stored; otherwise it converts the stored name back
	 * to the enum with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPreferences =
				context.getSharedPreferences(PLAYLIST_SHARED_PREFS,
											 Context.MODE_PRIVATE);
		if (sharedPreferences != null &&
				sharedPreferences.contains(STATUS)) {
			status = PlaylistStatus.valueOf(
					sharedPreferences.getString(STATUS,
									PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getPrefix() {
		return PREFIX; //$NON-NLS-1$
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename ends in ERROR_SAVING with an error broadcast;
	 * otherwise the status goes from SAVING to SAVED, or to ERROR_SAVING if save throws.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null ||
				filename == null ||
				"".equals(filename)) { //$NON-NLS-1$
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistFile(playlist);
		if (playlistFile != null) {
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so other components calling readStatus right after see the
		// new value.
		saveStatus(STATUS, status);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		this.broadcaster.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences sharedPrefs =
				getSharedPreferences(PLAYLIST_SHARED_PREFS,
									 Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell the failure kind apart, for example
		// CANCELLED_LOADING from ERROR_EXPANDING.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		this.broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return Audio542671_PlaylistManager.currentPlaylist;
	}
	

	/**
	 * This and the next two helpers read the persisted status rather than the field, so they
	 * report the last state written even when no service instance is running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean expanding = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.EXPANDING) {
			expanding = true;
		}

		return expanding;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		boolean loadingOrExpanding = false;
		PlaylistStatus status = readStatus(contextWrapper);

		if (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING) {
			loadingOrExpanding = true;
		}

		return loadingOrExpanding;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		boolean savingOrExpanding = false;
		PlaylistStatus status = readStatus(contextWrapper);

		if (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING) {
			savingOrExpanding = true;
		}

		return savingOrExpanding;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method dereferences this, and onCreate runs before any intent is
		// handled.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the playlist file is left alone; otherwise an active load or save is
		// marked CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if (playlistFile.isLoading() ||
					playlistFile.isSaving()) {
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
			}
		}

		if (this.expander != null) {
			if (expander.isRunning() ||
					expander.isFinished()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored before the filename is validated, so isLoadingOrExpanding reports
			// true for the whole request.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// defaults to one day
			final long maxAge =
					intent.getLongExtra(
							EXTRA_MAX_AGE_MILLISECS,
							86400000L);

			if (filename == null ||
					"".equals(filename)) { //$NON-NLS-1$
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAge);

			// Cancellation is checked only after loading finishes, through any of three signals,
			// so a cancelled load never sends the loaded broadcast.
			if (this.cancelled ||
					(playlistFile != null &&
						playlistFile.isCancelled()) ||
					(this.expander != null &&
						expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// For a missing, stale or unreadable file the broadcast status is NOT_FOUND, STALE or
			// ERROR_LOADING as set by loadPlaylist.
			if (playlist == null) {
				Intent messageIntent = new Intent();
				messageIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
				messageIntent.putExtra(EXTRA_STATUS, status.name());
				messageIntent.putExtra(EXTRA_FILENAME, filename);
				this.broadcaster.sendBroadcast(messageIntent);
			} else {
				if (playlist != null) {
					Intent messageIntent = new Intent();
					messageIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is replaced before the broadcast, so receivers that
					// call getCurrentPlaylist see the new one.
					currentPlaylist = playlist;
					messageIntent.putExtra(EXTRA_FILENAME, filename);
					messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					this.broadcaster.sendBroadcast(messageIntent);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Read into a local once so the rest of the expansion uses one playlist even if the
			// static field changes.
			Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			final String playlistId = playlist.id;
			final int filesId =
					intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesId =
					intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsId =
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesId =
					intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename forces false whatever the extra says; a null filename with the
			// extra true still gives true, and savePlaylist then rejects it with ERROR_SAVING.
			final boolean shouldSave =
					"".equals(filename) ? false : //$NON-NLS-1$
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);

			Playlist expandedPlaylist = null;

			if (this.cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
			} else if (playlist != null) {
				Resources res = getResources();
				if (res != null) {
					this.expander =
							new Playlist.PlaylistExpander(
									playlist.id,
									playlist.folder);
					if (this.expander != null) {
						final String[] files = res.getStringArray(filesId);
						final String[] titles = res.getStringArray(titlesId);
						final String[] descriptions =
								res.getStringArray(descriptionsId);
						final String[] trackTypes =
								res.getStringArray(trackTypesId);

						// Copies the playback settings onto the expander so the expanded playlist
						// keeps the source playlist's origin, shuffle, repeat and owner.
						this.expander.origin = playlist.origin;
						this.expander.shuffleMode = playlist.shuffleMode;
						this.expander.repeatMode = playlist.repeatMode;
						this.expander.ownerClassName = playlist.ownerClassName;

						expandedPlaylist = this.expander.expandTracks(
								files, titles, descriptions, trackTypes)
										.build();
					}
				}
			}

			// Checked after expansion and before anything is published, so a cancelled expansion
			// neither replaces the current playlist nor notifies AudioService.
			if (this.expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (expandedPlaylist != null) {
				// The order is: status EXPANDED, AudioService notified, current playlist replaced
				// and broadcast, then an optional save that moves the status on to SAVING and
				// SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);

				if (expandedPlaylist != null) {
					Intent messageIntent = new Intent();
					messageIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					messageIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					this.broadcaster.sendBroadcast(messageIntent);
				}

				if (shouldSave) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// SAVING is stored here and again inside savePlaylist; if no current playlist exists,
			// savePlaylist changes it to ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (this.expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
