package com.torvalor.goneflud.imaging;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes pictures with a power-of-two sample size, so the result is not much larger than
 * maxSize {width, height}. Each method returns null when the source is missing or cannot be
 * decoded.
 */
public class BitmapUtils {

    public static Bitmap decodeSampledFile(Context context, int[] maxSize, String path) {
        try {
            return decodeStreams(new FileInputStream(path), new FileInputStream(path), maxSize);
        } catch (IOException e) {
            return null;
        }
    }

    public static Bitmap decodeSampledResource(Context context, int[] maxSize, int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resId, options);
        setSampleSize(options, maxSize);
        return BitmapFactory.decodeResource(context.getResources(), resId, options);
    }

    public static Bitmap decodeSampledAsset(Context context, int[] maxSize, String assetPath) {
        try {
            return decodeStreams(context.getAssets().open(assetPath), context.getAssets().open(assetPath), maxSize);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Reads the picture's size from the first stream and decodes the second, two openings of the
     * same source, closing both.
     */
    private static Bitmap decodeStreams(InputStream bounds, InputStream data, int[] maxSize) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(bounds, null, options);
        bounds.close();
        setSampleSize(options, maxSize);
        Bitmap bitmap = BitmapFactory.decodeStream(data, null, options);
        data.close();
        return bitmap;
    }

    /**
     * Doubles the sample size while halving the picture would still cover maxSize on both sides,
     * so a 4000×3000 picture in a 1440×1440 bound decodes at 2000×1500.
     */
    private static void setSampleSize(BitmapFactory.Options options, int[] maxSize) {
        int sample = 1;
        while (options.outWidth / (sample * 2) >= maxSize[0]
                && options.outHeight / (sample * 2) >= maxSize[1]) {
            sample *= 2;
        }
        options.inSampleSize = sample;
        options.inJustDecodeBounds = false;
    }
}
