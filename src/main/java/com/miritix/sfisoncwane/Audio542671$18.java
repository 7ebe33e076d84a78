package com.miritix.sfisoncwane;

/**
 * Fills the track info from the item alone: title and description come from the item, and artist,
 * album, year and shoutcast are blanked.
 */
final class Audio542671$18 implements Runnable {
    final Audio542671 activity;
    final AudioItem item;

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio542671.access$5300(this.activity);
        Audio542671.access$5500(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio542671.access$5100(this.activity);
        this.activity.showingTrackInfo = true;
        // The fields are set before the dialog is shown, so it reads this item's values.
        this.activity.showDialog(2);
    }

    Audio542671$18(Audio542671 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }
}
