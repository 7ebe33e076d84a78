/*
 * Static helpers that read theme attributes. Each one resolves against whatever theme the given
 * context carries, so a context from createThemedContext yields that style's values.
 */
package com.miritix.sfisoncwane;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Reads colours and styles from the theme. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource a theme attribute points at, or 0 when the theme does not set it. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The true flag follows attribute references to their final value. resourceId stays 0 when
        // the attribute holds a literal value rather than a resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context createThemedContext(Context context, int styleRes) {
        return new ContextThemeWrapper(context, styleRes);
    }

    /** The colour of text and controls in the given (themed) context. */
    public static int getControlColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /** The given colour as the theme shows an inactive control: with its disabled alpha. */
    public static int getInactiveColor(Context context, int color) {
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        // Falls back to 0.5 when the theme has no disabledAlpha. For example, opaque white (alpha
        // 255) becomes alpha 128, since 255 × 0.5 = 127.5 rounds up.
        float alpha = a.getFloat(0, 0.5f);
        // TypedArray instances are pooled, so each is recycled right after it is read.
        a.recycle();
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color),
                Color.green(color), Color.blue(color));
    }

    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        // Black is returned when the attribute is unset or is not a colour.
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }
}
