package com.mivorio.dev712252.app778962;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colors and resource ids from the current theme.
 */
public final class ThemeUtils {
    // Sorted, as obtainStyledAttributes requires
    private static final int[] TEXT_COLORS = {
            android.R.attr.textColorPrimary,
            android.R.attr.textColorSecondary};

    private ThemeUtils() {
    }

    /**
     * The resource id the theme attribute points at, or 0 when the theme does not set it.
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            // resourceId is 0 when the attribute resolves to an inline value rather than a
            // resource.
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The primary and secondary text colors of a style, for getPrimaryTextColor and
     * getSecondaryTextColor, which recycle it.
     */
    public static TypedArray getStyle(Context context, int styleResId) {
        // Index 0 is the primary color and 1 the secondary, following TEXT_COLORS. Pass the array
        // to just one getter, since each recycles it; reading both colors takes two calls.
        return context.obtainStyledAttributes(styleResId, TEXT_COLORS);
    }

    public static int getPrimaryTextColor(TypedArray style) {
        // White when the style does not set the primary color.
        int color = style.getColor(0, Color.WHITE);
        style.recycle();
        return color;
    }

    public static int getSecondaryTextColor(TypedArray style, int fallback) {
        int color = style.getColor(1, fallback);
        style.recycle();
        return color;
    }

    /**
     * The color of a theme attribute, 0 when it is not set.
     */
    public static int getAttrColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        // 0 is also transparent black, so an attribute set to that color cannot be told from an
        // unset one.
        int color = array.getColor(0, 0);
        array.recycle();
        return color;
    }
}
