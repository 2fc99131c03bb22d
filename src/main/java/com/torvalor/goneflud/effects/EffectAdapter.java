package com.torvalor.goneflud.effects;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.torvalor.goneflud.imaging.BitmapUtils;
import com.torvalor.goneflud.util.DisplayUtils;

/**
 * Effect thumbnails as squares of the strip's height; a tap reports the item's view and the
 * thumbnail's asset path.
 */
public class EffectAdapter extends RecyclerView.Adapter<EffectAdapter.Holder> {
    public interface EffectSelectListener {
        void onEffectSelected(View view, String assetPath);
    }

    private final String[] assetPaths;
    private final Context context;
    private final int size;
    private EffectSelectListener listener;

    public EffectAdapter(String[] assetPaths, Context context, int height) {
        this.assetPaths = assetPaths;
        this.context = context;
        // A strip that is not laid out yet (height 0) gets 64 dp thumbnails.
        this.size = height > 0 ? height : DisplayUtils.dpToPx(context, 64);
    }

    public void setOnEffectSelectListener(EffectSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(new RecyclerView.LayoutParams(size, size));
        int padding = DisplayUtils.dpToPx(context, 3);
        imageView.setPadding(padding, padding, padding, padding);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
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
                    listener.onEffectSelected(v, path);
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
