package com.robotemplates.webviewapp.utility;

import android.content.Context;
import android.util.TypedValue;

/**
 * Stand-in for the utility class of a web view app template, which no package registry serves:
 * converts density-independent pixels to pixels by the display's density.
 */
public final class DisplayUnitsConverter {

    private DisplayUnitsConverter() {
    }

    public static float dpToPixels(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static float dipToPixels(Context context, float dip) {
        return dpToPixels(context, dip);
    }
}
