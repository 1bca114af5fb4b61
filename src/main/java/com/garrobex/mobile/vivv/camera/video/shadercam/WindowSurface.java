/*
 * Wraps one EGLSurface made through an EglCore on either a SurfaceTexture or a Surface, and
 * forwards make-current, swap and size queries to that EglCore, which must outlive it. release
 * destroys the EGL surface, and also releases the Surface only when it was built with
 * releaseSurface true. The SurfaceTexture constructor leaves surface null, so release never
 * touches the texture.
 */
package com.garrobex.mobile.vivv.camera.video.shadercam;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.os.Build;
import android.view.Surface;

/**
 * An EGL window surface on a SurfaceTexture (the preview) or a Surface (the recorder input).
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class WindowSurface {

    private EglCore eglCore;
    private EGLSurface eglSurface;
    private Surface surface;
    private boolean releaseSurface;

    public WindowSurface(EglCore eglCore, SurfaceTexture surfaceTexture) {
        this.eglCore = eglCore;
        eglSurface = eglCore.createWindowSurface(surfaceTexture);
    }

    /**
     * With releaseSurface true, release() also releases the Surface.
     */
    public WindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
        this.eglCore = eglCore;
        this.surface = surface;
        this.releaseSurface = releaseSurface;
        eglSurface = eglCore.createWindowSurface(surface);
    }

    public void makeCurrent() {
        eglCore.makeCurrent(eglSurface, eglSurface);
    }

    /**
     * Draws into this surface while reading from readSurface.
     */
    public void makeCurrentReadFrom(WindowSurface readSurface) {
        eglCore.makeCurrent(eglSurface, readSurface.eglSurface);
    }

    public boolean swapBuffers() {
        return eglCore.swapBuffers(eglSurface);
    }

    public int getWidth() {
        // Asked of EGL on every call, so it gives the surface's current size, not a cached one.
        return eglCore.querySurface(eglSurface, EGL14.EGL_WIDTH);
    }

    public int getHeight() {
        return eglCore.querySurface(eglSurface, EGL14.EGL_HEIGHT);
    }

    public void release() {
        eglCore.releaseSurface(eglSurface);
        // Cleared so this object no longer refers to the destroyed surface.
        eglSurface = EGL14.EGL_NO_SURFACE;
        if (surface != null && releaseSurface) {
            surface.release();
        }
        surface = null;
    }
}
