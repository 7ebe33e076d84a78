package com.miritix.sfisoncwane;

/**
 * Fills the track info from the item alone: title and description come from the item, and artist,
 * album, year and shoutcast are blanked.
 */
final class Audio543102$18 implements Runnable {
    final Audio543102 activity;
    final AudioItem item;

    Audio543102$18(Audio543102 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio543102.access$5300(this.activity);
        Audio543102.access$5500(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio543102.access$5100(this.activity);
        this.activity.showingTrackInfo = true;
        // The fields are set before the dialog is shown, so it reads this item's values.
        this.activity.showDialog(2);
    }
}
