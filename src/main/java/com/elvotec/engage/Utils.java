package com.elvotec.engage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;

public class Utils {

    private Utils(){
        // To prevent instantiation
    }

    /**
     * Calculate the sample size for a (large) image fit in a requested width / height.
     * @param options Bitmap decoding options
     * @param reqWidth Requested width
     * @param reqHeight Requested height
     * @return The sample size to use with BitmapFactory options to load the image at near requested size.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
                                            int reqHeight) {
        // outWidth and outHeight are read as filled in by an earlier decode with these options; if
        // both are within the request, 1 is returned.
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // The sample size stays a power of two and grows only while both halved sides still
            // exceed the request. Example: 4000x3000 to 1000x750 gives halves 2000x1500, so 1
            // becomes 2, then 1000 > 1000 fails and 2 is returned.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /** create round bitmaps for the profile/user picture displayed in the navigation drawer. */
    public static Bitmap createProfilePic(Bitmap srcBitmap, Context ctx) {
        float borderWidth = ctx.getResources().getDimension(R.dimen.profile_icon_border_width);
        int dimen = (int) ctx.getResources().getDimension(R.dimen.left_drawer_me_icon);
        Bitmap bmp = Bitmap.createBitmap(dimen, dimen, Bitmap.Config.ARGB_8888);

        // Scaled to a square of dimen pixels, so a non-square source is stretched.
        Bitmap bmpScaled = Bitmap.createScaledBitmap(srcBitmap, dimen, dimen, false);
        Shader bmpShader = new BitmapShader(bmpScaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Paint bmpPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bmpPaint.setShader(bmpShader);

        // Draw a cirle with the srcBitmap
        Canvas canvas = new Canvas(bmp);
        canvas.drawCircle(dimen / 2, dimen / 2, Math.min(dimen, dimen) / 2, bmpPaint);

        // Adds a white border around the circle bitmap
        Paint whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        whitePaint.setStyle(Paint.Style.STROKE);
        whitePaint.setColor(Color.WHITE);
        whitePaint.setStrokeWidth(borderWidth);
        // The stroke is centred on the circle's edge, so the radius shrinks by half the border to
        // keep it inside the bitmap. Example: dimen 100 and border 4 give radius 48, and the
        // stroke covers 46 to 50.
        canvas.drawCircle(dimen / 2, dimen / 2, Math.min(dimen, dimen) / 2 - borderWidth / 2, whitePaint);

        return bmp;
    }

}
