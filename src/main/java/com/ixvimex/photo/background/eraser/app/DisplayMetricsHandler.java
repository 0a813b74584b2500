/*
 * Reads the screen width in pixels from the system-wide display metrics.
 */
package com.ixvimex.photo.background.eraser.app;

import android.content.res.Resources;

public class DisplayMetricsHandler {

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }
}
