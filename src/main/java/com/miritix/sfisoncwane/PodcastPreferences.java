/*
 * Holds only static lookups; getPlayerType ignores its context and always returns STREAM.
 */
package com.miritix.sfisoncwane;

import android.content.Context;

/** Player preferences; this app plays every list as a stream. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
