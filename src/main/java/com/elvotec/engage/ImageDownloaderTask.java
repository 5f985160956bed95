package com.elvotec.engage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

/**
 * Downloads a profile picture and shows it, made round, in the given view. The view keeps what it
 * shows when the download fails.
 */
public class ImageDownloaderTask extends AsyncTask<String, Void, Bitmap> {

    private static final String TAG = ImageDownloaderTask.class.getSimpleName();

    private final WeakReference<ImageView> imageView;
    private final Context context;

    public ImageDownloaderTask(ImageView imageView, Context context) {
        this.imageView = new WeakReference<ImageView>(imageView);
        this.context = context.getApplicationContext();
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        try {
            InputStream in = new URL(urls[0]).openStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "Could not download " + urls[0] + ": " + e.getMessage());
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        ImageView view = imageView.get();
        if (bitmap != null && view != null) {
            view.setImageBitmap(Utils.createProfilePic(bitmap, context));
        }
    }
}
