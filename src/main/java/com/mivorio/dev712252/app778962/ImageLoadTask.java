package com.mivorio.dev712252.app778962;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes an asset image off the main thread, scaled down to about the view's size, caches it and
 * shows it on the view if the view still waits for that asset.
 */
public class ImageLoadTask extends AsyncTask<Void, Void, BitmapDrawable> {
    private final ImageView imageView;
    private final String assetPath;
    private final Resources resources;
    private final ImageCache cache;
    private final int targetWidth;
    private final int targetHeight;

    public ImageLoadTask(ImageView imageView, String assetPath) {
        this.imageView = imageView;
        this.assetPath = assetPath;
        resources = imageView.getResources();
        cache = ImageCache.getInstance(imageView.getContext());
        // Grid cells have a fixed size; views without one are sized by the display.
        final ViewGroup.LayoutParams params = imageView.getLayoutParams();
        final DisplayMetrics metrics = resources.getDisplayMetrics();
        targetWidth = (params != null && params.width > 0) ? params.width : metrics.widthPixels;
        targetHeight = (params != null && params.height > 0) ? params.height : metrics.heightPixels;
    }

    @Override
    protected BitmapDrawable doInBackground(Void... params) {
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions, so no pixels are allocated.
            options.inJustDecodeBounds = true;
            // The stream is opened again for the second pass because the first decode consumed it.
            try (InputStream in = resources.getAssets().open(assetPath)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            // Halve while the result still covers the target, e.g. 480x320 into 120x120 gives 2.
            options.inSampleSize = 1;
            // The factory stays at least 1, so an image smaller than the target decodes at full
            // size.
            while (options.outWidth / (options.inSampleSize * 2) >= targetWidth
                    && options.outHeight / (options.inSampleSize * 2) >= targetHeight) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            try (InputStream in = resources.getAssets().open(assetPath)) {
                // Each dimension is decoded at 1/inSampleSize of the original.
                final Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
                if (bitmap != null) {
                    final BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);
                    // Cached before returning, so later requests hit even if this view has moved
                    // on to another asset.
                    cache.put(assetPath, drawable);
                    return drawable;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Null on failure; onPostExecute then leaves the view unchanged.
        return null;
    }

    @Override
    protected void onPostExecute(BitmapDrawable drawable) {
        // A recycled view may show another asset by now; its tag names the one it waits for.
        if (drawable != null && assetPath.equals(imageView.getTag())) {
            imageView.setImageDrawable(drawable);
        }
    }
}
