/*
 * Creates one EGL14 display and an OpenGL ES context when constructed, trying ES 3 first when
 * FLAG_TRY_GLES3 is set and falling back to ES 2. createContext either sets config, context and
 * version together or leaves them untouched, so the constructor detects failure by checking for
 * EGL_NO_CONTEXT. The package-private surface methods are what WindowSurface calls, and each of
 * them needs the config and display that the constructor set up. release tears down the context
 * and display and resets the fields, so a second release skips the EGL calls.
 */
package com.garrobex.mobile.vivv.camera.video.shadercam;

import android.annotation.TargetApi;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.os.Build;

/**
 * EGL display, config and context for the render thread. Flag 1 asks for a config that a
 * MediaRecorder surface accepts, flag 2 tries GL ES 3 before falling back to GL ES 2.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class EglCore {

    public static final int FLAG_RECORDABLE = 1;
    public static final int FLAG_TRY_GLES3 = 2;

    /**
     * Attribute key of the Android recordable extension, for which EGL14 has no constant.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private EGLDisplay eglDisplay;
    /**
     * Starts as EGL_NO_CONTEXT so the constructor can tell whether any createContext attempt
     * succeeded.
     */
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLConfig eglConfig;
    /**
     * Stays 0 until a context is created, then holds 3 or 2.
     */
    private int glVersion;

    public EglCore(EGLContext sharedContext, int flags) {
        if (sharedContext == null) {
            // A null argument means the new context shares objects with no other context.
            sharedContext = EGL14.EGL_NO_CONTEXT;
        }

        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // EGL writes the major version into version[0] and the minor into version[1].
        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            throw new RuntimeException("unable to initialize EGL14");
        }

        if ((flags & FLAG_TRY_GLES3) != 0) {
            createContext(sharedContext, flags, 3);
        }
        // Also reached when the ES 3 attempt failed: with flags 2 and no ES 3 config, the context
        // is still EGL_NO_CONTEXT and ES 2 is tried.
        if (eglContext == EGL14.EGL_NO_CONTEXT) {
            createContext(sharedContext, flags, 2);
        }
        if (eglContext == EGL14.EGL_NO_CONTEXT) {
            throw new RuntimeException("unable to create EGL context");
        }
    }

    private void createContext(EGLContext sharedContext, int flags, int version) {
        // The renderable bit must match the client version asked for below, or the config may not
        // support the context.
        int renderableType = version >= 3 ? EGLExt.EGL_OPENGL_ES3_BIT_KHR : EGL14.EGL_OPENGL_ES2_BIT;
        int[] attribList = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, renderableType,
                // Without the flag the list simply ends here.
                (flags & FLAG_RECORDABLE) != 0 ? EGL_RECORDABLE_ANDROID : EGL14.EGL_NONE, 1,
                EGL14.EGL_NONE
        };
        // Only one config is requested, so the first one EGL ranks as matching is used.
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        if (!EGL14.eglChooseConfig(eglDisplay, attribList, 0, configs, 0, configs.length, numConfigs, 0)
                || numConfigs[0] <= 0) {
            // Returning without touching the fields is how the caller learns this version failed.
            return;
        }

        // The client version here equals the version whose renderable bit chose the config.
        int[] contextAttribs = { EGL14.EGL_CONTEXT_CLIENT_VERSION, version, EGL14.EGL_NONE };
        EGLContext context = EGL14.eglCreateContext(eglDisplay, configs[0], sharedContext, contextAttribs, 0);
        if (context != EGL14.EGL_NO_CONTEXT) {
            eglConfig = configs[0];
            eglContext = context;
            glVersion = version;
        }
    }

    public int getGlVersion() {
        return glVersion;
    }

    public void release() {
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroyContext(eglDisplay, eglContext);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(eglDisplay);
        }
        eglDisplay = EGL14.EGL_NO_DISPLAY;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglConfig = null;
    }

    /**
     * Needs the eglConfig that the constructor chose, so it must not be called after release.
     */
    EGLSurface createWindowSurface(Object surface) {
        int[] surfaceAttribs = { EGL14.EGL_NONE };
        EGLSurface eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, surface, surfaceAttribs, 0);
        if (eglSurface == null) {
            throw new RuntimeException("surface was null");
        }
        return eglSurface;
    }

    void makeCurrent(EGLSurface drawSurface, EGLSurface readSurface) {
        if (!EGL14.eglMakeCurrent(eglDisplay, drawSurface, readSurface, eglContext)) {
            throw new RuntimeException("eglMakeCurrent(draw,read) failed");
        }
    }

    /**
     * Reports failure as false instead of throwing, leaving the caller to decide what to do.
     */
    boolean swapBuffers(EGLSurface eglSurface) {
        return EGL14.eglSwapBuffers(eglDisplay, eglSurface);
    }

    int querySurface(EGLSurface eglSurface, int what) {
        int[] value = new int[1];
        EGL14.eglQuerySurface(eglDisplay, eglSurface, what, value, 0);
        return value[0];
    }

    void releaseSurface(EGLSurface eglSurface) {
        EGL14.eglDestroySurface(eglDisplay, eglSurface);
    }
}
