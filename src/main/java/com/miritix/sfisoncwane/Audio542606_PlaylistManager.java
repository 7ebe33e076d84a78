/*
 * Runs playlist work as an IntentService: LOAD reads a playlist file, EXPAND rebuilds the current
 * playlist from string-array resources and may save it, SAVE writes the current playlist, and
 * CANCEL interrupts whatever is running. Each action sets a status that is kept both in a field
 * and in a private SharedPreferences file, so the static helpers can read it from any context.
 * Results go out as local broadcasts whose actions share the getPrefix() string. The static
 * currentPlaylist links the actions: LOAD and EXPAND replace it, and EXPAND and SAVE read it.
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

/**
 * Loads, expands and saves playlists in the background, reporting progress through local
 * broadcasts and a status kept in a SharedPreferences file.
 */
public class Audio542606_PlaylistManager extends IntentService 
{

	/**
	 * Static, so it outlives any one service instance; it is set by a successful load or expansion
	 * and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Assigned in onCreate; the broadcast helpers dereference it, so they can only run after
	 * onCreate.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * broadcastError sends its name to receivers.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Kept in fields so that CANCEL in onStartCommand, and onDestroy, can reach the file or
	 * expander that the worker thread is using.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expandTask;

	/**
	 * Set by a CANCEL intent; LOAD and EXPAND check it after their work, so a cancel overrides
	 * their result.
	 */
	private volatile boolean cancelled;

	public Audio542606_PlaylistManager() 
	{
		// The name is given to the worker thread that runs onHandleIntent.
		super("Audio542606_PlaylistManager");
	}

	/**
	 * Creates a new {@link Intent} for use in loading a Playlist. The playlist is loaded
	 * regardless of its age.
	 * 
	 * @param context
	 *            used to generate the intent
	 * @param filename
	 *            the name of the file to load the playlist from
	 * @return an intent to load a Playlist
	 */
	static Intent createLoadIntent(final Context context, final String filename) 
	{

		// The action is built from getPrefix() so it matches the comparison in onHandleIntent.
		final Intent intent = new Intent(getPrefix() + "action.LOAD", null, context, Audio542606_PlaylistManager.class);

		// a maximum age of 0 disables the age check
		intent.putExtra("com.miritix.sfisoncwane.PlaylistManager.extra.FILENAME", filename);
		// Without this extra, onHandleIntent falls back to 86400000 ms, which is one day.
		intent.putExtra("com.miritix.sfisoncwane.PlaylistManager.extra.MAX_AGE_MILLISECS", (0L));

		return intent;
	}

	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) 
	{

		// Replaced on every load, so that cancel and onDestroy act on the file being read now.
		playlistFile = new Playlist.PlaylistFile();

		if (playlistFile != null) 
		{

			Playlist result = null;

			try 
			{
				// Taken before the load, so the time spent loading does not count toward the
				// file's age.
				final long now = System.currentTimeMillis();

				playlistFile.load(this, filename);

				// A cancelled or failed load changes no status here and returns null.
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) 
				{
					final long timeElapsed = now - playlistFile.lastModified;

					// With a limit of 86400000 and a file modified two days ago, the elapsed time
					// is 172800000, so the status becomes STALE. A negative elapsed time, meaning
					// a modification time in the future, is also stale.
					if (maxAgeMillis > 0L && (timeElapsed < 0L || timeElapsed > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistFile.read(this);

						setStatus(PlaylistStatus.FRESH);

						// AudioService gets the playlist before onHandleIntent sends the loaded
						// broadcast.
						AudioService.onPlaylistLoaded(result);

						return result;
					}
				}
			} catch (final FileNotFoundException e) {
				// This catch must come before the IOException catch, because FileNotFoundException
				// is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * Reads the last PlaylistStatus persisted to the SharedPreferences file assigned the Playlist
	 * Manager.
	 * <p>
	 * If the SharedPreference isn't found a default value of UNKNOWN is returned.
	 * 
	 * @return PlaylistStatus constant from the SharedPreferences file
	 */
	static PlaylistStatus readStatus(ContextWrapper context) 
	{
		final PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// The preferences name is the prefix without its trailing dot. It must match the name used
		// in persistStatus.
		final SharedPreferences prefs = context.getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
			// constant name.
			return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		} else {
			return status;
		}
	}

	/**
	 * One prefix is shared by the intent actions, the broadcast actions and the preferences file
	 * name.
	 */
	public static String getPrefix() {
		return "com.miritix.sfisoncwane.Audio542606.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist playlist) 
	{

		Audio542606_PlaylistManager.currentPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) 
	{

		// A null filename adds no FILENAME extra to the error broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {

			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);

			return;
		}

		// When EXPAND saves afterwards, the status passes from EXPANDED back to SAVING; onDestroy
		// reads that value to decide whether to leave the file alone.
		setStatus(PlaylistStatus.SAVING);

		playlistFile = new Playlist.PlaylistFile(playlist);

		if (playlistFile == null) { return; }

		try 
		{
			// A save that fails with an IOException ends as ERROR_SAVING, with an error broadcast
			// instead of the saved one.
			playlistFile.save(this, filename);

			setStatus(PlaylistStatus.SAVED);

			broadcastSaved(filename);
		} catch (final IOException e) {
			e.printStackTrace();

			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
		}
	}

	/**
	 * Persists the current PlaylistStatus to a SharedPreferences file assigned to the Playlist
	 * Manager.
	 * <p>
	 * If the SharedPreference cannot be accessed, nothing is written.
	 */
	private void setStatus(final PlaylistStatus status) 
	{
		// The field is updated first, then the copy on disk that readStatus reads.
		this.status = status;

		persistStatus("STATUS", status);
	}

	private void broadcastSaved(final String filename) 
	{
		final Intent intent = new Intent();

		intent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.miritix.sfisoncwane.PlaylistManager.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Persists a single preference using a SharedPreferences file assigned to the Playlist
	 * Manager.
	 * <p>
	 * If the SharedPreference cannot be accessed, nothing is written.
	 */
	private void persistStatus(final String key, final PlaylistStatus value) 
	{
		final SharedPreferences prefs = getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), MODE_PRIVATE);

		if (prefs != null) 
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) 
			{
				editor.putString(key, value.name());
				// commit() writes synchronously, so other components that call readStatus see the
				// new status at once.
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId) 
	{
		final Intent intent = new Intent();

		intent.setAction(getPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// The status name lets receivers tell which step failed.
		intent.putExtra("com.miritix.sfisoncwane.PlaylistManager.extra.STATUS", this.status.name());

		if (filename != null) {
			intent.putExtra("com.miritix.sfisoncwane.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.miritix.sfisoncwane.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status rather than the field, so callers need no bound
	 * service. They report the last status written, even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) 
	{
		return Audio542606_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) 
	{
		final PlaylistStatus status = Audio542606_PlaylistManager.readStatus(contextWrapper);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) 
	{
		final PlaylistStatus status = Audio542606_PlaylistManager.readStatus(contextWrapper);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() 
	{

		// A save in progress is left to finish, while a running load or save without SAVING status
		// is marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
			playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}

		// The expander is cancelled whether it is still running or has already finished.
		if (expandTask != null && (expandTask.isRunning() || expandTask.isFinished())) {
			expandTask.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) 
	{

		// IntentService can pass a null intent here, so that case is ignored.
		if (intent == null) { return; }

		final String action = intent.getAction();

		if ((getPrefix() + "action.LOAD").equals(action)) 
		{
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra("com.miritix.sfisoncwane.PlaylistManager.extra.FILENAME");

			// Intents from createLoadIntent always carry 0, which skips the age check.
			final long maxAgeMillis = intent.getLongExtra("com.miritix.sfisoncwane.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

			final Playlist playlist;

			if (filename != null && !"".equals(filename)) {
				playlist = loadPlaylist(filename, maxAgeMillis);
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);

				broadcastError(filename, null);

				return;
			}

			// && binds tighter than ||, so each null check guards only its own field. Cancellation
			// wins even when a playlist was read.
			if (cancelled || playlistFile != null && playlistFile.isCancelled() || this.expandTask != null && this.expandTask.isCancelled()) {
				
				setStatus(PlaylistStatus.CANCELLED_LOADING);

				broadcastError(filename, null);
			}
			else if (playlist == null) 
			{
				// The status extra lets receivers tell a stale file from a missing or unreadable
				// one.
				final Intent broadcast = new Intent();

				broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.miritix.sfisoncwane.PlaylistManager.extra.STATUS", this.status.name());
				broadcast.putExtra("com.miritix.sfisoncwane.PlaylistManager.extra.FILENAME", filename);

				broadcastManager.sendBroadcast(broadcast);
			}
			else if (playlist != null) 
			{
				if (playlist != null) 
				{
					final Intent broadcast = new Intent();

					broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					// The playlist is stored before the broadcast, so receivers that call
					// getCurrentPlaylist get the new one.
					Audio542606_PlaylistManager.currentPlaylist = playlist;

					broadcast.putExtra("com.miritix.sfisoncwane.PlaylistManager.extra.FILENAME", filename);
					broadcast.putExtra("com.miritix.sfisoncwane.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

					broadcastManager.sendBroadcast(broadcast);
				}
			}
		}
		else if ((getPrefix() + "action.EXPAND").equals(action)) 
		{

			// Expansion needs a current playlist, set earlier by a load, by a previous expansion
			// or by setCurrentPlaylist.
			setStatus(PlaylistStatus.EXPANDING);

			// grab the current playlist
			final Playlist playlist = Audio542606_PlaylistManager.currentPlaylist;

			if (playlist == null) 
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);

				broadcastError(null, null);

				return;
			}

			final String playlistId = playlist.id;

			// resource ids of the string arrays the playlist is expanded with
			final int filesResId = intent.getIntExtra("com.miritix.sfisoncwane.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResId = intent.getIntExtra("com.miritix.sfisoncwane.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsResId = intent.getIntExtra("com.miritix.sfisoncwane.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResId = intent.getIntExtra("com.miritix.sfisoncwane.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			
			final String filename = intent.getStringExtra("com.miritix.sfisoncwane.PlaylistManager.extra.FILENAME");

			boolean shouldSave = false;
			// A null filename still passes this test; if saving was requested, savePlaylist then
			// reports ERROR_SAVING.
			if (!"".equals(filename)) 
			{
				shouldSave = intent.getBooleanExtra("com.miritix.sfisoncwane.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			}

			final Playlist updated;

			if (cancelled) 
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);

				broadcastError(null, playlist.id);

				updated = null;
			} 
			else if (playlist != null) 
			{
				final Resources r = getResources();

				if (r != null) 
				{

					expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.folder);

					if (expandTask != null) 
					{

						final String[] files = r.getStringArray(filesResId);
						final String[] titles = r.getStringArray(titlesResId);
						final String[] descriptions = r.getStringArray(descriptionsResId);
						final String[] trackTypes = r.getStringArray(trackTypesResId);
						
						// The rebuilt playlist keeps the origin, playback modes and owner of the
						// one it replaces.
						expandTask.origin = playlist.origin;
						expandTask.shuffleMode = playlist.shuffleMode;
						expandTask.repeatMode = playlist.repeatMode;

						expandTask.ownerClassName = playlist.ownerClassName;

						updated = expandTask.expandTracks(files, titles, descriptions, trackTypes).build();
					} 
					else 
					{
						updated = null;
					}
				} 
				else 
				{
					updated = null;
				}
			} 
			else 
			{
				updated = null;
			}

			// A cancel during expansion discards the result even when build() returned a playlist.
			if (expandTask != null && expandTask.isCancelled()) {

				setStatus(PlaylistStatus.CANCELLED_EXPANDING);

				broadcastError(null, playlistId);
			} 
			else if (updated != null) 
			{
				setStatus(PlaylistStatus.EXPANDED);

				// Receives the expanded playlist, which also becomes current below.
				AudioService.onPlaylistExpanded(updated);

				if (updated != null) 
				{
					final Intent broadcast = new Intent();

					broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					// The current playlist is replaced before the broadcast, as in LOAD.
					Audio542606_PlaylistManager.currentPlaylist = updated;

					broadcast.putExtra("com.miritix.sfisoncwane.PlaylistManager.extra.PLAYLIST_ID", updated.id);

					broadcastManager.sendBroadcast(broadcast);
				}

				// The save happens after the EXPANDED broadcast, so receivers see the expansion
				// before any save status.
				if (shouldSave) {
					savePlaylist(updated, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);

				broadcastError(null, playlistId);
			}
		} else if ((getPrefix() + "action.SAVE").equals(action)) 
		{
			// With no current playlist, savePlaylist changes this to ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);

			savePlaylist(Audio542606_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra("com.miritix.sfisoncwane.PlaylistManager.extra.FILENAME"));
		} 
		else if ((getPrefix() + "action.CANCEL").equals(action)) 
		{
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{

		if (intent != null) 
		{

			final String action = intent.getAction();

			// onStartCommand runs on the main thread when the intent arrives, before it is queued,
			// so it can stop work that the worker thread is already doing. The queued CANCEL then
			// reaches onHandleIntent, which does nothing with it.
			if ((getPrefix() + "action.CANCEL").equals(action)) 
			{
				this.cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}

				// Stopping the service runs onDestroy, which cancels again any expander that is
				// still running or finished.
				stopSelf();
			}
		}

		// The superclass queues the intent for onHandleIntent, including a CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
}
