/*
 * Renders a Playlist as RecyclerView rows and turns clicks and long presses into callbacks that
 * carry the row's adapter position. Each bind reads three things: the playlist's current index,
 * its playbackState, and the cache map that AudioCacheService keeps under a fixed file name. A row
 * therefore only reflects changes in these once it is rebound, and setPlaylist rebinds every row.
 * RowHolder keeps the three text views of the inflated layout and builds the long-press menu from
 * the same playlist state, so click and menu handlers can map an action back to a row.
 */
package com.miritix.sfisoncwane;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of a playlist: its title, its description and, on the current row, whether it
 * plays or is paused, else whether the cache has it or is downloading it. A click on a row goes to the ItemClickListener; a long press opens the row's
 * context menu with the cache and playback entries (group = action, item id = row), to which the
 * ContextMenuListener adds its own.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /** The cache file the screens select, whose entries the rows show. */
    private static final String CACHE_FILE = "audio_cache.dat";

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * Layout resource inflated for every row; it must contain views with ids row_title,
     * row_description and row_state, which RowHolder looks up.
     */
    private final int rowLayout;
    /**
     * May be null, in which case getItemCount reports no rows and RecyclerView does not ask for a
     * bind.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
            ContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        // A new list can differ in length and order, so every row is redrawn rather than just the
        // changed ones.
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // Returns null both for a missing playlist and for a position isValidIndex rejects, so
        // callers can pass getAdapterPosition() and test for null.
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // 0 means "no state text". The first matching branch wins, so a current row that is paused
        // and also downloaded shows row_paused, not row_downloaded.
        int stateRes = 0;
        // Looked up on every bind. A null map leaves entry null, and then only the playback states
        // can show.
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        CacheItem entry = cache != null && cache.hasEntry(item.uri) ? cache.getItem(item.uri) : null;
        if (playlist.isCurrentIndex(position) && playlist.playbackState == AudioService.PlaybackState.Playing) {
            stateRes = R.string.row_playing;
        } else if (playlist.isCurrentIndex(position) && playlist.playbackState == AudioService.PlaybackState.Paused) {
            stateRes = R.string.row_paused;
        } else if (entry != null && entry.downloaded) {
            stateRes = R.string.row_downloaded;
        } else if (entry != null && entry.state == CacheItem.DownloadState.DOWNLOADING) {
            stateRes = R.string.row_downloading;
        }
        // Setting empty text also clears a state left over from the row this recycled holder
        // showed before.
        holder.state.setText(stateRes != 0 ? context.getString(stateRes) : "");
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;
        final TextView state;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            state = row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // Uses the holder's current adapter position, not the position it was bound at, so
            // rows inserted since the bind do not shift the click.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
            // Read once, so every entry added to this menu carries the same row as its item id.
            int position = getAdapterPosition();
            AudioItem item = getItem(position);
            if (item == null) {
                // A row that has left the playlist gets no entries, and the listener is not called
                // either.
                return;
            }
            // The cache entries (groups 11 to 13, and 19 below) appear only for tracks that
            // isCacheable accepts.
            if (item.isCacheable()) {
                menu.add(11, position, 0, R.string.audio_context_menu_cache_play);
                menu.add(12, position, 0, R.string.audio_context_menu_cache_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cache_cancel);
            }
            // A row that is not current offers play under group 14. The current row instead gets
            // pause (16) while playing, or play under group 15 otherwise, so a handler can tell
            // that case from starting a different row.
            if (!playlist.isCurrentIndex(position)) {
                menu.add(14, position, 0, R.string.audio_context_menu_play);
            } else {
                if (playlist.playbackState == AudioService.PlaybackState.Playing) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                } else {
                    menu.add(15, position, 0, R.string.audio_context_menu_play);
                }
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
                menu.add(18, position, 0, R.string.audio_context_menu_restart);
            }
            if (item.isCacheable()) {
                menu.add(19, position, 0, R.string.audio_context_menu_cache_delete);
            }
            // Called last, so the listener's own items follow the adapter's.
            menuListener.onCreateItemContextMenu(menu, position);
        }
    }
}
