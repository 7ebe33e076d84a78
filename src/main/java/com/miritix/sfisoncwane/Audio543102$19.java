package com.miritix.sfisoncwane;

import android.widget.Toast;

final class Audio543102$19 implements Runnable {
    final Audio543102 activity;

    Audio543102$19(Audio543102 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG, and dialog 3 is removed first.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
