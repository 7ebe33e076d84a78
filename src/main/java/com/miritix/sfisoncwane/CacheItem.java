/*
 * A plain holder of one cached track's file name, partial path, download state, priority and
 * index, whose public fields other code reads and writes directly; emptyItem gives a fresh item
 * with an empty file name, state NONE and downloaded false.
 */
package com.miritix.sfisoncwane;

/** One entry of an AudioCacheMap: where a track's file is kept and how its download stands. */
public class CacheItem {

    public enum DownloadState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** The file's name inside the cache directory. */
    public String fileName = "";
    public String partialPath = "";
    public DownloadState state = DownloadState.NONE;
    /** The file is in the cache. */
    public boolean downloaded;
    public int priority;
    public int index;

    /** A new item with no file, for a track the cache does not know. */
    public static CacheItem emptyItem() {
        return new CacheItem();
    }
}
