/*
 * Shows one remote image whose URL travels in the fragment arguments. When the image view is about
 * to draw for the first time, the fragment looks the URL up in the shared bitmap cache held by
 * ActivitiesFragment. On a hit it shows the cached bitmap; otherwise it starts
 * ImageDownloadAsyncTask. The task reads the view's size, decodes a down-sampled bitmap on a
 * background thread and, back on the UI thread, wraps, caches and shows it, or shows the error
 * text. The wrapper held in bitmapWrapper is released when the view is destroyed.
 */
package com.elvotec.engage.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvotec.engage.R;
import com.elvotec.engage.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

public class ImageViewFragment extends Fragment {
    /**
     * URL is Serializable, so it goes into the bundle as it is and onCreate casts it back.
     */
    public static ImageViewFragment newInstance(URL url) {
        ImageViewFragment f = new ImageViewFragment();
        Bundle args = new Bundle();
        args.putSerializable("url", url);
        f.setArguments(args);
        return f;
    }

    private static final String TAG = ImageViewFragment.class.getSimpleName();
    private URL imageUrl;
    /**
     * Wrapper for the bitmap on screen, set from either the cache hit or the finished download;
     * onDestroyView releases it.
     */
    private BitmapLruCache.BitmapWrapper bitmapWrapper;

    // Views
    private ImageView imageView;
    private TextView errorTextView;
    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageUrl = (URL) getArguments().getSerializable("url");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.view_activity_image, container, false);
        imageView = (ImageView) v.findViewById(R.id.image_view);
        progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
        errorTextView = (TextView) v.findViewById(R.id.error_text);
        // The work waits for the first pre-draw because the image view has been laid out by then,
        // and the download task reads its width and height when it is constructed.
        imageView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            boolean once = false;
            @Override
            public boolean onPreDraw() {
                // Guarantee this block executes only once
                if (!once) {
                    once = true;
                    // Start fetching the image
                    if (ActivitiesFragment.bitmapCache != null) {
                        // The cache is keyed by the URL's string form, the same key onPostExecute
                        // uses when it stores a download.
                        bitmapWrapper = ActivitiesFragment.bitmapCache.get(imageUrl.toString());
                        if (bitmapWrapper != null) {
                            Log.d(TAG, "Using cached image");
                            progressBar.setVisibility(View.GONE);
                            imageView.setImageBitmap(bitmapWrapper.getBitmapReference());
                        } else {
                            new ImageViewFragment.ImageDownloadAsyncTask(ImageViewFragment.this).execute(imageUrl);
                        }
                    } else {
                        new ImageViewFragment.ImageDownloadAsyncTask(ImageViewFragment.this).execute(imageUrl);
                    }
                }
                // Returning true to indicate that the draw should proceed
                return true;
            }
        });
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (bitmapWrapper != null) {
            bitmapWrapper.releaseBitmap();
        }
    }

    // Largest power of two that keeps both halved dimensions above the requested size
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        // Example: a 4000x3000 image for a 1000x750 view halves to 2000x1500. At factor 1 both
        // halves exceed the request, so the factor becomes 2; then 2000/2 = 1000 is not above 1000
        // and the loop stops at 2. An image already within the request on both sides gets 1.
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    private static class ImageDownloadAsyncTask extends AsyncTask<URL, Void, Pair<URL, Bitmap>> {
        private final int width;
        private final int height;
        /**
         * A weak reference, so the task does not keep the fragment reachable; each callback checks
         * it again before touching views.
         */
        private WeakReference<ImageViewFragment> fragment;

        public ImageDownloadAsyncTask(ImageViewFragment fragment) {
            this.fragment = new WeakReference<>(fragment);
            // The size is read on the calling thread at construction, so the view must already be
            // measured; these sizes serve as the requested bounds for down-sampling.
            this.width = fragment.imageView.getWidth();
            this.height = fragment.imageView.getHeight();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (fragment.get() != null) {
                fragment.get().progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Pair<URL, Bitmap> doInBackground(URL... params) {
            URL url = params[0];
            Log.d(TAG, "Fetching image from: " + url);
            try {
                InputStream is = url.openStream();

                // Get down-sampling factor by loading image bounds
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // The stream is read twice. This first pass only decodes the bounds into
                // opts.outWidth and opts.outHeight and consumes the stream, so a new stream is
                // opened for the real decode.
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(is, null, opts);
                int inSampleSize = Utils.calculateInSampleSize(opts, width, height);
                Log.d(TAG, "Width: " + width + " Height: " + height);
                Log.d(TAG, "Bitmap decoded using sample size: " + inSampleSize);

                // Load a scaled version of the image
                opts.inJustDecodeBounds = false;
                // Decoding with a sample size of 2 keeps every second pixel in each direction,
                // which gives a quarter of the pixels.
                opts.inSampleSize = inSampleSize;
                is.close();
                is = url.openStream();
                Bitmap bitmap;
                try {
                    bitmap = BitmapFactory.decodeStream(is, null, opts);
                } catch (OutOfMemoryError e) {
                    // On out-of-memory, the whole cache is emptied and the decode is retried once,
                    // from a fresh stream, after a pause. A second OutOfMemoryError is not caught.
                    Log.w(TAG, "Caught OutOfMemory exception, clearing cache");
                    if (ActivitiesFragment.bitmapCache != null) {
                        ActivitiesFragment.bitmapCache.evictAll();
                    }
                    System.gc();
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
                    }
                    is.close();
                    is = url.openStream();
                    bitmap = BitmapFactory.decodeStream(is, null, opts);
                }
                is.close();

                return new Pair<>(url, bitmap);
            } catch (IOException e) {
                Log.w(TAG, "Could not download image: " + e.getMessage());
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Pair<URL, Bitmap> result) {
            // Nothing is shown unless the fragment still exists; the image is cached when the
            // shared cache is set.
            if (fragment.get() != null) {
                if (result == null || result.second == null) {
                    fragment.get().errorTextView.setVisibility(View.VISIBLE);
                    fragment.get().progressBar.setVisibility(View.GONE);
                } else {
                    // The new wrapper replaces the fragment's, so onDestroyView releases this one.
                    fragment.get().bitmapWrapper = new BitmapLruCache.BitmapWrapper(result.second);
                    if (ActivitiesFragment.bitmapCache != null) {
                        ActivitiesFragment.bitmapCache.put(result.first.toString(), fragment.get().bitmapWrapper);
                    }
                    fragment.get().imageView.setImageBitmap(fragment.get().bitmapWrapper.getBitmapReference());
                    fragment.get().progressBar.setVisibility(View.GONE);
                }
            }
        }
    }
}
