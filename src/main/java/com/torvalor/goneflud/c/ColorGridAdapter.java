package com.torvalor.goneflud.c;

import android.content.Context;
import android.view.View;

import com.torvalor.goneflud.util.DisplayUtils;

/**
 * Square swatches that fill the given strip height; a tap reports the item's view and the code.
 */
public class ColorGridAdapter extends ColorAdapter {
    public interface OnColorPickListener {
        void onColorPick(View view, String colorCode);
    }

    public ColorGridAdapter(String[] colors, Context context, int height) {
        // A strip that is not laid out yet (height 0) gets 48 dp swatches.
        super(colors, context, (height > 0 ? height : DisplayUtils.dpToPx(context, 56))
                - 2 * DisplayUtils.dpToPx(context, 4));
    }

    public void setOnColorPickListener(final OnColorPickListener listener) {
        setOnColorClickListener(new OnColorClickListener() {
            @Override
            public void onColorClick(View view, String colorCode) {
                listener.onColorPick(view, colorCode);
            }
        });
    }
}
