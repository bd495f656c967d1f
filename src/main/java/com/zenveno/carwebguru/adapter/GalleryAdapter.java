/*
 * Shows a list of image paths as a RecyclerView of thumbnails, decoding each at a reduced size
 * when it is bound. Taps go to onItemClickListener with the cell's current position. The list is
 * filled or emptied through add, clear or the public field, and none of these notifies the
 * adapter.
 */
package com.zenveno.carwebguru.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zenveno.carwebguru.R;

import java.util.ArrayList;

/**
 * The gallery grid: one thumbnail cell per image file.
 */
public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.ViewHolder> {

    private static final int THUMB_SIZE = 160;

    public final ArrayList<GalleryImage> images = new ArrayList<>();
    public ItemClickListener onItemClickListener = null;
    private final Context context;

    public GalleryAdapter(Context context) {
        this.context = context;
    }

    public void clear() {
        images.clear();
    }

    public void add(String path) {
        images.add(new GalleryImage(path));
    }

    public GalleryImage getItem(int position) {
        // Out-of-range positions give null instead of throwing.
        if (position < 0 || position >= images.size()) return null;
        return images.get(position);
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_gallery, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Decoded on the UI thread on every bind; nothing is cached.
        holder.image.setImageBitmap(decodeThumbnail(images.get(position).getPath()));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time, so a cell whose row moved reports its current position;
                // NO_POSITION, once the row is removed, is ignored.
                int pos = holder.getAdapterPosition();
                if (onItemClickListener != null && pos != RecyclerView.NO_POSITION) {
                    onItemClickListener.onItemClick(pos, v.getId());
                }
            }
        });
    }

    private static Bitmap decodeThumbnail(String path) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        int sample = 1;
        // Halves the size while both sides stay at least THUMB_SIZE: 1280x960 gives 2, then 4, and
        // stops before 8 since 960/8 is 120. A side under 320 px keeps sample 1.
        while (opts.outWidth / (sample * 2) >= THUMB_SIZE && opts.outHeight / (sample * 2) >= THUMB_SIZE) {
            sample *= 2;
        }
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, opts);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;

        ViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.img);
        }
    }
}
