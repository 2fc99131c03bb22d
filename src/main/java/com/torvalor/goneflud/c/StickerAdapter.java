package com.torvalor.goneflud.c;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.torvalor.goneflud.imaging.BitmapUtils;
import com.torvalor.goneflud.util.DisplayUtils;

/**
 * Sticker thumbnails from asset paths; a tap reports the item's view and its path.
 */
public class StickerAdapter extends RecyclerView.Adapter<StickerAdapter.Holder> {
    public interface OnStickerClickListener {
        void onStickerClick(View view, String path);
    }

    private final String[] assetPaths;
    private final Context context;
    private final int size;
    private final int padding;
    private OnStickerClickListener listener;

    public StickerAdapter(String[] assetPaths, Context context) {
        this(assetPaths, context, DisplayUtils.dpToPx(context, 72), DisplayUtils.dpToPx(context, 6));
    }

    /**
     * Square items of the given size in pixels, the picture inset by the given padding.
     */
    protected StickerAdapter(String[] assetPaths, Context context, int size, int padding) {
        this.assetPaths = assetPaths;
        this.context = context;
        this.size = size;
        this.padding = padding;
    }

    public void setOnStickerClickListener(OnStickerClickListener listener) {
        this.listener = listener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(new RecyclerView.LayoutParams(size, size));
        imageView.setPadding(padding, padding, padding, padding);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return new Holder(imageView);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final String path = assetPaths[position];
        ((ImageView) holder.itemView).setImageBitmap(
                BitmapUtils.decodeSampledAsset(context, new int[]{size, size}, path));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onStickerClick(v, path);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return assetPaths.length;
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(View itemView) {
            super(itemView);
        }
    }
}
