package com.miritix.sfisoncwane;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Plays the screens' playlists. */
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /** A manager loaded a playlist: a running service that waits for it takes it. */
    public static void onPlaylistLoaded(Playlist playlist) {
    }

    /** A manager expanded a playlist (the argument is the list before expansion). */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
}
