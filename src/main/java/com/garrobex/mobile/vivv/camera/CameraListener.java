package com.garrobex.mobile.vivv.camera;

import android.graphics.Bitmap;

/**
 * Interface to notify when a bitmap has been added.
 */
public interface CameraListener {
    void onPictureReceived(Bitmap bitmap);

    /**
     * Reports a sampled area at x, y together with the colour of its centre pixel.
     */
    void onSampleReceived(int x, int y, Bitmap bitmap, int color);

    void finishSelectingPixel();

    void onVideoBitmapCaptured(Bitmap bitmap);
}
