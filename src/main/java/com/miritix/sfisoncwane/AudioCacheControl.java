/*
 * Lists the operations a client needs from the audio cache. Entries are keyed by the track URI
 * string. The last two operations take the name of a cache's private file rather than a URI.
 */
package com.miritix.sfisoncwane;

import android.app.PendingIntent;

/** What the audio cache offers its clients: downloads, entries, and the choice of cache file. */
public interface AudioCacheControl {

    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadFile(String uri);

    void cancelDownload(String uri);

    boolean deleteFile(String uri);

    CacheItem getItem(String uri);

    boolean isDownloaded(String uri);

    boolean hasEntry(String uri);

    String getCacheDirectory();

    String getFilePath(String uri);

    String getPartialPath(String uri);

    void setItemStateAndIndex(String uri, int index, CacheItem.DownloadState state);

    void setItemState(String uri, CacheItem.DownloadState status);

    void setItemPriority(String uri, int priority);

    void setItemFlag(String uri, boolean downloaded);

    void mergeAndDelete(String filename);

    void selectFile(String filename);
}
