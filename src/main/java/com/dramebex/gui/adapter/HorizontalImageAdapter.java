/*
 * Backs a horizontal list of screenshots loaded by URL with Picasso. Each row shows a spinner
 * until its image loads, and the bitmap is scaled down to fit the app_screen_height dimension. On
 * success, the image and row widths are set from the drawable's aspect ratio at that height, and
 * the adapter is invalidated so the list lays out the new sizes. ViewHolder caches the image view
 * and root view of each recycled row.
 */
package com.dramebex.gui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dramebex.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class HorizontalImageAdapter extends BaseAdapter {

    /**
     * Holds a copy of the given URLs, so later changes to the caller's collection are not seen.
     */
    private List<String> items = new ArrayList<String>();
    private Activity context;

    public HorizontalImageAdapter(Activity context, Collection<String> urls) {
        super();
        this.context = context;
        this.items.addAll(urls);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for every position; rows are built from items only inside getView.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null parent, so the root's layout params start out null; onSuccess
            // handles that case.
            convertView = inflater.inflate(R.layout.hv_item_screen, null);
            holder = new ViewHolder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.hv_item_screen_iv);
            holder.item = convertView;
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final ViewHolder callbackHolder = holder;
        // Looked up on every call because the holder does not cache it, and shown again because a
        // recycled row may have left it GONE.
        final View progress = convertView.findViewById(R.id.hv_item_progress_pb);
        progress.setVisibility(View.VISIBLE);
        Picasso
                .with(context)
                .load(items.get(position))
                .transform(
                        new FitTransform(0, context.getResources().getDimensionPixelSize(
                                R.dimen.app_screen_height)))
                .into(holder.imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        progress.setVisibility(View.GONE);
                        int h = context.getResources().getDimensionPixelSize(
                                R.dimen.app_screen_height);
                        ViewGroup.LayoutParams imageParams = callbackHolder.imageView.getLayoutParams();
                        // Width follows the drawable's aspect ratio at height h: h = 300 with a
                        // 600×1000 drawable gives 300 × 600 / 1000 = 180; the height param is left
                        // as inflated.
                        imageParams.width = h
                                * callbackHolder.imageView.getDrawable().getIntrinsicWidth()
                                / callbackHolder.imageView.getDrawable().getIntrinsicHeight();
                        callbackHolder.imageView.setLayoutParams(imageParams);
                        ViewGroup.LayoutParams itemParams;
                        // A root inflated without a parent has no params, so new ones are created
                        // from the image's size.
                        if (callbackHolder.item.getLayoutParams() == null) {
                            itemParams = new ViewGroup.LayoutParams(imageParams.width,
                                    imageParams.height);
                        } else {
                            itemParams = callbackHolder.item.getLayoutParams();
                        }
                        itemParams.width = imageParams.width;
                        itemParams.height = imageParams.height;
                        callbackHolder.item.setLayoutParams(itemParams);

                        // Tells the list its data is no longer valid so it rebuilds the rows with
                        // the new sizes.
                        notifyDataSetInvalidated();
                    }

                    @Override
                    public void onError() {
                        progress.setVisibility(View.GONE);
                    }
                });
        return convertView;
    }

    private static class ViewHolder {
        ImageView imageView;
        View item;
    }

    /**
     * Scales a bitmap down to fit the width and height bounds while keeping its aspect ratio; a
     * bound of zero or less leaves that side free.
     */
    private static final class FitTransform implements Transformation {

        private int newHeight = 0;

        private int newWidth = 0;

        public FitTransform(int width, int height) {
            this.newHeight = height;
            this.newWidth = width;
        }

        @Override
        public String key() {
            // The key is constant, so Picasso's cache treats every FitTransform as the same
            // transformation whatever its bounds.
            return "FIT_SIZE";
        }

        @Override
        public Bitmap transform(final Bitmap bitmap) {
            // With no bounds at all, the bitmap is returned unchanged.
            if (newHeight <= 0 && newWidth <= 0) {
                return bitmap;
            }
            Bitmap res = null;
            if (newWidth <= 0 && bitmap.getHeight() > newHeight) {
                // Example: height bound 400 and an 800×1600 bitmap give width 400 × 800 / 1600 =
                // 200.
                newWidth = newHeight * bitmap.getWidth() / bitmap.getHeight();
            } else if (newHeight <= 0 && bitmap.getWidth() > newWidth) {
                newHeight = newWidth * bitmap.getHeight() / bitmap.getWidth();
            } else if (newHeight > 0 && newWidth > 0
                    && (bitmap.getWidth() > newWidth || bitmap.getHeight() > newHeight)) {
                // Compares aspect ratios to choose which bound to keep and which side to derive
                // from it.
                if (newWidth / newHeight > bitmap.getWidth() / bitmap.getHeight()) {
                    newHeight = newWidth * bitmap.getHeight() / bitmap.getWidth();
                } else {
                    newWidth = newHeight * bitmap.getWidth() / bitmap.getHeight();
                }
            }
            // If a side is still zero or less here, no scaling is done and the input is returned.
            if (newWidth > 0 && newHeight > 0) {
                try {
                    res = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
                } catch (final Throwable e) {
                    // If scaling throws, a garbage collection is requested and the original bitmap
                    // is used unscaled.
                    System.gc();
                    res = bitmap;
                }
            }
            if (res == null) {
                res = bitmap;
            }
            // Picasso requires the input to be recycled whenever a transformation returns a
            // different bitmap.
            if (res != bitmap) {
                bitmap.recycle();
            }
            return res;
        }
    }
}
