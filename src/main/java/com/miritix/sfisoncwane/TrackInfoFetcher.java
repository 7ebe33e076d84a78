/*
 * A background task for a single URL. MediaMetadataRetriever opens the URL, the inherited
 * readEmbeddedInfo turns its metadata into a StreamInfo, and any RuntimeException from opening or
 * reading becomes fail with ERROR_UNREADABLE.
 */
package com.miritix.sfisoncwane;

import android.media.MediaMetadataRetriever;
import java.util.HashMap;

/** Reads the title and bitrate embedded in a file at a URL. */
public class TrackInfoFetcher extends InfoTask<String> {

    public TrackInfoFetcher(OnCompletionListener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The variant with headers is the one that reads http URLs.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readEmbeddedInfo(retriever);
        } catch (RuntimeException e) {
            return fail(ERROR_UNREADABLE, String.valueOf(e.getMessage()));
        } finally {
            // Runs in finally, after the return value or the failure result has been built.
            release(retriever);
        }
    }
}
