/*
 * Runs on InfoTask's background thread. It opens a packaged asset as a region of a file, hands the
 * retriever to the superclass to read the embedded tags, and reports failure through the
 * superclass's error path. Whatever the outcome, the retriever is released and the asset
 * descriptor is closed.
 */
package com.miritix.sfisoncwane;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/** Reads the title and bitrate embedded in an asset file, and closes the file. */
public class AssetInfoFetcher extends InfoTask<AssetFileDescriptor> {

    public AssetInfoFetcher(OnCompletionListener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read. Any others passed in are neither read nor closed.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset descriptor points into the package file, so the offset and length mark
            // where this asset lies within it.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readEmbeddedInfo(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws runtime exceptions such as IllegalArgumentException for data it
            // cannot read. String.valueOf keeps a null message from throwing.
            return fail(ERROR_UNREADABLE, String.valueOf(e.getMessage()));
        } finally {
            // The finally block runs after the return value is computed, so the result is already
            // built when the retriever is released.
            release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                // The descriptor is gone either way.
            }
        }
    }
}
