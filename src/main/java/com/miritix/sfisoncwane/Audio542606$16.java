package com.miritix.sfisoncwane;

/**
 * Routes the result of loading track info for one item back to the activity.
 */
final class Audio542606$16 implements MetadataFetcher.TrackLoadListener {
    final Audio542606 activity;
    final AudioItem item;

    Audio542606$16(Audio542606 activity1, AudioItem audioitem) {
        activity = activity1;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(StreamInfo streaminfo) {
        activity.showTrackInfo(item, streaminfo);
    }

    @Override
    public final void onLoadError(String html, int parsing_failure_val) {
        // Only codes -3 and -1 keep the HTML. Other errors are dropped silently.
        if (parsing_failure_val == -3 ||
        		parsing_failure_val == -1) {
           	activity.lastBadHtml = html;
        }
    }
}
