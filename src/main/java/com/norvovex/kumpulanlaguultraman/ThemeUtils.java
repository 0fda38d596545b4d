/*
 * Answers theme queries for a Context, with no state of its own. Each colour lookup gets a
 * one-entry TypedArray for a single attribute, reads it with a fallback and recycles it.
 * resolveAttr instead goes through Theme.resolveAttribute, so references are followed to the final
 * resource. resolveTheme wraps a context, and lookups made through that wrapper see the added
 * theme.
 */
package com.norvovex.kumpulanlaguultraman;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and theme references from a context's theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource id the theme attribute points at (e.g. a theme for R.attr.toolbar_theme), or 0
     * when the theme does not set it.
     */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true makes resolveAttribute follow references, so resourceId is the id of the
        // value at the end of the chain.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * A context that uses the given theme on top of the context's own.
     */
    public static Context resolveTheme(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * The theme's primary text colour (android:textColorPrimary), black when it has none.
     */
    public static int getPrimaryColor(Context context) {
        return readColor(context, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /**
     * The colour as it shows for an inactive control in the theme: its alpha scaled by the
     * theme's android:disabledAlpha (0.5 when unset).
     */
    public static int getOverlayColor(Context context, int color) {
        TypedArray array = context.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        float alpha = array.getFloat(0, 0.5f);
        array.recycle();
        // Only alpha is scaled, and the RGB channels stay as they are. For example, an opaque
        // colour (alpha 255) with disabledAlpha 0.5 gives round(127.5) = 128.
        return Color.argb(Math.round(Color.alpha(color) * alpha),
                Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * The colour a theme attribute (e.g. R.attr.colorPrimary) gives, or -1 when the theme does
     * not set it.
     */
    public static int resolveColor(Context context, int attr) {
        return readColor(context, attr, -1);
    }

    private static int readColor(Context context, int attr, int defaultColor) {
        // Styled attributes are read from the context's theme, and the value is copied out because
        // the array must be recycled after reading.
        TypedArray array = context.obtainStyledAttributes(new int[] {attr});
        int color = array.getColor(0, defaultColor);
        array.recycle();
        return color;
    }
}
