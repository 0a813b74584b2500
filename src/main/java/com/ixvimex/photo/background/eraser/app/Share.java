/*
 * Static fields through which screens hand bitmaps and a foreground flag to each other.
 */
package com.ixvimex.photo.background.eraser.app;

import android.graphics.Bitmap;

public class Share {

    public static Bitmap bitmap_cropped, ERASE_BITMAP;
    public static boolean isAppInForeground;
}
