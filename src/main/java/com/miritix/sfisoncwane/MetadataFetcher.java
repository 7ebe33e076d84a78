/*
 * Fetches the server status page for urls[0] on the AsyncTask worker, strips HTML tags and splits
 * the text into seven fields, the last one taking everything after the sixth comma. A network
 * failure gives ERROR_UNREADABLE. Too few fields or a non-integer number gives
 * ERROR_NOT_STATUS_LINE. Both go through fail, so onPostExecute reports them to the listener. The
 * six numbers fill the StreamInfo's listener counts, online flag and bitrate.
 */
package com.miritix.sfisoncwane;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page (/7.html on the same host and port) of the streaming server behind a
 * stream URL: one comma-separated line of current listeners, stream status, peak, max, unique
 * listeners, bitrate and the song title, which may itself hold commas.
 */
public class MetadataFetcher extends InfoTask<String> {

    private static final int FIELD_COUNT = 7;

    public MetadataFetcher(OnCompletionListener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        String page;
        try {
            HttpURLConnection connection = (HttpURLConnection) statusPage(urls[0]).openConnection();
            // A SHOUTcast server sends the stream itself, not the page, to a non-browser agent.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                page = read(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // String.valueOf turns a null message into the text "null", so the listener never
            // receives null.
            return fail(ERROR_UNREADABLE, String.valueOf(e.getMessage()));
        }
        // The limit of 7 keeps commas inside the title: "5,1,9,100,7,128,A, B" gives the title "A,
        // B". Tags are removed before splitting, so a status line inside a body element is still
        // found.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", FIELD_COUNT);
        if (fields.length < FIELD_COUNT) {
            return fail(ERROR_NOT_STATUS_LINE, "No status line at " + urls[0]);
        }
        StreamInfo info = new StreamInfo(fields[6].trim());
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            // The status field is stored exactly as parsed and is not checked to be 0 or 1.
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return fail(ERROR_NOT_STATUS_LINE, "No status line at " + urls[0]);
        }
        return info;
    }

    /** The status page of the server of streamUrl: its scheme, host and port, then /7.html. */
    URL statusPage(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        return new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // The whole body is held in memory and decoded as UTF-8 before it is parsed.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
