/*
 * Runs downloads, deletions, loads and saves of audio cache entries for the app and reports their
 * results as local broadcasts. `currentMap` holds the entries being worked on and `currentFile` is
 * its name; the static `caches` table links names to maps. Work is handed to the FileDownloader,
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater services through intents, and their
 * replies come back through four inner receivers. Those receivers update `currentMap`,
 * re-broadcast results under AudioCache actions and clear the name guards (`loadingFile`,
 * `pendingSaveFile`). `activeDownloads` and `pendingDownloads` decide how long the foreground
 * notification stays up. `onCreate` must set up the broadcast manager and receivers before any
 * request; `onDestroy` saves changed data and detaches the current map.
 */
package com.miritix.sfisoncwane;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AudioCacheService manages audio entries in cache. Sources and destinations
 * can be stored in multiple caches. Download, delete, save and load operations
 * are handled asynchronously.
 */
public class AudioCacheService extends Service implements AudioCacheControl
{
  /**
   * Capacity given to each AudioCacheMap this service creates: 1024 in every case.
   */
  static int defaultCapacity() { return 1024; }

  // information:

  private long lastSaveTime; // Time in milliseconds since Epoch of the latest save operation
  /**
   * Set by markChanged, which runs on every item status change, and after a cache load or merge
   * completes.
   */
  private long lastChangeTime; // Time in milliseconds since Epoch of the latest modification operation to the data

  // working data:

  private String currentFile = ""; // The name of the current cache file
  /**
   * Name of the load now in flight. startLoader will not start a second load for the same name.
   * The field is cleared to an empty string when the load reports LOADED for the current file,
   * CANCELLED or an error, and also in onCreate and onDestroy.
   */
  private String loadingFile; // The name of the audio cache currently being loaded
  /**
   * A non-empty value is a load deferred until the pending save reports back. Each saver reply
   * then passes it to startLoader, and startLoader clears it if it starts that name itself.
   */
  private String nextFile = ""; // The name of the desired audio cache to load if current changes
  /**
   * startSaver skips a save whose name matches this field. Saver replies are accepted only for
   * this name, and the field is reset to an empty string afterwards.
   */
  private String pendingSaveFile; // The last name of the audio cache to save
  /**
   * This table is static, so it is shared by every instance in the process and outlives onDestroy,
   * which only drops currentMap. putCache creates it on first use as a ConcurrentHashMap.
   */
  private static Map<String, AudioCacheMap> caches; // The set of all loaded caches
  /**
   * Counts downloads that hold the foreground notification. showForegroundNotification raises it
   * and onDownloadFinished lowers it, clamping at 0.
   */
  private int activeDownloads; // Number of currently active downloads

  /**
   * Lets download return early for a URI that is already under way. The set is null whenever it is
   * empty.
   */
  private Set<String> pendingDownloads; // Set of file URIs appearing in either the downloading or queued status
  final boolean isPending(String fromUri)
  {
    // Null-safe: a null set (no pending downloads) or a null URI gives false.
    return pendingDownloads != null
      && fromUri != null
      && pendingDownloads.contains(fromUri);
  }
  private void addPendingDownload(String fromUri)
  {
    // The set is created on first use. removePendingDownload sets it back to null when it empties,
    // so a null set means the same as an empty one.
    if ( pendingDownloads == null ) {
      pendingDownloads = new ArraySet<>();
    }
    pendingDownloads.add(fromUri);
  }
  private void removePendingDownload(String fromUri)
  {
    if ( pendingDownloads != null ) {
      pendingDownloads.remove(fromUri);
      if ( pendingDownloads.isEmpty() )
        pendingDownloads = null;
    }
  }

  /**
   * Set in onCreate by createNotificationChannel. Used to update download progress in place.
   */
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;

  private NotificationCompat.Builder getNotificationBuilder()
  {
    // Built once and reused, so later calls only replace the content text and progress. The
    // channel id "audio_cache" must match the one created in createNotificationChannel.
    if (notificationBuilder == null)
    {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
        .setContentTitle(getString(R.string.status_downloading))
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setTicker("")
        .setOnlyAlertOnce(true)
        .setOngoing(true)
        .setShowWhen(false);
    }
    return notificationBuilder;
  }

  private void showForegroundNotification(Notification notification)
  {
    // Each call counts one download. startForeground with the same notification id replaces the
    // existing notification rather than adding another.
    activeDownloads++;
    startForeground(R.id.audio_download_notification, notification);
  }

  private void onDownloadFinished()
  {
    activeDownloads--;
    // The notification is kept until the last counted download ends. With two downloads the count
    // goes 2→1 and the notification stays; at 1→0 any changed data is saved and the notification
    // is removed. The clamp covers finish events that arrive more often than starts.
    if ( activeDownloads <= 0 )
    {
      activeDownloads = 0;

      saveIfChanged();
      stopForeground(true);
    }
  }

  private void markSaved()
  {
    lastSaveTime = System.currentTimeMillis();
  }

  private void markChanged()
  {
    lastChangeTime = System.currentTimeMillis();
  }

  private boolean isChangedSinceSave()
  {
    // Strict comparison: a change and a save in the same millisecond count as saved.
    return lastChangeTime > lastSaveTime;
  }

  // Broadcaster:

  LocalBroadcastManager broadcastManager;

  /**
   * Sent only inside the app through LocalBroadcastManager. broadcastManager is null until
   * onCreate runs, so none of these helpers may be used before then.
   */
  final void broadcastLoaded(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.miritix.sfisoncwane.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.miritix.sfisoncwane.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Sent by download when a non-overwrite request finds the file already on disk, in place of
   * starting a download.
   */
  private void broadcastAlreadyInCache(String uri, String path)
  {
    Intent intent = new Intent();
    intent.setAction("com.miritix.sfisoncwane.AudioCache.broadcast.ALREADY_IN_CACHE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.miritix.sfisoncwane.extra.FROM_URI", uri);
    intent.putExtra("com.miritix.sfisoncwane.extra.TO_PATH", path);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastDownloaded(String uri, String path)
  {
    Intent intent = new Intent();
    intent.setAction("com.miritix.sfisoncwane.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.miritix.sfisoncwane.extra.FROM_URI", uri);
    intent.putExtra("com.miritix.sfisoncwane.extra.TO_PATH", path);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastDeleted(String uri, String path)
  {
    Intent intent = new Intent();
    intent.setAction("com.miritix.sfisoncwane.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.miritix.sfisoncwane.extra.FROM_URI", uri);
    intent.putExtra("com.miritix.sfisoncwane.extra.TO_PATH", path);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastCancelled(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.miritix.sfisoncwane.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.miritix.sfisoncwane.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Generic error with an empty FILE extra, used where no URI or message is available.
   */
  final void broadcastError()
  {
    Intent intent = new Intent();
    intent.setAction("com.miritix.sfisoncwane.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.miritix.sfisoncwane.extra.FILE", "");
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Error for a specific URI with a human-readable message. Used for failed deletions.
   */
  final void broadcastErrorMessage(String uri, String message)
  {
    Intent intent = new Intent();
    intent.setAction("com.miritix.sfisoncwane.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.miritix.sfisoncwane.extra.ERROR_MESSAGE", message);
    intent.putExtra("com.miritix.sfisoncwane.extra.FILE", uri);
    broadcastManager.sendBroadcast(intent);
  }

  // AudioCacheMap.FileDeletionListener:

  private AudioCacheMap.FileDeletionListener mapListener = new AudioCacheMap.FileDeletionListener()
  {
    @Override
    public final void onFileDeleted(String uri, String filename, boolean success)
    {
      // Turns a deletion result reported by an AudioCacheMap into a DELETED broadcast on success
      // or an ERROR broadcast with a localized message on failure.
      if ( success )
        broadcastDeleted(uri, filename);
      else
        broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filename));
    }
  };

  /**
   * The field initializer does not attach statusForwarder; onCreate and switchToFile do that.
   */
  private AudioCacheMap currentMap = new AudioCacheMap(defaultCapacity(), mapListener); // The current active cache

  private void switchToFileMerged(String filename)
  {
    // Used by selectFile when no file is named yet, so entries collected before any selection
    // carry over into the selected cache.
    switchToFile(filename, true);
  }

  private StatusListener statusForwarder = new StatusListener()
  {
    @Override
    public final void onStatusChanged(String uri, CacheItem.DownloadState status)
    {
      // Every status change marks the data as changed so saveIfChanged will persist it. The change
      // is then re-broadcast as STATUS_CHANGE with the enum name and passed to the optional
      // listener.
      markChanged();

      Intent intent = new Intent();
      intent.setAction("com.miritix.sfisoncwane.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.miritix.sfisoncwane.extra.STATUS", status.name());
      intent.putExtra("com.miritix.sfisoncwane.extra.FILE", uri);
      broadcastManager.sendBroadcast(intent);

      if (listener != null)
        listener.onStatusChanged(uri, status);
    }
  };

  /**
   * Optional extra receiver of status changes. When it is null, statusForwarder skips it.
   */
  private StatusListener listener;

  // AudioCacheControl:

  public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
  {
    // A URI already queued or downloading returns true at once, so repeated requests do not start
    // a second download or raise activeDownloads twice.
    if ( isPending(uri) ) {
      return true;
    }

    // Returns false for a null or empty URI, or after onDestroy has cleared currentMap.
    if ( currentMap == null || uri == null || uri.length() <= 0 )
      return false;

    // Without overwrite, an existing entry whose file is still on disk is reset to READY and
    // reported as ALREADY_IN_CACHE, with no network access. If the entry's file is missing,
    // execution falls through and downloads it again.
    if ( !overwrite && currentMap.hasEntry(uri) )
    {
      String path = currentMap.getFilePath(uri);
      if ( new java.io.File(path).exists() )
      {
        currentMap.setItemState(uri, CacheItem.DownloadState.READY);
        broadcastAlreadyInCache(uri, path);
        return true;
      }
    }

    // Checked before the notification is shown, so an offline failure does not leave
    // activeDownloads raised with no download to lower it.
    if ( !NetworkChecker.isNetworkAvailable() )
      return false;

    // The builder is shared, so the content text left by an earlier progress update is cleared
    // here.
    Notification notification = getNotificationBuilder()
      .setContentText("")
      .build();
    showForegroundNotification(notification);

    // Marking the item QUEUED goes through statusForwarder, which also records a change for the
    // next save.
    currentMap.setItemState(uri, CacheItem.DownloadState.QUEUED);

    java.io.File cacheDir = new java.io.File(currentMap.getCacheDirectory());
    // Makes sure the cache directory exists before the downloader writes to it. The result of
    // mkdirs is not checked.
    cacheDir.mkdirs();

    String partial = currentMap.generatePartialPath(uri);
    // A partial path is generated and stored on the entry before the downloader service is
    // started.
    currentMap.setPartialPath(uri, partial);

    Intent intent = new Intent(this, FileDownloader.class);
    intent.putExtra("com.miritix.sfisoncwane.extra.FROM_URI", uri);
    intent.putExtra("com.miritix.sfisoncwane.extra.TO_PATH", currentMap.getFilePath(uri));
    intent.putExtra("com.miritix.sfisoncwane.extra.ACCEPT_HEADER", "audio/*");
    intent.putExtra("com.miritix.sfisoncwane.extra.AUTOPLAY", autoplay);
    intent.putExtra("com.miritix.sfisoncwane.extra.AUDIO_CACHE_FILENAME", currentFile);
    intent.putExtra("com.miritix.sfisoncwane.extra.TIMESTAMP", System.currentTimeMillis());
    if (autoplayIntent != null)
    {
      intent.putExtra("com.miritix.sfisoncwane.extra.AUTOPLAY_INTENT", autoplayIntent);
    }
    intent.putExtra("com.miritix.sfisoncwane.extra.OVERWRITE", overwrite);
    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
    unacceptableMimeTypes.add("text/html");
    intent.putStringArrayListExtra("com.miritix.sfisoncwane.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
    startService(intent);

    // The URI is recorded only after the request has been sent. The DOWNLOADING reply adds it
    // again, which makes no difference to the set.
    addPendingDownload(uri);
    return true;
  }

  public final boolean downloadFile(String uri)
  {
    // Plain download with no overwrite and no autoplay.
    return download(uri, false, false, null);
  }

  public final void cancelDownload(String uri)
  {
    // Ignored for a null or empty URI, or when there is no current map.
    if ( currentMap == null || uri == null || uri.length() <= 0 )
      return;

    CacheItem.DownloadState state = currentMap.getState(uri);
    // Only QUEUED or DOWNLOADING items are cancelled. The item's state changes later, when the
    // downloader's CANCELLED broadcast arrives.
    if ( state == CacheItem.DownloadState.QUEUED
      || state == CacheItem.DownloadState.DOWNLOADING )
    {
      Intent intent = new Intent("com.miritix.sfisoncwane.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
      intent.putExtra("com.miritix.sfisoncwane.extra.FROM_URI", uri);
      intent.putExtra("com.miritix.sfisoncwane.extra.TIMESTAMP", System.currentTimeMillis());
      intent.putExtra("com.miritix.sfisoncwane.extra.AUDIO_CACHE_FILENAME", currentFile);
      startService(intent);
    }
  }

  public final boolean deleteFile(final String uri)
  {
    // Returns false for a null or empty URI, no current map or no entry. Returns true for any
    // existing entry, even when its path is empty or the deletion is still running.
    if ( currentMap == null || uri == null || uri.length() <= 0 )
      return false;

    if ( currentMap.hasEntry(uri) )
    {
      final String path = currentMap.getFilePath(uri);
      if ( path != null && path.length() > 0 )
      {
        if ( new java.io.File(path).exists() )
        {
          // The file is deleted off the main thread. On success the entry's downloaded flag is
          // cleared, it is set to READY and DELETED is broadcast; on failure an ERROR with the
          // path is broadcast.
          FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
          {
            public void onDeleted(boolean success)
            {
              if ( success )
              {
                currentMap.setItemFlag(uri, false);
                currentMap.setItemState(uri, CacheItem.DownloadState.READY);
                broadcastDeleted(uri, path);
              }
              else
              {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
              }
            }
          });
          task.execute(path);
        }
        else
        {
          // The file is already gone, so the entry is reset without running a deletion or sending
          // a broadcast.
          currentMap.setItemFlag(uri, false);
          currentMap.setItemState(uri, CacheItem.DownloadState.READY);
        }
      }

      return true;
    }

    return false;
  }

  public final CacheItem getItem(String uri)
  {
    // After onDestroy clears currentMap, this accessor and the ones below return neutral values:
    // an empty item, false or an empty string.
    if ( currentMap != null )
      return currentMap.getItem(uri);
    else
      return CacheItem.emptyItem();
  }

  public final boolean isDownloaded(String uri)
  {
    if ( currentMap != null )
      return currentMap.isDownloaded(uri);
    else
      return false;
  }

  public final boolean hasEntry(String uri)
  {
    if ( currentMap != null )
      return currentMap.hasEntry(uri);
    else
      return false;
  }

  public final String getCacheDirectory()
  {
    if ( currentMap != null )
      return currentMap.getCacheDirectory();
    else
      return "";
  }

  public final String getFilePath(String uri)
  {
    if ( currentMap != null )
      return currentMap.getFilePath(uri);
    else
      return "";
  }

  public final String getPartialPath(String uri)
  {
    if ( currentMap != null )
      return currentMap.getPartialPath(uri);
    else
      return "";
  }

  static String fileNameOf(String filename)
  {
    // Keeps the text after the last '/', or after the last '\' when there is no '/'.
    // "/data/cache/a.mp3" gives "a.mp3", "dir\b.ogg" gives "b.ogg", and null gives "".
    if ( filename == null )
      return "";

    int d = filename.lastIndexOf('/');
    if ( d < 0 ) d = filename.lastIndexOf('\\');
    if ( d >= 0 ) filename = filename.substring(d + 1);
    return filename;
  }

  // Modify the item's state and index in cache
  public final void setItemStateAndIndex(String uri, int index, CacheItem.DownloadState state)
  {
    if ( currentMap != null )
      currentMap.setItemStateAndIndex(uri, index, state);
  }

  // Sets the item's state in the current cache map
  public final void setItemState(String uri, CacheItem.DownloadState status)
  {
    if ( currentMap != null )
      currentMap.setItemState(uri, status);
  }

  // Sets the item's priority in the current cache map
  public final void setItemPriority(String uri, int priority)
  {
    if ( currentMap != null )
      currentMap.setItemPriority(uri, priority);
  }

  // Sets the item's downloaded flag in the current cache map
  public final void setItemFlag(String uri, boolean downloaded)
  {
    if ( currentMap != null )
      currentMap.setItemFlag(uri, downloaded);
  }

  // AudioCacheControl Save/Load:

  final void startLoader(String filename)
  {
    // Does nothing for an empty name or for the name already loading. loadingFile is set before
    // the service starts, so a second request for the same name arriving meanwhile is dropped.
    if ( filename != null
      && filename.length() > 0
      && !filename.equals(loadingFile) )
    {
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("com.miritix.sfisoncwane.extra.FILENAME", filename);
      loadingFile = filename;
      startService(intent);

      // The deferred load, if it names this file, is now done.
      if ( filename.equals(nextFile) )
        nextFile = "";
    }
  }

  private void startSaver(String filename, AudioCacheMap map)
  {
    // Does nothing without a name or map, or while a save for the same name is waiting for its
    // reply.
    if ( filename != null
      && filename.length() > 0
      && map != null
      && !filename.equals(pendingSaveFile) )
    {
      Intent intent = new Intent(this, AudioCacheSaver.class);
      // The intent carries only the filename, and the map is registered under that name in the
      // static caches first. It is started as a foreground service.
      putCache(filename, map);
      intent.putExtra("com.miritix.sfisoncwane.extra.FILENAME", filename);

      pendingSaveFile = filename;
      ContextCompat.startForegroundService(this, intent);
    }
  }

  private void requestSave(String filename)
  {
    startSaver(filename, currentMap);
  }

  private void saveCurrent()
  {
    // Registers the current map under the current name before the save request is made.
    putCache(currentFile, currentMap);
    requestSave(currentFile);
  }

  private void saveIfChanged()
  {
    // Saves the current map only when the change time is later than the last confirmed save.
    if ( isChangedSinceSave() )
    {
      startSaver(currentFile, currentMap);
    }
  }

  private void switchToFile(String filename, boolean merge)
  {
    // Without a cached map, an empty map (when merging, the current one) is installed at once and
    // the loader fills caches in the background. The LOADED broadcast then swaps it in.
    AudioCacheMap nextMap = getCache(filename);

    // With merge, an existing current map is kept and also registered under the new name, so
    // entries added before the load finishes are kept.
    if ( nextMap == null )
    {
      if ( !merge || currentMap == null )
        currentMap = new AudioCacheMap(defaultCapacity(), mapListener);
      currentMap.statusListener = statusForwarder;

      putCache(filename, currentMap);

      startLoader(filename);
    }
    else
    {
      // A map taken from caches may have had its listeners cleared by onDestroy, so both listeners
      // are attached again.
      nextMap.deletionListener = mapListener;
      nextMap.statusListener = statusForwarder;

      // When the LOADED handler calls this with merge, entries held in the current map are folded
      // into the map stored under the name. The identity check skips merging a map into itself.
      if ( merge && currentMap != null && nextMap != currentMap )
      {
        nextMap.mergeFrom(currentMap);
      }

      currentMap = nextMap;
    }

    // currentFile is set in both branches, after the map is chosen.
    currentFile = filename;
  }

  /**
   * Finishes the merge operation of a cache currently being loaded. Specified
   * cache will be destroyed afterwards.
   */
  private boolean finishMerge(String filename)
  {
    // Only a cache other than the current one can be merged. It returns true only when a map for
    // that name is registered.
    if ( filename != null && filename.length() > 0 && !filename.equals(currentFile) )
    {
      AudioCacheMap from_map = getCache(filename);
      if ( from_map != null )
      {
        if ( from_map != null )
        {
          from_map.deletionListener = mapListener;
          from_map.statusListener = statusForwarder;
          // The other cache's map takes in the current entries and then becomes the current map,
          // stored under the current file name.
          if ( from_map != currentMap && currentMap != null )
            from_map.mergeFrom(currentMap);
          currentMap = from_map;
          putCache(currentFile, currentMap);
        }

        // getFileStreamPath places the file in the app's private files directory. The file is
        // removed once its entries have been merged.
        java.io.File file = getFileStreamPath(filename);
        String path = file.getAbsolutePath();
        if ( file.exists() )
        {
          // The result of the deletion is ignored
          new FileDeleteTask(new FileDeleteTask.DeleteCallback()
          {
            @Override
            public final void onDeleted(boolean success) {}
          }).execute(path);
        }
        // Recording the name as not found makes later mergeAndDelete calls skip this file.
        setNotFound(this, filename);

        if ( filename != null && filename.length() > 0 && caches != null )
        {
          // Drops the merged cache's name from the table, so the map is reachable only under the
          // current file name.
          caches.remove(filename);
        }

        return true;
      }
    }
    return false;
  }

  // Cache broadcast receivers:

  public class AudioCacheLoaderReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ( "com.miritix.sfisoncwane.AudioCacheLoader.broadcast.LOADED".equals(action) )
      {
        String filename = intent.getStringExtra("com.miritix.sfisoncwane.extra.FILENAME");
        if ( filename != null && filename.length() > 0 )
        {
          // Result of mergeAndDelete. On success the change is recorded so the merged data is
          // saved later, and LOADED is reported. loadingFile is untouched because mergeAndDelete
          // never sets it.
          if ( intent.getBooleanExtra("com.miritix.sfisoncwane.extra.MERGE_AND_DELETE", false) )
          {
            if ( finishMerge(filename) )
            {
              markChanged();
              broadcastLoaded(filename);
            }
          }
          else
          {
            // A normal load is applied only if its file is still the current one.
            if ( filename.equals(currentFile) )
            {
              switchToFile(filename, true);

              if ( filename.equals(nextFile) )
                nextFile = "";

              markChanged();

              broadcastLoaded(filename);
              // Cleared after the broadcast so the same file can be loaded again.
              loadingFile = "";
            }
          }
        }

        return;
      }

      if ( "com.miritix.sfisoncwane.AudioCacheLoader.broadcast.CANCELLED".equals(action) )
      {
        String filename = intent.getStringExtra("com.miritix.sfisoncwane.extra.FILENAME");
        // Reported only for the load this service is tracking.
        if ( filename != null && filename.equals(loadingFile) )
        {
          broadcastCancelled(filename);
          loadingFile = "";
        }

        return;
      }

      if ( "com.miritix.sfisoncwane.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action) )
      {
        String filename = intent.getStringExtra("com.miritix.sfisoncwane.extra.FILENAME");
        // A missing merge source is recorded so it is not tried again. A missing normal load is
        // reported as an error.
        if ( intent.getBooleanExtra("com.miritix.sfisoncwane.extra.MERGE_AND_DELETE", false) )
          setNotFound(AudioCacheService.this, filename);
        else if ( filename != null && filename.equals(loadingFile) )
        {
          broadcastError();
          loadingFile = "";
        }

        return;
      }

      if ( "com.miritix.sfisoncwane.AudioCacheLoader.broadcast.ERROR".equals(action) )
      {
        String filename = intent.getStringExtra("com.miritix.sfisoncwane.extra.FILENAME");
        // Errors while loading a merge source are not reported.
        if ( !intent.getBooleanExtra("com.miritix.sfisoncwane.extra.MERGE_AND_DELETE", false)
          && filename != null && filename.equals(loadingFile) )
        {
          broadcastError();
          loadingFile = "";
        }
      }
    }
  }

  public class AudioCacheSaverReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ( "com.miritix.sfisoncwane.AudioCacheSaver.broadcast.SAVED".equals(action) )
      {
        String filename = intent.getStringExtra("com.miritix.sfisoncwane.extra.FILENAME");
        // Replies for any name other than the awaited save are ignored. Only SAVED calls
        // markSaved, so after a cancel or error the data still counts as changed and the next
        // saveIfChanged tries again.
        if ( filename != null && filename.equals(pendingSaveFile) )
        {
          markSaved();

          Intent fwdintent = new Intent();
          fwdintent.setAction("com.miritix.sfisoncwane.AudioCache.broadcast.SAVED");
          fwdintent.addCategory(Intent.CATEGORY_DEFAULT);
          fwdintent.putExtra("com.miritix.sfisoncwane.extra.FILENAME", filename);
          broadcastManager.sendBroadcast(fwdintent);

          pendingSaveFile = "";
          // Once the save has replied, the deferred load, if any, is started.
          if ( nextFile != null && nextFile.length() > 0 )
          {
            startLoader(nextFile);
            nextFile = "";
          }
        }

        return;
      }

      if ( "com.miritix.sfisoncwane.AudioCacheSaver.broadcast.CANCELLED".equals(action) )
      {
        String filename = intent.getStringExtra("com.miritix.sfisoncwane.extra.FILENAME");
        if ( filename != null && filename.equals(pendingSaveFile) )
        {
          broadcastCancelled(filename);

          pendingSaveFile = "";
          if ( nextFile != null && nextFile.length() > 0 )
          {
            startLoader(nextFile);
            nextFile = "";
          }
        }

        return;
      }

      if ( "com.miritix.sfisoncwane.AudioCacheSaver.broadcast.ERROR".equals(action) )
      {
        String filename = intent.getStringExtra("com.miritix.sfisoncwane.extra.FILENAME");
        if ( filename != null && filename.equals(pendingSaveFile) )
        {
          broadcastError();

          pendingSaveFile = "";
          if ( nextFile != null && nextFile.length() > 0 )
          {
            startLoader(nextFile);
            nextFile = "";
          }
        }
      }
    }
  }

  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;

  public class FileDownloaderReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      // isCurrentCache tells whether the reply belongs to the map now in use. Replies for another
      // cache are still handled here when the current map marks that URI as downloaded.
      String audioCacheFilename = intent.getStringExtra("com.miritix.sfisoncwane.extra.AUDIO_CACHE_FILENAME");
      boolean isCurrentCache = audioCacheFilename != null && audioCacheFilename.equals(currentFile);

      if ( "com.miritix.sfisoncwane.FileDownloader.broadcast.DOWNLOADING".equals(action) )
      {
        String fromUri = intent.getStringExtra("com.miritix.sfisoncwane.extra.FROM_URI");
        if ( fromUri != null && fromUri.length() > 0 && (isCurrentCache || currentMap.isDownloaded(fromUri)) )
        {
          String toPath = intent.getStringExtra("com.miritix.sfisoncwane.extra.TO_PATH");

          // The URI is added to pendingDownloads again, in case the download was started by a
          // request this service did not record.
          currentMap.setItemState(fromUri, CacheItem.DownloadState.DOWNLOADING);
          addPendingDownload(fromUri);

          Intent fwdintent = new Intent();
          fwdintent.setAction("com.miritix.sfisoncwane.AudioCache.broadcast.DOWNLOADING");
          fwdintent.addCategory(Intent.CATEGORY_DEFAULT);
          fwdintent.putExtra("com.miritix.sfisoncwane.extra.FROM_URI", fromUri);
          fwdintent.putExtra("com.miritix.sfisoncwane.extra.TO_PATH", toPath);
          broadcastManager.sendBroadcast(fwdintent);
        }
      }

      if ( "com.miritix.sfisoncwane.FileDownloader.broadcast.DOWNLOADED".equals(action) )
      {
        String fromUri = intent.getStringExtra("com.miritix.sfisoncwane.extra.FROM_URI");
        if ( fromUri != null && fromUri.length() > 0 )
        {
          if ( isCurrentCache || currentMap.isDownloaded(fromUri) )
          {
            String toPath = intent.getStringExtra("com.miritix.sfisoncwane.extra.TO_PATH");

            // The entry gets both its downloaded flag and the DOWNLOADED state.
            currentMap.setItemFlag(fromUri, true);
            currentMap.setItemState(fromUri, CacheItem.DownloadState.DOWNLOADED);

            if (intent.getBooleanExtra("com.miritix.sfisoncwane.extra.AUTOPLAY", false))
            {
              PendingIntent autoplayIntent = intent.getParcelableExtra("com.miritix.sfisoncwane.extra.AUTOPLAY_INTENT");
              if (autoplayIntent != null)
              {
                try
                {
                  // A cancelled PendingIntent is ignored so the bookkeeping below still runs.
                  autoplayIntent.send();
                }
                catch (PendingIntent.CanceledException ignored) {}
              }
            }

            // Must be read before removePendingDownload, which would make isPending return false.
            boolean wasPending = isCurrentCache || isPending(fromUri);

            removePendingDownload(fromUri);
            broadcastDownloaded(fromUri, toPath);
            // Only downloads this service counted lower activeDownloads; others would take the
            // count below its real value.
            if ( wasPending )
            {
              onDownloadFinished();
            }
          }

          if ( !isCurrentCache )
          {
            // The download belongs to another cache file, so that cache is updated by a separate service
            String toPath = intent.getStringExtra("com.miritix.sfisoncwane.extra.TO_PATH");
            // Another cache file owns this download, so AudioCacheUpdater records it there. Its
            // SAVED reply is handled by AudioCacheUpdaterReceiver.
            requestSetDownloaded(audioCacheFilename, fromUri, toPath, intent);
          }
        }

        return;
      }

      if ( "com.miritix.sfisoncwane.FileDownloader.broadcast.PROGRESS".equals(action) )
      {
        String fromUri = intent.getStringExtra("com.miritix.sfisoncwane.extra.FROM_URI");
        if ( fromUri != null && fromUri.length() > 0 && (isCurrentCache || currentMap.isDownloaded(fromUri)) )
        {
          // Both values default to 0 when the extras are missing.
          long progressBytes = intent.getLongExtra("com.miritix.sfisoncwane.extra.PROGRESS_BYTES", 0L);
          long totalBytes = intent.getLongExtra("com.miritix.sfisoncwane.extra.TOTAL_BYTES", 0L);

          String toPath = intent.getStringExtra("com.miritix.sfisoncwane.extra.TO_PATH");
          String contentText;
          if ( toPath != null )
            contentText = fileNameOf(toPath);
          else
            contentText = "";

          // For example, 262144 of 1048576 bytes shows a quarter-full bar with the file name as
          // text. Using the same id updates the foreground notification in place.
          Notification notification = getNotificationBuilder()
            .setContentText(contentText)
            .setProgress((int)totalBytes, (int)progressBytes, false)
            .build();
          notificationManager.notify(R.id.audio_download_notification, notification);
        }

        return;
      }

      if ( "com.miritix.sfisoncwane.FileDownloader.broadcast.CANCELLED".equals(action) )
      {
        String fromUri = intent.getStringExtra("com.miritix.sfisoncwane.extra.FROM_URI");
        if ( fromUri != null && fromUri.length() > 0 && (isCurrentCache || currentMap.isDownloaded(fromUri)) )
        {
          // A cancelled download releases its share of the notification only if it was counted.
          currentMap.setItemState(fromUri, CacheItem.DownloadState.CANCELLED);

          if ( isCurrentCache || isPending(fromUri) )
          {
            removePendingDownload(fromUri);
            onDownloadFinished();
          }
        }

        return;
      }

      if ( "com.miritix.sfisoncwane.FileDownloader.broadcast.ERROR".equals(action) )
      {
        String fromUri = intent.getStringExtra("com.miritix.sfisoncwane.extra.FROM_URI");
        if ( fromUri != null && fromUri.length() > 0 && (isCurrentCache || currentMap.isDownloaded(fromUri)) )
        {
          currentMap.setItemState(fromUri, CacheItem.DownloadState.ERROR);

          // With a message, the ERROR is forwarded with only that message. Without one, a generic
          // ERROR is sent.
          String errorMessage = intent.getStringExtra("com.miritix.sfisoncwane.extra.ERROR_MESSAGE");
          if (errorMessage != null && errorMessage.length() > 0)
          {
            Intent fwdintent = new Intent();
            fwdintent.setAction("com.miritix.sfisoncwane.AudioCache.broadcast.ERROR");
            fwdintent.addCategory(Intent.CATEGORY_DEFAULT);
            fwdintent.putExtra("com.miritix.sfisoncwane.extra.ERROR_MESSAGE", errorMessage);
            broadcastManager.sendBroadcast(fwdintent);
          }
          else
            broadcastError();

          // Releases the notification share the same way as the cancel path.
          if ( isCurrentCache || isPending(fromUri) )
          {
            removePendingDownload(fromUri);
            onDownloadFinished();
          }
        }
      }
    }
  }

  public class AudioCacheUpdaterReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent audioIntent)
    {
      String action = audioIntent.getAction();
      if ( "com.miritix.sfisoncwane.AudioCacheUpdater.broadcast.SAVED".equals(action) )
      {
        // KEY is the URI and PATH is the stored file path, as set by requestSetDownloaded.
        String key = audioIntent.getStringExtra("com.miritix.sfisoncwane.extra.KEY");
        if ( key != null && key.length() > 0 )
        {
          String path = audioIntent.getStringExtra("com.miritix.sfisoncwane.extra.PATH");

          if (audioIntent.getBooleanExtra("com.miritix.sfisoncwane.extra.AUTOPLAY", false))
          {
            PendingIntent autoplayIntent = audioIntent.getParcelableExtra("com.miritix.sfisoncwane.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null)
            {
              try
              {
                autoplayIntent.send();
              }
              catch (PendingIntent.CanceledException ignored) {}
            }
          }

          // DOWNLOADED is broadcast either way. The pending entry and activeDownloads are released
          // only if this service is tracking the key.
          if ( isPending(key) )
          {
            removePendingDownload(key);
            broadcastDownloaded(key, path);
            onDownloadFinished();
          }
          else
          {
            broadcastDownloaded(key, path);
          }
        }
        return;
      }

      if ( "com.miritix.sfisoncwane.AudioCacheUpdater.broadcast.CANCELLED".equals(action) )
      {
        String key = audioIntent.getStringExtra("com.miritix.sfisoncwane.extra.KEY");
        // The updater's cancel and error replies are not broadcast; they only release tracking.
        if ( key != null && key.length() > 0 && isPending(key) )
        {
          removePendingDownload(key);
          onDownloadFinished();
        }
        return;
      }

      if ( "com.miritix.sfisoncwane.AudioCacheUpdater.broadcast.ERROR".equals(action) )
      {
        String key = audioIntent.getStringExtra("com.miritix.sfisoncwane.extra.KEY");
        if ( key != null && key.length() > 0 && isPending(key) )
        {
          removePendingDownload(key);
          onDownloadFinished();
        }
      }
    }
  }

  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;

  private void requestSetDownloaded(String cacheFilename, String key, String path, Intent intent)
  {
    // All three values are required, otherwise nothing is sent.
    if ( cacheFilename == null || cacheFilename.isEmpty() || key == null || key.isEmpty() || path == null || path.isEmpty() )
      return;

    Intent audioIntent = new Intent("com.miritix.sfisoncwane.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
    if (intent != null)
    {
      // Copies every extra of the downloader broadcast, such as AUTOPLAY and AUTOPLAY_INTENT, so
      // the updater's SAVED reply can carry them back. The three values below then overwrite any
      // copies.
      audioIntent.putExtras(intent.getExtras());
    }
    audioIntent.putExtra("com.miritix.sfisoncwane.extra.AUDIO_CACHE_FILENAME", cacheFilename);
    audioIntent.putExtra("com.miritix.sfisoncwane.extra.KEY", key);
    audioIntent.putExtra("com.miritix.sfisoncwane.extra.PATH", path);

    ContextCompat.startForegroundService(this, audioIntent);
  }

  // Service:

  private NotificationManager createNotificationChannel()
  {
    NotificationManager notificationManager
      = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // Notification channels exist only from API 26. The channel is low importance, hidden on the
    // lock screen, and has no badge, lights or vibration.
    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
    {
      NotificationChannel nc = new NotificationChannel(
          "audio_cache",
          getString(R.string.audio_manager_notification_channel),
          NotificationManager.IMPORTANCE_LOW);

      nc.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      nc.setShowBadge(false);
      nc.enableLights(false);
      nc.enableVibration(false);

      notificationManager.createNotificationChannel(nc);
    }
    return notificationManager;
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    // Each bind gets a new ServiceBinder built around this instance.
    return new ServiceBinder<>(this);
  }

  @Override
  public boolean onUnbind(Intent intent)
  {
    // Returning true asks Android to call onRebind when clients bind again.
    return true;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    // Set first, because the receivers and every broadcast helper depend on it.
    broadcastManager = LocalBroadcastManager.getInstance(this);

    notificationManager = createNotificationChannel();

    // Default currentMap
    if ( currentMap == null || currentMap == AudioCacheMap.EMPTY_MAP )
    {
      currentMap = new AudioCacheMap(defaultCapacity(), mapListener);
    }
    // The field initializer does not attach this listener, so without this line status changes on
    // the default map would not be forwarded or marked as changed.
    currentMap.statusListener = statusForwarder;

    // File download listener:
    if ( downloaderReceiver == null )
    {
      IntentFilter intf = new IntentFilter("com.miritix.sfisoncwane.FileDownloader.broadcast.DOWNLOADED");
      intf.addAction("com.miritix.sfisoncwane.FileDownloader.broadcast.DOWNLOADING");
      intf.addAction("com.miritix.sfisoncwane.FileDownloader.broadcast.PROGRESS");
      intf.addAction("com.miritix.sfisoncwane.FileDownloader.broadcast.CANCELLED");
      intf.addAction("com.miritix.sfisoncwane.FileDownloader.broadcast.ERROR");
      intf.addCategory(Intent.CATEGORY_DEFAULT);

      downloaderReceiver = new FileDownloaderReceiver();
      if ( downloaderReceiver != null )
      {
        broadcastManager.registerReceiver(downloaderReceiver, intf);
      }
    }

    // Cache save listener:
    if ( saverReceiver == null )
    {
      IntentFilter intf = new IntentFilter("com.miritix.sfisoncwane.AudioCacheSaver.broadcast.SAVED");
      intf.addAction("com.miritix.sfisoncwane.AudioCacheSaver.broadcast.CANCELLED");
      intf.addAction("com.miritix.sfisoncwane.AudioCacheSaver.broadcast.ERROR");
      intf.addCategory(Intent.CATEGORY_DEFAULT);

      saverReceiver = new AudioCacheSaverReceiver();
      if ( saverReceiver != null )
      {
        broadcastManager.registerReceiver(saverReceiver, intf);
        // No save can be awaited by a new receiver, so the guard is reset.
        pendingSaveFile = "";
      }
    }

    // Cache load listener:
    if ( loaderReceiver == null )
    {
      IntentFilter intf = new IntentFilter("com.miritix.sfisoncwane.AudioCacheLoader.broadcast.LOADED");
      intf.addAction("com.miritix.sfisoncwane.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      intf.addAction("com.miritix.sfisoncwane.AudioCacheLoader.broadcast.CANCELLED");
      intf.addAction("com.miritix.sfisoncwane.AudioCacheLoader.broadcast.ERROR");
      intf.addCategory(Intent.CATEGORY_DEFAULT);

      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null)
      {
        broadcastManager.registerReceiver(loaderReceiver, intf);
        // The same reset for the load guard.
        loadingFile = "";
      }
    }

    if ( updaterReceiver == null )
    {
      IntentFilter intf = new IntentFilter("com.miritix.sfisoncwane.AudioCacheUpdater.broadcast.SAVED");
      intf.addAction("com.miritix.sfisoncwane.AudioCacheUpdater.broadcast.CANCELLED");
      intf.addAction("com.miritix.sfisoncwane.AudioCacheUpdater.broadcast.ERROR");
      intf.addCategory(Intent.CATEGORY_DEFAULT);

      updaterReceiver = new AudioCacheUpdaterReceiver();
      if ( updaterReceiver != null )
      {
        broadcastManager.registerReceiver(updaterReceiver, intf);
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Dispatches on the intent's action. START and SET_ITEM do nothing beyond starting the
    // service.
    String action = intent.getAction();

    if ( action.equals("com.miritix.sfisoncwane.AudioCache.action.START") )
    {
      // Nothing to do
    }
    else if ( action.equals("com.miritix.sfisoncwane.AudioCache.action.SAVE_CACHE") )
    {
      String filename = intent.getStringExtra("com.miritix.sfisoncwane.extra.FILENAME");
      // An empty or missing FILENAME falls back to the current file.
      if ( (filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0 )
        filename = currentFile;
      // With ONLY_IF_CHANGED the save runs only if data changed after the last confirmed save;
      // otherwise it runs every time.
      if ( !intent.getBooleanExtra("com.miritix.sfisoncwane.extra.ONLY_IF_CHANGED", false) || isChangedSinceSave() )
        requestSave(filename);
    }
    else if ( action.equals("com.miritix.sfisoncwane.AudioCache.action.LOAD_CACHE") )
    {
      String filename = intent.getStringExtra("com.miritix.sfisoncwane.extra.FILENAME");
      if ( (filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0 )
        filename = currentFile;

      // The same fallback to the current file applies to loads.
      startLoader(filename);
    }
    else if ( action.equals("com.miritix.sfisoncwane.AudioCache.action.SET_ITEM") )
    {
      // Nothing to do
    }
    else if ( action.equals("com.miritix.sfisoncwane.AudioCache.action.DOWNLOAD") )
    {
      String fromUri = intent.getStringExtra("com.miritix.sfisoncwane.extra.FROM_URI");
      boolean overwrite = intent.getBooleanExtra("com.miritix.sfisoncwane.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("com.miritix.sfisoncwane.extra.AUTOPLAY", false);
      PendingIntent autoplayIntent = intent.getParcelableExtra("com.miritix.sfisoncwane.extra.AUTOPLAY_INTENT");
      download(fromUri, overwrite, autoplay, autoplayIntent);
    }
    else if ( action.equals("com.miritix.sfisoncwane.AudioCache.action.DELETE") )
    {
      String fromUri = intent.getStringExtra("com.miritix.sfisoncwane.extra.FROM_URI");
      deleteFile(fromUri);
    }

    // START_NOT_STICKY: the system does not restart the service after killing it unless intents
    // are still pending.
    return START_NOT_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent)
  {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public void onLowMemory()
  {
    super.onLowMemory();
  }

  @Override
  public void onDestroy()
  {
    // Receivers are unregistered first, so replies arriving during teardown no longer touch the
    // maps.
    if ( downloaderReceiver != null )
    {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }

    if ( saverReceiver != null )
    {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      pendingSaveFile = "";
    }

    if ( loaderReceiver != null )
    {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFile = "";
    }

    if ( updaterReceiver != null )
    {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }

    {
      // Must run before currentMap is nulled, because startSaver ignores a null map.
      saveIfChanged();

      if ( currentMap != null )
      {
        // The map stays reachable through the static caches, so its listeners are detached to stop
        // it calling into this destroyed service.
        currentMap.statusListener = null;
        currentMap.deletionListener = null;
      }
      currentMap = null;
    }

    super.onDestroy();
  }

  // Cache access

  private static void setNotFound(Context context, String filename)
  {
    // Stored as "notfound_" plus the filename in the private "AudioCacheService" preferences.
    // apply writes in the background.
    if (filename != null && filename.length() > 0)
    {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putBoolean("notfound_" + filename, true);
          editor.apply();
        }
      }
    }
  }

  private static boolean isNotFound(Context context, String filename)
  {
    // Unknown, null or empty names give false.
    boolean notFound = false;
    if (filename != null && filename.length() > 0)
    {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if ( prefs != null )
        notFound = prefs.getBoolean("notfound_" + filename, false);
    }
    return notFound;
  }

  public static void putCache(String filename, AudioCacheMap cache)
  {
    // An empty or null name is ignored. A null map removes the entry instead of storing it.
    if (filename != null && filename.length() > 0)
    {
      if (caches == null)
      {
        caches = new ConcurrentHashMap<>();
      }
      if (caches != null)
      {
        if (cache != null)
          caches.put(filename, cache);
        else
          caches.remove(filename);
      }
    }
  }

  public static AudioCacheMap getCache(String filename)
  {
    // Returns null when the name is empty or no table exists yet.
    if (filename != null && filename.length() > 0 && caches != null)
    {
      return caches.get(filename);
    }
    else
    {
      return null;
    }
  }

  public final void mergeAndDelete(String filename)
  {
    // Skips files recorded as not found and the current file. Because loadingFile is left
    // untouched, this can run alongside a normal load; the loader's reply is completed by
    // finishMerge.
    if ( filename.length() > 0
      && !isNotFound(this, filename)
      && !filename.equals(currentFile) )
    {
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("com.miritix.sfisoncwane.extra.FILENAME", filename);
      intent.putExtra("com.miritix.sfisoncwane.extra.MERGE_AND_DELETE", true);
      startService(intent);
    }
  }

  public final void selectFile(String filename)
  {
    // An empty name is ignored. With no current map, the file is loaded without merging. The same
    // name does nothing. When another file is current, it is saved and the new one started from an
    // empty map. When no file is named yet, the default map's entries are merged: selectFile("a")
    // then keeps the map, registers it as "a" and starts the loader.
    if ( filename.length() > 0 )
    {
      if ( currentMap == null )
      {
        switchToFile(filename, false);
      }
      else if ( filename.equals(currentFile) )
      {
        // Already loaded or loading
        return;
      }
      else if ( currentFile != null && currentFile.length() > 0 )
      {
        saveCurrent();
        switchToFile(filename, false);
      }
      else
      {
        switchToFileMerged(filename);
      }
    }
  }
}
