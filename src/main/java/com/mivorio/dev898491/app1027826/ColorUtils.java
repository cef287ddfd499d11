package com.mivorio.dev898491.app1027826;

import android.content.Context;
import android.content.res.TypedArray;

/** The screens' accent colour, and the name they share when nothing is playing. */
public final class ColorUtils {
    private ColorUtils() {
    }

    /** The theme's accent colour, -1 (not known) when the theme has none. */
    public static int getAccentColor(Context context) {
        TypedArray values = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        try {
            return values.getColor(0, -1);
        } finally {
            values.recycle();
        }
    }

    /** The app's name, which the share text names when no track can be named (whatever the accent colour). */
    public static String getAppName(Context context, int accentColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
