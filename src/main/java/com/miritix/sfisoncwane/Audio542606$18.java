package com.miritix.sfisoncwane;

/**
 * Shows the track-info dialog with only the item's title and description.
 */
final class Audio542606$18 implements Runnable {
	final Audio542606 activity;
	final AudioItem item;

	Audio542606$18(Audio542606 activity1, AudioItem audioitem) {
		activity = activity1;
		item = audioitem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.resetTrackInfo();
		// Here the refresh runs before the fields are set, unlike the metadata listener.
		activity.refreshTrackInfo();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.applyTrackInfo();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
