package com.torvalor.goneflud.imaging;

import android.graphics.Bitmap;

public class BitmapScaler {
    /**
     * Returns the bitmap scaled, with filtering, to exactly width × height.
     */
    public static Bitmap scale(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
