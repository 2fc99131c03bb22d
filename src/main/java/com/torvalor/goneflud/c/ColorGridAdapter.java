package com.torvalor.goneflud.c;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.torvalor.goneflud.util.DisplayUtils;

/**
 * Square swatches that fill the given strip height; a tap reports the item's view and the code.
 */
public class ColorGridAdapter extends RecyclerView.Adapter<ColorGridAdapter.Holder> {
    public interface OnColorPickListener {
        void onColorPick(View view, String colorCode);
    }

    private final String[] colors;
    private final Context context;
    private final int height;
    private OnColorPickListener listener;

    public ColorGridAdapter(String[] colors, Context context, int height) {
        this.colors = colors;
        this.context = context;
        this.height = height;
    }

    public void setOnColorPickListener(OnColorPickListener listener) {
        this.listener = listener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = new View(context);
        int margin = DisplayUtils.dpToPx(context, 4);
        // A strip that is not laid out yet (height 0) gets 48 dp swatches.
        int size = (height > 0 ? height : DisplayUtils.dpToPx(context, 56)) - 2 * margin;
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(size, size);
        lp.setMargins(margin, margin, margin, margin);
        view.setLayoutParams(lp);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final String colorCode = colors[position];
        holder.itemView.setBackgroundColor(Color.parseColor(colorCode));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onColorPick(v, colorCode);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return colors.length;
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(View itemView) {
            super(itemView);
        }
    }
}
