package com.torvalor.goneflud.c;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torvalor.goneflud.util.DisplayUtils;

/**
 * A sample word set in each font asset; a tap reports the item's view and the font's path.
 */
public class FontAdapter extends RecyclerView.Adapter<FontAdapter.Holder> {
    public interface OnFontClickListener {
        void onFontClick(View view, String assetPath);
    }

    private final String[] fontAssetPaths;
    private final Context context;
    private OnFontClickListener listener;

    public FontAdapter(String[] fontAssetPaths, Context context) {
        this.fontAssetPaths = fontAssetPaths;
        this.context = context;
    }

    public void setOnFontClickListener(OnFontClickListener listener) {
        this.listener = listener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView textView = new TextView(context);
        textView.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        int padding = DisplayUtils.dpToPx(context, 12);
        textView.setPadding(padding, 0, padding, 0);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(22);
        textView.setText("Абв");
        return new Holder(textView);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final String path = fontAssetPaths[position];
        ((TextView) holder.itemView).setTypeface(Typeface.createFromAsset(context.getAssets(), path));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onFontClick(v, path);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return fontAssetPaths.length;
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(View itemView) {
            super(itemView);
        }
    }
}
