/*
 * Holds a screen's AudioItems with a current index and, in shuffle mode, a separate array of item
 * indices that next and previous walk instead of list order. A static uri → index map per playlist
 * id is built lazily under the class lock. It serves uri look-ups and is shared by all playlists
 * with the same id until clearCache. PlaylistExpander builds a Playlist from resource or string
 * arrays, optionally replacing remote .m3u or .pls entries with the tracks they list. PlaylistFile
 * saves and restores a playlist as JSON in app-private storage.
 */
package com.miritix.sfisoncwane;

import android.content.Context;
import android.content.res.Resources;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A screen's list of tracks with its current track, its repeat and shuffle modes and, when
 * shuffled, the order it plays in.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Why the list moves on: the user asked for it, or the track came to its end. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public enum PlaylistOrigin { AUTOMATIC }

    /** uri → index maps, one per playlist id, built on first use. */
    private static final Map<String, Map<String, Integer>> uriIndexes = new HashMap<>();

    public final String id;
    /** Where the playlist's asset tracks are, under assets/. */
    public final String folder;
    /**
     * Null unless set; PlaylistFile writes it only when present.
     */
    public PlaylistOrigin origin;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String ownerClassName;
    /**
     * Not saved by PlaylistFile, so a playlist read back always starts Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /**
     * Set to -1 for an empty list and 0 otherwise. setCurrentIndex and read store any value
     * without checking it.
     */
    private int currentIndex;
    /** The shuffled play order: indices of items. */
    private int[] order;

    Playlist(String id, String folder, List<AudioItem> items) {
        this.id = id;
        this.folder = folder;
        this.items = items;
        // The list is kept, not copied; build and read each pass a fresh list.
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /** True when one of the tracks is a remote playlist file (.m3u or .pls) to be expanded. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        // types and files are matched by position, so types must be at least as long as files.
        for (int i = 0; i < files.length; i++) {
            if (AudioItem.TrackType.fromName(types[i]) != AudioItem.TrackType.ASSET
                    && isPlaylistFile(files[i])) {
                return true;
            }
        }
        return false;
    }

    static boolean isPlaylistFile(String uri) {
        String path = uri.toLowerCase(Locale.US).replaceAll("[?#].*", "");
        return path.endsWith(".m3u") || path.endsWith(".pls");
    }

    /** Drops the uri → index maps, so the next look-up reads the lists as they are now. */
    public static synchronized void clearCache() {
        // Synchronized on the class, like uriIndex, so a clear cannot interleave with a map being
        // built.
        uriIndexes.clear();
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return items.get(index);
    }

    public String getItemUri(int index) {
        return items.get(index).uri;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        // Null for an empty list or an out-of-range current index.
        return isValidIndex(currentIndex) ? items.get(currentIndex) : null;
    }

    public boolean isIdentical(Playlist other) {
        // Compares references only; two playlists with the same tracks are not identical.
        return this == other;
    }

    public boolean isSamePlaylist(Playlist other) {
        // A null id never matches, not even another null id.
        return other != null && id != null && id.equals(other.id);
    }

    public int indexOfUri(String uri) {
        Integer index = uriIndex().get(uri);
        return index != null ? index : -1;
    }

    public int indexOf(AudioItem item) {
        int index = item != null ? indexOfUri(item.uri) : -1;
        // The map is shared by id, so its index is checked against this list and the stored track
        // compared with isSameTrack before it is returned.
        return isValidIndex(index) && AudioItem.isSameTrack(items.get(index), item) ? index : -1;
    }

    private Map<String, Integer> uriIndex() {
        synchronized (Playlist.class) {
            Map<String, Integer> index = uriIndexes.get(id);
            if (index == null) {
                index = new HashMap<>();
                // Filling from the end backwards makes the lowest index win for a repeated URI:
                // the URIs a, b, a map a to 0.
                for (int i = items.size() - 1; i >= 0; i--) {
                    index.put(items.get(i).uri, i);
                }
                uriIndexes.put(id, index);
            }
            return index;
        }
    }

    /** A new random play order that starts with the current track. */
    public void shuffle() {
        List<Integer> rest = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            // With an out-of-range currentIndex every item goes into rest, and the order starts at
            // a random track.
            if (i != currentIndex) {
                rest.add(i);
            }
        }
        Collections.shuffle(rest);
        if (isValidIndex(currentIndex)) {
            // The current track goes first, so turning shuffle on does not jump away from it; next
            // then plays order[1].
            rest.add(0, currentIndex);
        }
        order = new int[rest.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = rest.get(i);
        }
    }

    public boolean hasSameOrder(Playlist other) {
        // Compares the orders actually played, so two sequential lists of equal size match. The
        // call may itself create a shuffle order for either playlist.
        return other != null && Arrays.equals(playOrder(), other.playOrder());
    }

    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A shuffle order made for a different item count is replaced, so the order never
            // names a missing index.
            if (order == null || order.length != items.size()) {
                shuffle();
            }
            return order;
        }
        // Sequential mode uses the identity order 0..size-1, built anew on each call.
        int[] sequential = new int[items.size()];
        for (int i = 0; i < sequential.length; i++) {
            sequential[i] = i;
        }
        return sequential;
    }

    private int playPosition(int[] playOrder) {
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == currentIndex) {
                return i;
            }
        }
        // Gives -1 when currentIndex is out of range.
        return -1;
    }

    /**
     * Moves to the next track of the play order. At the end of a track ONE_TRACK stays on it; past
     * the last track only ALL_TRACKS goes round to the first. False when there is no next track.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // ONE_TRACK repeats only for TRACK_ENDED; a MANUAL next still moves on.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        int[] playOrder = playOrder();
        // When the current track is not found, position is -1 + 1 = 0, so next starts at the first
        // track of the order. With 3 sequential items and current 2, position 3 ≥ 3, so OFF
        // returns false and ALL_TRACKS goes to 0.
        int position = playPosition(playOrder) + 1;
        if (position >= playOrder.length) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                // currentIndex stays unchanged whenever false is returned.
                return false;
            }
            position = 0;
        }
        currentIndex = playOrder[position];
        return true;
    }

    /** Moves to the previous track of the play order; before the first only ALL_TRACKS goes round. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int[] playOrder = playOrder();
        // When the current track is not found, position is -2, so ALL_TRACKS goes to the last
        // track and other modes return false.
        int position = playPosition(playOrder) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = playOrder.length - 1;
        }
        currentIndex = playOrder[position];
        return true;
    }

    /**
     * Builds a Playlist from the four track arrays of a screen: at once with loadTracks, or with
     * expandTracks, which also downloads each remote .pls or .m3u and puts the entries it lists in
     * its place.
     */
    public static class PlaylistExpander {

        public String id;
        public String folder;
        public PlaylistOrigin origin;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;

        /**
         * Matches lines such as File3=… or Title3=… in any case; group 2 is the entry number that
         * pairs a File line with its Title line.
         */
        private static final Pattern PLS_LINE = Pattern.compile("(?i)(File|Title)(\\d+)=(.*)");

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile, so another thread can watch progress and cancel while addTracks runs.
         */
        private volatile boolean running;
        private volatile boolean finished;
        private volatile boolean cancelled;
        private volatile boolean failed;

        /** For a screen: its asset tracks are under assets/ in a folder named after it. */
        public PlaylistExpander(Context context) {
            // The Context's simple class name becomes the folder, and the id stays null.
            this(null, context.getClass().getSimpleName());
        }

        public PlaylistExpander(String id, String folder) {
            this.id = id;
            this.folder = folder;
        }

        public PlaylistExpander loadTracks(Context context, int filesRes, int titlesRes,
                int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes), false);
        }

        public PlaylistExpander expandTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            return addTracks(files, titles, descriptions, types, true);
        }

        /**
         * Runs on the calling thread. With expand it does network I/O, which Android refuses on
         * the main thread.
         */
        private PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types, boolean expand) {
            running = true;
            // The four arrays are read by position and must be at least as long as files. A cancel
            // stops the loop before the next track; a track already being read still finishes.
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.fromName(types[i]);
                if (expand && type != AudioItem.TrackType.ASSET && isPlaylistFile(files[i])) {
                    try {
                        for (Map.Entry<String, String> entry : readRemotePlaylist(files[i]).entrySet()) {
                            // An entry without its own title takes the title of the track that
                            // listed it, and all its entries share that track's description and
                            // type.
                            String title = entry.getValue() != null ? entry.getValue() : titles[i];
                            items.add(new AudioItem(entry.getKey(), title, descriptions[i], type));
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A playlist file that cannot be read is skipped and the loop goes on, but
                        // failed makes build return null.
                        failed = true;
                    }
                } else {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
            // finished is set after a cancel too, so callers tell the two apart with isCancelled.
            running = false;
            finished = true;
            return this;
        }

        /** The entries (location → title, null without one) of a .pls or .m3u, in their order. */
        static Map<String, String> readRemotePlaylist(String uri) throws IOException {
            URL url = new URL(uri);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (InputStream in = connection.getInputStream()) {
                return parsePlaylist(url, new InputStreamReader(in, StandardCharsets.UTF_8),
                        uri.toLowerCase(Locale.US).replaceAll("[?#].*", "").endsWith(".pls"));
            } finally {
                connection.disconnect();
            }
        }

        static Map<String, String> parsePlaylist(URL base, Reader reader, boolean pls) throws IOException {
            Map<String, String> entries = new LinkedHashMap<>();
            // A TreeMap keeps .pls entries in number order, so File10 comes after File2 whatever
            // the line order.
            Map<Integer, String[]> numbered = new TreeMap<>();
            BufferedReader lines = new BufferedReader(reader);
            String title = null;
            for (String line = lines.readLine(); line != null; line = lines.readLine()) {
                line = line.trim();
                if (pls) {
                    Matcher m = PLS_LINE.matcher(line);
                    if (m.matches()) {
                        // An entry is created the first time its number is seen, so Title1 written
                        // before File1 still pairs with it.
                        String[] entry = numbered.computeIfAbsent(Integer.valueOf(m.group(2)),
                                n -> new String[2]);
                        entry[m.group(1).equalsIgnoreCase("File") ? 0 : 1] = m.group(3).trim();
                    }
                } else if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // An #EXTINF title applies only to the next location line and is then reset.
                    title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    entries.put(new URL(base, line).toString(), title);
                    title = null;
                }
            }
            for (String[] entry : numbered.values()) {
                // A Title line without a matching File line is dropped.
                if (entry[0] != null) {
                    entries.put(new URL(base, entry[0]).toString(), entry[1]);
                }
            }
            return entries;
        }

        public void cancel() {
            // Only sets the flag; addTracks checks it between tracks.
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isFinished() {
            return finished;
        }

        /** The playlist, or null when a remote playlist file could not be read. */
        public Playlist build() {
            if (failed) {
                // Any failure discards every track, including those read successfully.
                return null;
            }
            // The items are copied, so later use of this expander does not change the built
            // playlist.
            Playlist playlist = new Playlist(id, folder, new ArrayList<>(items));
            playlist.origin = origin;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            return playlist;
        }
    }

    /** Saves a Playlist as JSON in the app's private files, and loads it back. */
    public static class PlaylistFile {

        public enum FileState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * Volatile, so another thread can set CANCELLED while load is reading.
         */
        public volatile FileState state = FileState.IDLE;
        /** When the loaded file was last written. */
        public long lastModified;

        private final Playlist playlist;
        private JSONObject json;

        public PlaylistFile() {
            // With no playlist only load and read can be used; save would throw
            // NullPointerException on playlist.items.
            this(null);
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return state == FileState.LOADING;
        }

        public boolean isSaving() {
            return state == FileState.SAVING;
        }

        public boolean isFailed() {
            return state == FileState.FAILED;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /** Reads the file; a missing one gives FileNotFoundException. Stops when cancelled. */
        public void load(Context context, String filename) throws IOException {
            state = FileState.LOADING;
            StringBuilder text = new StringBuilder();
            try (Reader reader = new InputStreamReader(context.openFileInput(filename),
                    StandardCharsets.UTF_8)) {
                char[] buffer = new char[4096];
                // With a 4096-char buffer, read returns -1 at the end and never 0.
                for (int n = reader.read(buffer); n > 0; n = reader.read(buffer)) {
                    if (state == FileState.CANCELLED) {
                        // A cancelled load returns with state CANCELLED, json left as it was and
                        // no exception, so callers must check isCancelled.
                        return;
                    }
                    text.append(buffer, 0, n);
                }
                // Taken after the whole text is read but before parsing, so it is updated even
                // when the JSON then fails.
                lastModified = context.getFileStreamPath(filename).lastModified();
                json = new JSONObject(text.toString());
            } catch (FileNotFoundException e) {
                state = FileState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = FileState.FAILED;
                throw new IOException(e);
            }
            // A cancel set during parsing is kept rather than overwritten by LOADED.
            if (state == FileState.LOADING) {
                state = FileState.LOADED;
            }
        }

        /** The playlist the loaded file holds. */
        public Playlist read(Context context) throws IOException {
            try {
                // Call only after load reached LOADED; before any load, json is null.
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // uri and type are required. A missing title or description reads as the empty
                    // string. An unknown type name throws IllegalArgumentException, which is
                    // reported as an IOException.
                    items.add(new AudioItem(track.getString("uri"), track.optString("title"),
                            track.optString("description"),
                            AudioItem.TrackType.valueOf(track.getString("type"))));
                }
                // optString with a null default keeps a missing id or folder null instead of
                // empty.
                Playlist loaded = new Playlist(json.optString("id", null),
                        json.optString("folder", null), items);
                loaded.origin = json.has("origin")
                        ? PlaylistOrigin.valueOf(json.getString("origin")) : null;
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.ownerClassName = json.optString("ownerClassName", null);
                // Restored as stored and not checked against the number of tracks.
                loaded.currentIndex = json.getInt("currentIndex");
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = FileState.SAVING;
            // MODE_PRIVATE opens the file for overwriting, so it is emptied before the JSON is
            // built.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name()));
                }
                // org.json's put with a null value leaves the key out, so a null id, folder or
                // ownerClassName is absent from the file and reads back as null.
                JSONObject saved = new JSONObject().put("id", playlist.id)
                        .put("folder", playlist.folder)
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("ownerClassName", playlist.ownerClassName)
                        .put("currentIndex", playlist.currentIndex)
                        .put("tracks", tracks);
                // origin is written only when set, which matches the has("origin") check in read.
                if (playlist.origin != null) {
                    saved.put("origin", playlist.origin.name());
                }
                out.write(saved.toString().getBytes(StandardCharsets.UTF_8));
                state = FileState.SAVED;
            } catch (JSONException e) {
                state = FileState.FAILED;
                throw new IOException(e);
            }
        }
    }
}
