package com.mivorio.dev898491.app1027826;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours and themes the screens read from their theme (the toolbar theme colours the controls bar). */
public final class ThemeUtils {
    /** Width, in dp, of the screen the grid's column count is made for (a phone held upright). */
    private static final int REFERENCE_WIDTH_DP = 360;

    private ThemeUtils() {
    }

    /** The colour a theme attribute holds, 0 when it holds none. */
    public static int getThemeColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }

    /** The resource (a style, a drawable ...) a theme attribute points at, 0 when it points at none. */
    public static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context createThemedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /** The theme's primary text colour (white on a dark toolbar). */
    public static int getTextColor(Context themedContext) {
        TypedArray values = themedContext.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        try {
            return values.getColor(0, Color.WHITE);
        } finally {
            values.recycle();
        }
    }

    /** The active colour dimmed by the theme's disabled alpha: the colour of a control that is off. */
    public static int getSecondaryColor(Context themedContext, int activeColor) {
        TypedArray values = themedContext.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        float alpha;
        try {
            alpha = values.getFloat(0, 0.5f);
        } finally {
            values.recycle();
        }
        return Color.argb(Math.round(Color.alpha(activeColor) * alpha), Color.red(activeColor),
                Color.green(activeColor), Color.blue(activeColor));
    }

    /** Whether the screen is wider than the reference width, so a grid should take more columns. */
    public static boolean isAdaptiveGrid(Context context) {
        return context.getResources().getConfiguration().screenWidthDp > REFERENCE_WIDTH_DP;
    }

    /** The reference width in pixels. */
    public static int getReferenceWidth(Context context) {
        return Math.round(REFERENCE_WIDTH_DP * context.getResources().getDisplayMetrics().density);
    }
}
