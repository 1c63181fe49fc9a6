package com.mivorio.dev622020.app1024791;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colors and themes from the app's theme attributes.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The theme resource that an attribute of the current theme names, or 0 when it names none.
     */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // true follows references, so resourceId is the final resource.
        if (context.getTheme().resolveAttribute(attr, value, true))
            return value.resourceId;
        return 0;
    }

    public static int getPrimaryColor(Context context, int themeResId) {
        TypedArray a = context.obtainStyledAttributes(themeResId, new int[]{R.attr.colorPrimary});
        // Black when the theme does not set colorPrimary.
        int color = a.getColor(0, Color.BLACK);
        // Recycled after reading; the array must not be used after this.
        a.recycle();
        return color;
    }

    public static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }

    /**
     * Black on light colors, white on dark ones.
     */
    public static int getContrastColor(int color) {
        // Red (255,0,0) scores 76.2 and gets white; yellow (255,255,0) scores 225.9 and gets
        // black.
        double luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        return luminance > 150 ? Color.BLACK : Color.WHITE;
    }

    /**
     * The two colors mixed half and half.
     */
    public static int blendColors(int a, int b) {
        // Integer division rounds down: 255 and 0 give 127.
        return Color.argb((Color.alpha(a) + Color.alpha(b)) / 2, (Color.red(a) + Color.red(b)) / 2,
                (Color.green(a) + Color.green(b)) / 2, (Color.blue(a) + Color.blue(b)) / 2);
    }
}
