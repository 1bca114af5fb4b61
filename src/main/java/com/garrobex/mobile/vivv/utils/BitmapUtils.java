package com.garrobex.mobile.vivv.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.Log;

/**
 * Static helpers for loading, copying and scaling bitmaps; every method returns null or a default
 * rather than throwing on missing input.
 */
public class BitmapUtils {
    public static Bitmap copy(Bitmap src) {
        // The copy keeps the source's pixel config and mutability; a null source gives null.
        return src == null ? null : src.copy(src.getConfig(), src.isMutable());
    }

    /**
     * Returns null both when the file cannot be decoded and when decoding runs out of memory.
     */
    public static @Nullable Bitmap getBitmapFromFile(String absolutePath) {
        Bitmap image = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Requests 4 bytes per pixel, so a 4000x3000 photo needs about 48 MB while decoding.
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            image = BitmapFactory.decodeFile(absolutePath, options);
        } catch (OutOfMemoryError e) {
            Log.e(Constants.TAG, e.getMessage());
        }
        return image;
    }

    public static boolean isBitmapLandscape(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_4444;
        options.inSampleSize = 5;
        // With bounds-only decoding, no pixels are allocated, so the config and sample size above
        // have no effect on the result.
        options.inJustDecodeBounds = true; // do not allocate

        BitmapFactory.decodeFile(filePath, options);
        // A square image or an unreadable file reports false, because the widths and heights
        // compare equal.
        return options.outWidth > options.outHeight;
    }
    public static Bitmap getScaledBitmap(String absolutePath, int width, int height) {
        // A file that fails to decode yields null through the null check of the overload.
        return getScaledBitmap(getBitmapFromFile(absolutePath), width, height);
    }

    /**
     *
     * @param image original image to create a scaled bitmap of
     * @param maxWidth the width to scale the scaled image to
     * @param maxHeight the height to scale the scaled image to
     * @return a bitmap that fits the landscape or portrait orientation of the maxWidth,maxHeight
     */
    public static Bitmap getScaledBitmap(Bitmap image, int maxWidth, int maxHeight) {
        if (image == null) {
            return null;
        }
        float imageWidth = image.getWidth();
        float imageHeight = image.getHeight();
        // A square image counts as portrait here, and so do square bounds.
        boolean isImageLandscape = imageWidth > imageHeight;
        boolean isMaxBoundsLandscape = maxWidth > maxHeight;

        float scale = 0;
        float translateX = 0;
        float translateY = 0;
        // With matching orientation the image is fit to the width, e.g. 2000x1000 into 1000x600
        // gives a scale of 0.5 and a vertical offset of (600-500)/2 = 50.
        if (isImageLandscape == isMaxBoundsLandscape) {
            scale = maxWidth / imageWidth;
            translateY = (maxHeight - imageHeight * scale) / 2;
        } else if (isImageLandscape) {
            // A landscape image in portrait bounds is fit to the width and centred vertically.
            scale = maxWidth / imageWidth;
            translateY = (maxHeight - imageHeight * scale) / 2;
        } else if (isMaxBoundsLandscape) {
            scale = maxHeight / imageHeight;
            translateX = (maxWidth - imageWidth * scale) / 2;
            translateY = (maxHeight - imageHeight * scale) / 2;
        }

        Matrix m = new Matrix();
        // Scaling is prepended, so each pixel is scaled first and then translated by the centring
        // offsets.
        m.postTranslate(translateX, translateY);
        m.preScale(scale, scale);

        Paint paint = new Paint();
        paint.setFilterBitmap(true);

        // The output always has exactly the bounds' size; uncovered areas stay transparent.
        Bitmap output = Bitmap.createBitmap(maxWidth, maxHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.drawBitmap(image, m, paint);

        return output;
    }
}
