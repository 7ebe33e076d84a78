package com.miritix.sfisoncwane;

import android.widget.Toast;

final class Audio542671$19 implements Runnable {
    final Audio542671 activity;

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG, and dialog 3 is removed first.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }

    Audio542671$19(Audio542671 activity) {
        this.activity = activity;
    }
}
