/*
 * Holds one cache's entries in memory and defines their binary file format. Setters create an
 * entry on first use, and its file name is derived from the URI. setItemState also notifies the
 * status listener. write and read must list the fields in the same order, because the stream has
 * no field tags. read builds a map with no listeners; the caller attaches them.
 */
package com.miritix.sfisoncwane;

import android.net.Uri;
import android.os.Environment;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The entries of one audio cache, by track URI. The files of every cache live in one directory on
 * external storage, each under a name made from its URI. A setter given an unknown URI adds its entry.
 */
public class AudioCacheMap {

    /**
     * Called back with the URI, the cache file name and the outcome when an entry's file is
     * deleted.
     */
    public interface FileDeletionListener {
        void onFileDeleted(String uri, String filename, boolean success);
    }

    /**
     * Shared by everyone. Any setter called on it adds entries to this single instance.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    /**
     * Relative to external storage, so every cache map resolves the same directory.
     */
    private static final String DIRECTORY = "Android/data/com.miritix.sfisoncwane/cache/audio";

    /** Concurrent: the saver and updater services read and write maps on their own threads. */
    private final Map<String, CacheItem> items;
    /**
     * Not set by the constructor. It is called on every setItemState, including calls made through
     * setItemStateAndIndex.
     */
    public StatusListener statusListener;
    public FileDeletionListener deletionListener;

    public AudioCacheMap(int capacity, FileDeletionListener deletionListener) {
        items = new ConcurrentHashMap<>(capacity);
        this.deletionListener = deletionListener;
    }

    public String getCacheDirectory() {
        // Built fresh on each call from the current external storage root.
        return new File(Environment.getExternalStorageDirectory(), DIRECTORY).getPath();
    }

    public boolean hasEntry(String uri) {
        return items.containsKey(uri);
    }

    /** True for every URI this cache has an entry for; its flag and state tell how the file stands. */
    public boolean isDownloaded(String uri) {
        // A bare entry (for example one created by setPartialPath) already counts here. Callers
        // that need the file itself also check the entry's downloaded flag.
        return hasEntry(uri);
    }

    /** The path of the entry's file, or, for a key that is no entry, of the file of that name. */
    public String getFilePath(String key) {
        CacheItem item = items.get(key);
        // Example: for a URI with no entry, the key itself becomes the file name under the cache
        // directory.
        return new File(getCacheDirectory(), item != null ? item.fileName : key).getPath();
    }

    /**
     * Derived from the file path and not stored. setPartialPath records it on the entry.
     */
    public String generatePartialPath(String uri) {
        return FileDownloader.partialPathOf(getFilePath(uri));
    }

    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // An unknown URI gets the shared empty item, so reads never add entries.
        return item != null ? item : CacheItem.emptyItem();
    }

    public CacheItem.DownloadState getState(String uri) {
        return getItem(uri).state;
    }

    public String getPartialPath(String uri) {
        return getItem(uri).partialPath;
    }

    public void setPartialPath(String uri, String path) {
        entry(uri).partialPath = path;
    }

    public void setItemFlag(String uri, boolean downloaded) {
        entry(uri).downloaded = downloaded;
    }

    public void setItemPriority(String uri, int priority) {
        entry(uri).priority = priority;
    }

    public void setItemStateAndIndex(String uri, int index, CacheItem.DownloadState state) {
        // The index is written before the state, so a listener that reacts to the change already
        // sees the new index.
        entry(uri).index = index;
        setItemState(uri, state);
    }

    public void setItemState(String uri, CacheItem.DownloadState state) {
        entry(uri).state = state;
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, state);
        }
    }

    /** Takes in every entry of the other map; where both have one, the other's wins. */
    public void mergeFrom(AudioCacheMap other) {
        // putAll adds references to the other map's CacheItem objects without copying them, so the
        // two maps share those entries afterwards.
        items.putAll(other.items);
    }

    /**
     * Finds the entry for a URI or creates and stores it. A null uri throws at hashCode.
     */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            String name = Uri.parse(uri).getLastPathSegment();
            item.fileName = Integer.toHexString(uri.hashCode()) + (name != null ? "_" + name : "");
            items.put(uri, item);
        }
        return item;
    }

    public void write(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        // The snapshot keeps the count written first equal to the number of records that follow,
        // even while other threads keep changing items.
        Map<String, CacheItem> copy = new HashMap<>(items);
        // Layout: a count, then for each entry the URI, file name, partial path, state name,
        // downloaded flag, priority and index.
        out.writeInt(copy.size());
        for (Map.Entry<String, CacheItem> e : copy.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeUTF(item.fileName);
            out.writeUTF(item.partialPath);
            out.writeUTF(item.state.name());
            out.writeBoolean(item.downloaded);
            out.writeInt(item.priority);
            out.writeInt(item.index);
        }
        out.flush();
    }

    /**
     * The stream is not closed here; it stays with the caller.
     */
    public static AudioCacheMap read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        // A count of zero or less yields an empty map.
        for (int n = in.readInt(); n > 0; n--) {
            String uri = in.readUTF();
            CacheItem item = new CacheItem();
            item.fileName = in.readUTF();
            item.partialPath = in.readUTF();
            // The state is stored by enum name, so renaming a constant makes older files fail to
            // parse here.
            item.state = CacheItem.DownloadState.valueOf(in.readUTF());
            item.downloaded = in.readBoolean();
            item.priority = in.readInt();
            item.index = in.readInt();
            map.items.put(uri, item);
        }
        return map;
    }
}
