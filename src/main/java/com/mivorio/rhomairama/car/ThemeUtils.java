package com.mivorio.rhomairama.car;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours from the app's themes.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id an attribute of the context's theme points at, or 0 when it points at none. */
    static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }
        return 0;
    }

    /** The context themed with an overlay style, such as the toolbar theme. */
    static Context getThemeOverlay(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The primary text colour of the themed context. */
    static int getDefaultColor(Context context) {
        return getThemeColor(context, android.R.attr.textColorPrimary);
    }

    /** The secondary text colour of the themed context, or the given colour when it has none. */
    static int getAlternateColor(Context context, int defaultColor) {
        TypedArray array = context.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        try {
            return array.getColor(0, defaultColor);
        } finally {
            array.recycle();
        }
    }

    /** The colour an attribute of the context's theme gives, 0 when it gives none. */
    static int getThemeColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColor(0, 0);
        } finally {
            array.recycle();
        }
    }
}
