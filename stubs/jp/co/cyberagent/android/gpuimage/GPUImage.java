// Stand-in for the GPUImage renderer (no OpenGL here): no shader runs on the picture.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

public class GPUImage {

    Bitmap bitmap;

    /** Returns a copy of the picture as set, since no filter is drawn. */
    public Bitmap getBitmapWithFilterApplied() {
        return bitmap == null ? null : bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }
}
