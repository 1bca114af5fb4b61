package com.garrobex.mobile.vivv.camera;

import android.view.MotionEvent;

import java.util.List;

/**
 * Interface to communicate with the camera renderer.
 */
public interface ICameraRenderer {

    /**
     * Torch on and off; CameraRenderer sets the mode only when the camera lists it.
     */
    void turnOnLight();
    void turnOffLight();
     void onFilterClicked(CameraFilter filter);
    void setScale(float scale);
    void captureBitmap();
     void finishSelectingPixel();
    void sendSample(int x, int y);
    void addColors(List<Sample> samples);
    void setIsSelfieMode(boolean isSelfieMode);

    boolean isUnlimitedColorsSupported();

    /**
     * The event supplies the tap position for the focus area; CameraRenderer ignores a null event.
     */
    void focus(MotionEvent event);
}
