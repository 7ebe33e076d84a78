package com.miritix.sfisoncwane;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Audio542606$19 implements Runnable {

	final Audio542606 activity;

	Audio542606$19(Audio542606 audio542606) {
		activity = audio542606;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// 1 is Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
