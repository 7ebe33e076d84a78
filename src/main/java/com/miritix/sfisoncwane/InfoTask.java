/*
 * The base of background tasks that build a StreamInfo. A subclass's doInBackground returns the
 * info, or returns fail(...), which stores an error code and text and gives null. onPostExecute
 * then calls onCompletion with code 0 for a non-null result, or onError with the stored code and
 * text. errorCode and errorText are written on the worker thread and read only after it finishes.
 */
package com.miritix.sfisoncwane;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import java.io.IOException;

/** Fetches a StreamInfo in the background and hands it, or the failure, to its listener. */
public abstract class InfoTask<P> extends AsyncTask<P, Void, StreamInfo> {

    /** Receives the outcome on the main thread. */
    public interface OnCompletionListener {
        void onCompletion(int errorCode, StreamInfo info);

        void onError(int errorCode, String errorText);
    }

    /**
     * The error codes after which the screens treat a URL as bad (-1 and -3): the source could
     * not be read, or the page read is not a status line.
     */
    static final int ERROR_UNREADABLE = -1;
    static final int ERROR_NOT_STATUS_LINE = -3;

    private final OnCompletionListener listener;
    private int errorCode;
    private String errorText;

    InfoTask(OnCompletionListener listener) {
        this.listener = listener;
    }

    /** Records a failure for onPostExecute; doInBackground returns the null this gives. */
    StreamInfo fail(int code, String text) {
        errorCode = code;
        errorText = text;
        return null;
    }

    /** The title and bitrate (bits per second in the file, kbps here) a file holds, or empty(). */
    static StreamInfo readEmbeddedInfo(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (title == null && bitrate == null) {
            return StreamInfo.empty();
        }
        // With a bitrate but no title, the title is the empty string, not null.
        StreamInfo info = new StreamInfo(title != null ? title : "");
        if (bitrate != null) {
            // This gives whole kilobits, truncated: 128000 becomes 128 and 999 becomes 0. A
            // non-numeric value throws NumberFormatException out of this method.
            info.bitrate = Integer.parseInt(bitrate) / 1000;
        }
        return info;
    }

    /**
     * Lets callers free the retriever in a finally block without handling a checked exception.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing is left to free.
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (info != null) {
            // Success always reports code 0, whatever codes the subclass uses for failures.
            listener.onCompletion(0, info);
        } else {
            listener.onError(errorCode, errorText);
        }
    }
}
