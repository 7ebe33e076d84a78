package com.miritix.sfisoncwane;

/**
 * Receives stream-info results for one item and hands them to the activity.
 */
final class Audio543102$16 implements StreamInfoLoader.TrackLoadListener {
    final Audio543102 activity;
    final AudioItem item;

    Audio543102$16(Audio543102 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        Audio543102.access$3300(this.activity, this.item, info);
    }

    @Override
    public final void onError(String url, int error) {
        // Only error codes -3 and -1 record the URL in lastBadUrl; any other code leaves the
        // previous value as it was.
        if (error == -3) {
            this.activity.lastBadUrl = url;
        }
        else {
            if (error == -1) {
                this.activity.lastBadUrl = url;
            }
        }
    }
}
