package com.garrobex.mobile.vivv.photo;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/**
 * GL view inflated from layouts; it draws only when its renderer asks for a frame.
 */
public class PhotoSurfaceView extends GLSurfaceView {

    public PhotoSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(PhotoRenderer renderer) {
        setEGLContextClientVersion(2);
        setRenderer(renderer);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }
}
