/*
 * Callbacks are keyed by the entry's URI, with one call for each state change.
 */
package com.miritix.sfisoncwane;

/** Told of every change of a cache entry's download state. */
public interface StatusListener {

    void onStatusChanged(String uri, CacheItem.DownloadState status);
}
