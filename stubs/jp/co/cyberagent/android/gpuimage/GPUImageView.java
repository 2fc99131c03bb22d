// Stand-in for the GPUImage renderer (no OpenGL here): shows the picture unfiltered.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class GPUImageView extends FrameLayout {

    private final GPUImage gpuImage = new GPUImage();
    private ImageView imageView;
    private GPUImageFilter filter;

    public GPUImageView(Context context) {
        super(context);
        init(context);
    }

    public GPUImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        imageView = new ImageView(context);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setImage(Bitmap bitmap) {
        gpuImage.bitmap = bitmap;
        imageView.setImageBitmap(bitmap);
    }

    public void setFilter(GPUImageFilter filter) {
        // The filter is only stored and the ImageView keeps the unfiltered picture, where the
        // library redraws the picture with the new filter.
        this.filter = filter;
    }

    public GPUImageFilter getFilter() {
        return filter;
    }

    /** No shader runs, so there is nothing to draw again. */
    public void requestRender() {
    }

    public GPUImage getGPUImage() {
        return gpuImage;
    }
}
