package com.elvotec.engage.activities;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.util.Log;

/**
 * An LRU cache of reference-counted bitmaps. Each cached bitmap holds one reference, which is
 * released when the entry is removed; the bitmap is recycled once no references are left.
 */
public class BitmapLruCache<K> {

    public static class BitmapWrapper {
        private static final String TAG = BitmapWrapper.class.getSimpleName();
        private Bitmap bitmap;
        /**
         * Starts at 0. put takes one reference for the cache, and the bitmap is recycled when the
         * count returns to 0.
         */
        int refCount;

        public BitmapWrapper(Bitmap bitmap) {
            this.bitmap = bitmap;
            refCount = 0;
        }

        public Bitmap getBitmapReference() {
            if (bitmap == null) {
                throw new IllegalStateException("Bitmap has already been fully dereferenced/recycled");
            }
            refCount++;
            Log.v(TAG, "getBitmapReference(), refCount: " + refCount);
            return bitmap;
        }

        /**
         * Called when this reference is released. The bitmap is then released if no references are left.
         * Returns true if the bitmap was released, false otherwise.
         */
        public boolean releaseBitmap() {
            Log.v(TAG, "releaseBitmap(), refCount: " + (refCount - 1));
            boolean releaseResult = false;
            // Once recycled, getBitmapReference throws IllegalStateException.
            if (--refCount == 0) {
                Log.v(TAG, "Recycling bitmap");
                bitmap.recycle();
                bitmap = null;
                releaseResult = true;
            }
            return releaseResult;
        }
    }

    private LruCache<K, BitmapWrapper> cache;

    public BitmapLruCache(int size) {
        cache = new LruCache<K, BitmapWrapper>(size) {
            @Override
            protected int sizeOf(K key, BitmapWrapper bitmapWrapper) {
                // Sizes are in KB, so the constructor's size is a KB budget. Example: 100x100
                // ARGB_8888 gives 400 * 100 / 1024 = 39.
                return bitmapWrapper.bitmap.getRowBytes() * bitmapWrapper.bitmap.getHeight() / 1024;
            }

            @Override
            protected void entryRemoved(boolean evicted, K key, BitmapWrapper oldValue,
                                        BitmapWrapper newValue) {
                super.entryRemoved(evicted, key, oldValue, newValue);
                // This runs on eviction, on replacement by put and on removal, so the cache's
                // reference is released in each case.
                oldValue.releaseBitmap();
            }
        };
    }

    public BitmapWrapper put(K key, BitmapWrapper bitmapWrapper) {
        // Take a reference so the bitmap isn't recycled while cached
        bitmapWrapper.getBitmapReference();
        // Any previous wrapper returned here has already had its cache reference released.
        return cache.put(key, bitmapWrapper);
    }

    public void evictAll() {
        cache.evictAll();
    }

    public BitmapWrapper get(K key) {
        // No reference is taken. A caller that keeps the bitmap past a possible eviction must call
        // getBitmapReference.
        return cache.get(key);
    }
}
