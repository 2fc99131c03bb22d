package com.torvalor.goneflud.c;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.torvalor.goneflud.util.DisplayUtils;

/**
 * A swatch for each colour code; a tap reports the item's view and the code.
 */
public class ColorAdapter extends RecyclerView.Adapter<ColorAdapter.Holder> {
    public interface OnColorClickListener {
        void onColorClick(View view, String colorCode);
    }

    private final String[] colors;
    private final Context context;
    private final int size;
    private OnColorClickListener listener;

    public ColorAdapter(String[] colors, Context context) {
        this(colors, context, DisplayUtils.dpToPx(context, 36));
    }

    /**
     * Square swatches of the given size in pixels.
     */
    protected ColorAdapter(String[] colors, Context context, int size) {
        this.colors = colors;
        this.context = context;
        this.size = size;
    }

    public void setOnColorClickListener(OnColorClickListener listener) {
        this.listener = listener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = new View(context);
        int margin = DisplayUtils.dpToPx(context, 4);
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
                    listener.onColorClick(v, colorCode);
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
