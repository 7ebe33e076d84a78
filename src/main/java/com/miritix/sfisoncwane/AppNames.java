/*
 * Reads the app's name from the label resource in its manifest. Callers first get the resource id,
 * then resolve it into text in the context's current locale.
 */
package com.miritix.sfisoncwane;

import android.content.Context;

/** The app's name, as its manifest label gives it. */
public final class AppNames {

    private AppNames() {
    }

    public static int getAppNameRes(Context context) {
        // labelRes is 0 when the manifest label is a literal string rather than a resource.
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int nameRes) {
        return context.getString(nameRes);
    }
}
