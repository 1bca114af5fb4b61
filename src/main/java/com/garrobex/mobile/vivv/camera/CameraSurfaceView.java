package com.garrobex.mobile.vivv.camera;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * Preview view of the photo-only path (API below 21). It owns the CameraRenderer's camera: the
 * camera is closed when the view is paused or taken off the screen, so the next one can open it.
 */
public class CameraSurfaceView extends GLSurfaceView {

    private CameraRenderer renderer;

    public CameraSurfaceView(Context context) {
        super(context);
    }

    /**
     * Frames are drawn only when the renderer asks, once per camera frame.
     */
    public void init(CameraRenderer renderer) {
        this.renderer = renderer;
        setEGLContextClientVersion(2);
        setRenderer(renderer);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    /**
     * The GL thread has stopped drawing when super returns, so the camera and texture can go.
     */
    @Override
    public void onPause() {
        super.onPause();
        renderer.close();
    }

    /**
     * flipCamera removes the old view without pausing it.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        renderer.close();
    }
}
