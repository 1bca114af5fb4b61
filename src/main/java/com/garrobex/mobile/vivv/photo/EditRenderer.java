package com.garrobex.mobile.vivv.photo;

import android.graphics.Bitmap;
import android.net.Uri;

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
     * True while the shown photo carries baked strokes; a reload of the source clears it.
     */
    private volatile boolean isWandApplied;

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
        setFilter(filter);
        surfaceView.requestRender();
    }

    public boolean hasChangesBeenMade() {
        return (filter != null && !filter.isNormal()) || (samples != null && !samples.isEmpty())
                || drawingCanvas.hasChangesBeenMade() || isWandApplied;
    }

    /**
     * Masks the source photo, fit to the canvas, with the strokes; onMaskCompleted follows on the
     * canvas' next draw.
     */
    public void captureBitmapWithoutWand() {
        drawingCanvas.createMaskedImage(BitmapUtils.getScaledBitmap(photoUri.getPath(), drawingCanvas.getWidth(), drawingCanvas.getHeight()), this);
    }

    /**
     * Runs on the UI thread: shows the masked photo and tells the activity to leave wand mode.
     */
    @Override
    public void onMaskCompleted(final Bitmap imageWithMaskApplied) {
        isWandApplied = drawingCanvas.hasChangesBeenMade();
        surfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                EditRenderer.super.updateTextures(imageWithMaskApplied);
                surfaceView.requestRender();
            }
        });
        cameraListener.onPictureReceived(null);
    }

    /**
     * Reloads the source photo after a reset, without the strokes.
     */
    @Override
    public void updateTextures(Bitmap bitmap) {
        isWandApplied = false;
        super.updateTextures(bitmap);
    }
}
