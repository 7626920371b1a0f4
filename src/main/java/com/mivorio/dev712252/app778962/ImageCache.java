package com.mivorio.dev712252.app778962;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.LruCache;

/**
 * App-wide cache of decoded asset images, keyed by asset path.
 */
public final class ImageCache {
    private static ImageCache instance;

    // Sized in kilobytes: an eighth of the heap, least recently used images go first.
    private final LruCache<String, BitmapDrawable> drawables = new LruCache<String, BitmapDrawable>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
        @Override
        protected int sizeOf(String key, BitmapDrawable value) {
            // Measured in kilobytes to match the limit, so an image under 1 KB counts as 0.
            return value.getBitmap().getByteCount() / 1024;
        }
    };

    private ImageCache() {
    }

    /**
     * The context is not used; one cache serves the whole process.
     */
    public static synchronized ImageCache getInstance(Context context) {
        if (instance == null) {
            instance = new ImageCache();
        }
        return instance;
    }

    /**
     * Returns the cached image, or null after starting the task that loads it into the cache.
     */
    public BitmapDrawable getDrawable(String assetPath, ImageLoadTask task) {
        final BitmapDrawable drawable = drawables.get(assetPath);
        // A miss with no task returns null and loads nothing. Two misses for the same path start
        // two tasks.
        if (drawable == null && task != null) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return drawable;
    }

    void put(String assetPath, BitmapDrawable drawable) {
        drawables.put(assetPath, drawable);
    }
}
