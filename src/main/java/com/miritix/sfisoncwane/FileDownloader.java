/*
 * Runs download requests one at a time on the IntentService worker thread. Each file is streamed
 * into a .part file, which is renamed to its final path on success and deleted on cancel or error.
 * Progress and outcome go out as local broadcasts named DOWNLOADING, PROGRESS, DOWNLOADED,
 * CANCELLED or ERROR. Cancels are recorded in cancelTimes by onStartCommand on the main thread.
 * The worker checks them before connecting and after each read, comparing timestamps so that only
 * requests made at or before the cancel stop.
 */
package com.miritix.sfisoncwane;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into the partial path of TO_PATH, then moves it to TO_PATH. Every
 * broadcast carries the request's extras. A CANCEL for a URI stops its downloads requested before it.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.miritix.sfisoncwane.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.miritix.sfisoncwane.FileDownloader.broadcast.";
    private static final String EXTRA = "com.miritix.sfisoncwane.extra.";
    /**
     * The smallest gap between two PROGRESS broadcasts of one download, so 8 KB reads on a fast
     * link do not send one broadcast per buffer.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;

    /** The time of the latest cancel request for each URI; filled on the main thread. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /** Where a file is written while it downloads. */
    static String partialPathOf(String toPath) {
        // For /x/song.mp3 this gives /x/song.mp3.part, so the final path holds a file only after a
        // complete download.
        return toPath + ".part";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Taken here, not in the queue, so that it reaches the download that is running.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A later cancel for the same URI replaces the earlier time. A cancel without
            // TIMESTAMP records 0, which stops only requests whose own timestamp is 0 or missing.
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Cancel intents still reach the queue through super.onStartCommand, but their work is
        // already done, so they are skipped here.
        if (request == null || ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        String toPath = request.getStringExtra(EXTRA + "TO_PATH");
        File partial = new File(partialPathOf(toPath));
        try {
            if (download(request, partial)) {
                File file = new File(toPath);
                // An older file at the final path is removed first, so the rename does not depend
                // on how the platform treats an existing target.
                file.delete();
                if (!partial.renameTo(file)) {
                    throw new IOException("Unable to move " + partial + " to " + file);
                }
                send(broadcast(request, "DOWNLOADED"));
            } else {
                partial.delete();
                send(broadcast(request, "CANCELLED"));
            }
        } catch (IOException e) {
            partial.delete();
            // The error broadcast carries the exception's message, which may be null.
            send(broadcast(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        }
    }

    /** Writes the answer into the partial file; false when cancelled. */
    private boolean download(Intent request, File partial) throws IOException {
        // Checked before connecting, so a request cancelled while it waits in the queue opens no
        // connection and sends no DOWNLOADING.
        if (isCancelled(request)) {
            return false;
        }
        send(broadcast(request, "DOWNLOADING"));
        HttpURLConnection connection =
                (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
        try {
            connection.setRequestProperty("Accept", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // Any status other than 200 ends the request with an ERROR broadcast naming the
                // code and message.
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable MIME type " + type);
            }
            // This is -1 when the server sends no Content-Length, and it is passed on unchanged as
            // TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long done = 0;
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                // read gives -1 at the end of the stream. A blocking read into a non-empty buffer
                // never gives 0.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (isCancelled(request)) {
                        // Returning here still closes both streams and disconnects. onHandleIntent
                        // then deletes the partial file and sends CANCELLED.
                        return false;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // lastProgress starts at 0, so the first chunk always sends PROGRESS, and
                    // later ones at most every 500 ms. No final PROGRESS is sent; DOWNLOADED
                    // follows instead.
                    if (System.currentTimeMillis() - lastProgress >= PROGRESS_INTERVAL_MS) {
                        lastProgress = System.currentTimeMillis();
                        send(broadcast(request, "PROGRESS")
                                .putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
            return true;
        } finally {
            connection.disconnect();
        }
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
        // A cancel counts when it is stamped at or after the request. A request at 1000 is stopped
        // by a cancel at 1500, while a new request at 2000 for the same URI still runs.
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA + "TIMESTAMP", 0);
    }

    private static Intent broadcast(Intent request, String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied, so receivers can tell by FROM_URI and TO_PATH
        // which download a broadcast is about.
        return intent.putExtras(request);
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
