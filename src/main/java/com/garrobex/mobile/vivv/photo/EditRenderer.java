package com.garrobex.mobile.vivv.photo;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.MotionEvent;

import com.garrobex.mobile.vivv.R;
import com.garrobex.mobile.vivv.camera.CameraFilter;
import com.garrobex.mobile.vivv.camera.CameraListener;
import com.garrobex.mobile.vivv.camera.Sample;
import com.garrobex.mobile.vivv.utils.BitmapUtils;

import java.util.List;

/**
 * PhotoRenderer for the editor. Every change asks for a frame, since the view draws only when
 * dirty. The wand strokes are baked into the photo by the layout's DrawingCanvas: each time from
 * the source file with all strokes, so strokes kept for a later wand session are not applied
 * twice. Captures then carry them as shown.
 */
public class EditRenderer extends PhotoRenderer implements DrawingCanvas.IMaskPerformedListener {
    private CameraListener cameraListener;
    private DrawingCanvas drawingCanvas;
    private CameraFilter filter;
    private List<Sample> samples;
    /**
     * True while the shown photo carries baked strokes; a reset clears it.
     */
    private boolean isWandApplied;
    /**
     * True while the shown photo is the wand's grey picture, whose add strokes the grey filter's
     * shader would grey again.
     */
    private boolean isGreyWandApplied;

    public EditRenderer(Uri photoUri, EditSurfaceView surfaceView, CameraListener cameraListener) {
        super(photoUri, surfaceView, cameraListener);
        this.cameraListener = cameraListener;
        drawingCanvas = (DrawingCanvas) surfaceView.getRootView().findViewById(R.id.drawing_canvas);
    }

    @Override
    public void addColors(List<Sample> samples) {
        this.samples = samples;
        super.addColors(samples);
        surfaceView.requestRender();
    }

    @Override
    public void sendSample(int x, int y) {
        super.sendSample(x, y);
        surfaceView.requestRender();
    }

    @Override
    public void captureBitmap() {
        super.captureBitmap();
        surfaceView.requestRender();
    }

    public void onFilterClicked(CameraFilter filter) {
        this.filter = filter;
        drawingCanvas.setIsGreyScale(isGreyScale());
        setFilter(isGreyWandApplied && isGreyScale() ? null : filter);
        surfaceView.requestRender();
    }

    public boolean hasChangesBeenMade() {
        return (filter != null && !filter.isNormal()) || (samples != null && !samples.isEmpty())
                || drawingCanvas.hasChangesBeenMade() || isWandApplied;
    }

    @Override
    public void move(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        super.move(e1, e2, distanceX, distanceY);
        fitCanvas();
    }

    @Override
    public void setScaleFactor(float scale, float focusX, float focusY) {
        super.setScaleFactor(scale, focusX, focusY);
        fitCanvas();
    }

    /**
     * Zooms and pans the canvas as the GL viewport does the photo, so strokes are kept in the
     * canvas' own points: those of the photo fit at 1x, where they are baked.
     */
    private void fitCanvas() {
        drawingCanvas.setPivotX(0);
        drawingCanvas.setPivotY(0);
        drawingCanvas.setScaleX(scale);
        drawingCanvas.setScaleY(scale);
        drawingCanvas.setTranslationX(offsetX);
        drawingCanvas.setTranslationY(drawingCanvas.getHeight() * (1 - scale) - offsetY);
    }

    /**
     * Masks the source photo, fit to the canvas, with the strokes; onMaskCompleted follows on the
     * canvas' next draw. Under the grey filter the picture is grey with the photo's colour under
     * the add strokes.
     */
    public void captureBitmapWithoutWand() {
        Bitmap source = BitmapUtils.getScaledBitmap(photoUri.getPath(), drawingCanvas.getWidth(), drawingCanvas.getHeight());
        if (isGreyScale() && drawingCanvas.hasChangesBeenMade()) {
            drawingCanvas.createVivvMaskedImage(source, this);
        } else {
            drawingCanvas.createMaskedImage(source, this);
        }
    }

    /**
     * Runs on the UI thread: shows the masked photo and tells the activity to leave wand mode.
     */
    @Override
    public void onMaskCompleted(final Bitmap imageWithMaskApplied) {
        isWandApplied = drawingCanvas.hasChangesBeenMade();
        isGreyWandApplied = isWandApplied && isGreyScale();
        surfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                EditRenderer.super.updateTextures(imageWithMaskApplied);
                onFilterClicked(filter); // the shader for the new picture
            }
        });
        cameraListener.onPictureReceived(null);
    }

    /**
     * A reset drops the baked strokes. Called on the UI thread before the icons are refreshed;
     * the source photo is reloaded on the GL thread.
     */
    public void clearWand() {
        isWandApplied = false;
        isGreyWandApplied = false;
    }

    private boolean isGreyScale() {
        return filter != null && filter.isGreyScale();
    }
}
