/*
 * A plain value holder filled in by fetchers. The public counters are set one by one after
 * construction, while the title is fixed when the object is created.
 */
package com.miritix.sfisoncwane;

/** What a fetcher found out about a track: a stream's status line, or a file's title and bitrate. */
public class StreamInfo {

    /**
     * Built with an empty title and every counter at 0, so getSongTitle returns "" for it rather
     * than null.
     */
    private static final StreamInfo EMPTY = new StreamInfo("");

    /** The stream status, 0 when the stream is offline. */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbps. */
    public int bitrate;

    private final String songTitle;

    StreamInfo(String songTitle) {
        this.songTitle = songTitle;
    }

    /** The one shared "no info" instance, which callers compare by identity. */
    public static StreamInfo empty() {
        return EMPTY;
    }

    /** The title being played, never null. */
    public String getSongTitle() {
        return songTitle;
    }
}
