package com.torvalor.goneflud.effects;

import android.content.Context;
import android.view.View;

import com.torvalor.goneflud.c.StickerAdapter;
import com.torvalor.goneflud.util.DisplayUtils;

/**
 * Effect thumbnails as squares of the strip's height; a tap reports the item's view and the
 * thumbnail's asset path.
 */
public class EffectAdapter extends StickerAdapter {
    public interface EffectSelectListener {
        void onEffectSelected(View view, String assetPath);
    }

    public EffectAdapter(String[] assetPaths, Context context, int height) {
        // A strip that is not laid out yet (height 0) gets 64 dp thumbnails.
        super(assetPaths, context, height > 0 ? height : DisplayUtils.dpToPx(context, 64),
                DisplayUtils.dpToPx(context, 3));
    }

    public void setOnEffectSelectListener(final EffectSelectListener listener) {
        setOnStickerClickListener(new OnStickerClickListener() {
            @Override
            public void onStickerClick(View view, String path) {
                listener.onEffectSelected(view, path);
            }
        });
    }
}
