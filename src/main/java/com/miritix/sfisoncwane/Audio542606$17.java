package com.miritix.sfisoncwane;

/**
 * Fills the track-info fields for one item from the loaded metadata and then shows dialog 2.
 */
final class Audio542606$17 implements MetadataListener {
	final Audio542606 activity;
	final AudioItem item;

	Audio542606$17(Audio542606 activity1, AudioItem audioitem) {
		activity = activity1;
		item = audioitem;
	}

	@Override
	public final void onMetadataLoaded(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.trackInfoTitle = item.title;
		// A null result still opens the dialog, with empty artist, album and year.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.applyTrackInfo();
		// Fields are applied and the flag is set before refreshTrackInfo, so the refresh sees the
		// new values.
		activity.showingTrackInfo = true;
		activity.refreshTrackInfo();
		activity.showDialog(2);
	}
}
