package com.miritix.sfisoncwane;

final class Audio543102$17 implements MetadataListener {
    final Audio543102 activity;
    final AudioItem item;

    @Override
    public final void onMetadata(TrackInfo metadata) {
        this.activity.removeDialog(3);
        Audio543102.access$5300(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year, so values from an earlier track are not
        // shown.
        if (metadata != null) {
            this.activity.trackInfoArtist = metadata.artist;
            this.activity.trackInfoAlbum = metadata.album;
            this.activity.trackInfoYear = metadata.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio543102.access$5100(this.activity);
        this.activity.showingTrackInfo = true;
        Audio543102.access$5500(this.activity);
        // Every trackInfo field and showingTrackInfo are set before dialog 2 is shown, so it
        // displays this item's values.
        this.activity.showDialog(2);
    }

    Audio543102$17(Audio543102 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }
}
