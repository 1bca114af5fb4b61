package com.garrobex.mobile.vivv.photo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.Surface;

import com.garrobex.mobile.vivv.R;
import com.garrobex.mobile.vivv.camera.CameraListener;
import com.garrobex.mobile.vivv.camera.RendererHelper;
import com.garrobex.mobile.vivv.utils.BitmapUtils;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Shows a photo file through RendererHelper: the photo, fit to the view, is drawn into the
 * helper's SurfaceTexture as one frame, so filters, accents, capture and sampling work as on the
 * camera preview. Zoom and pan move an enlarged GL viewport that always covers the view.
 */
public class PhotoRenderer extends RendererHelper implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {
    protected Uri photoUri;
    protected GLSurfaceView surfaceView;
    private Surface surface;
    private Bitmap photo;
    private int width;
    private int height;
    protected float scale = 1.0f;
    /**
     * Viewport origin in GL pixels (y up); between size - size * scale and 0.
     */
    protected float offsetX;
    protected float offsetY;

    public PhotoRenderer(Uri photoUri, PhotoSurfaceView surfaceView) {
        this(photoUri, surfaceView, null);
    }

    protected PhotoRenderer(Uri photoUri, PhotoSurfaceView surfaceView, CameraListener cameraListener) {
        super(surfaceView.getContext(), surfaceView.getResources().getDimensionPixelSize(R.dimen.moving_color_sample_size), cameraListener, false);
        this.photoUri = photoUri;
        this.surfaceView = surfaceView;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        initGLComponents(this);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        this.width = width;
        this.height = height;
        setViewport(width, height);
        setPictureSize(width, height);
        showPhoto(photo != null ? photo : BitmapUtils.getBitmapFromFile(photoUri.getPath()));
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        updatePreviewTexture();
        GLES20.glViewport((int) offsetX, (int) offsetY, (int) (width * scale), (int) (height * scale));
        draw();
    }

    /**
     * Called on the main looper, since the GL thread has none.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        surfaceView.requestRender();
    }

    /**
     * Replaces the shown photo. Runs on the GL thread.
     */
    protected void updateTextures(Bitmap image) {
        showPhoto(image);
    }

    /**
     * Fits the image to the view and posts it as the texture's next frame. The fitted photo is
     * kept for the next surface, since a new GL context comes with a new, empty texture.
     */
    private void showPhoto(Bitmap image) {
        photo = BitmapUtils.getScaledBitmap(image, width, height);
        if (photo == null) {
            return;
        }
        SurfaceTexture surfaceTexture = getPreviewSurfaceTexture();
        surfaceTexture.setDefaultBufferSize(width, height);
        if (surface != null) {
            surface.release();
        }
        surface = new Surface(surfaceTexture);
        Canvas canvas = surface.lockCanvas(null);
        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(photo, 0, 0, null);
        surface.unlockCanvasAndPost(canvas);
    }

    /**
     * distanceX and distanceY are the last minus the new position, as GestureDetector gives them.
     */
    public void move(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        offsetX -= distanceX;
        offsetY += distanceY;
        keepInside();
    }

    /**
     * Zooms about a focus given as fractions of the view, which stays on the same photo point.
     */
    public void setScaleFactor(float scale, float focusX, float focusY) {
        float x = focusX * width;
        float y = (1 - focusY) * height;
        offsetX = x - (x - offsetX) * scale / this.scale;
        offsetY = y - (y - offsetY) * scale / this.scale;
        this.scale = scale;
        keepInside();
    }

    private void keepInside() {
        offsetX = Math.max(width - width * scale, Math.min(offsetX, 0));
        offsetY = Math.max(height - height * scale, Math.min(offsetY, 0));
        surfaceView.requestRender();
    }
}
