/*
 * Keeps the screens' ad calls harmless: the ad layout they pass is hidden and nothing is loaded.
 * reset has no work to do.
 */
package com.miritix.sfisoncwane;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: it shows no ad. The screens' calls stay as they are; the ad space
 * is left hidden.
 */
public final class AdHelper {

    private AdHelper() {
    }

    public static void showContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            // GONE rather than INVISIBLE, so the hidden layout also gives up its space. A null
            // layout is ignored.
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void reset() {
    }
}
