/*
 * Renders the legacy android.hardware.Camera preview on a GLSurfaceView. When the GL surface is
 * created, it sets up GL state through RendererHelper, finds the front and back camera ids, opens
 * one, and points its preview at the helper's SurfaceTexture. When the surface size is known, it
 * sets the viewport and picture size and starts the preview. After that, each new camera frame
 * requests a render, and onDrawFrame pulls the frame into the texture and draws it. Filter, scale,
 * capture and sampling calls go straight to RendererHelper, while flash and focus act on the
 * Camera itself; close releases the texture and the camera.
 */
package com.garrobex.mobile.vivv.camera;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.garrobex.mobile.vivv.MainActivity;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The photo-only renderer before API 21: draws the android.hardware.Camera preview through
 * RendererHelper on a GLSurfaceView and reports to MainActivity through CameraListener.
 */
public class CameraRenderer implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener, ICameraRenderer {
    /**
     * -1 means no camera with that facing was found; when several cameras share a facing, the loop
     * in onSurfaceCreated keeps the highest index.
     */
    private int backCameraId = -1;
    private int frontCameraId = -1;
    private Camera camera;
    private GLSurfaceView surfaceView;
    private int width;
    private int height;

    private boolean isFrontFacingCamera;
    private MainActivity.ICameraToggleListener cameraToggleListener;
    private RendererHelper rendererHelper;


    /**
     * Only stores settings here; the camera is opened later, in onSurfaceCreated, on the GL
     * thread.
     */
    public CameraRenderer(GLSurfaceView surfaceView,boolean isFrontFacingCamera, CameraListener cameraListener, int sampleSize, MainActivity.ICameraToggleListener cameraToggleListener, int orientation){
        this.isFrontFacingCamera = isFrontFacingCamera;
        rendererHelper = new RendererHelper(surfaceView.getContext(),sampleSize,cameraListener,true);
        this.surfaceView = surfaceView;

        this.cameraToggleListener=cameraToggleListener;
    }


    // RENDERER METHODS
    @Override
    public void onDrawFrame(GL10 gl) {
        // The texture is updated first, so draw() renders the newest camera frame.
        rendererHelper.updatePreviewTexture();
        rendererHelper.draw();
    }

    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
        // GL setup comes first, so the preview SurfaceTexture exists before it is handed to the
        // camera; this renderer is passed in as the frame-available listener it implements.
        rendererHelper.initGLComponents(this);

        int numberOfCameras = Camera.getNumberOfCameras();

        // With zero or one camera there is nothing to switch between, so the toggle listener is
        // told to disable switching.
        if(numberOfCameras <= 1 && cameraToggleListener!=null)
            cameraToggleListener.onCameraToggleDisabled();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                backCameraId = i;
            }else if(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT){
                frontCameraId = i;
            }
        }


        try {
            // && binds tighter than ||, so the front camera opens when it was requested and
            // exists, or when there is no back camera. For example, a front request on a device
            // with only a back camera opens the back camera, and a device with only a front camera
            // opens it even when it was not requested.
            if(isFrontFacingCamera && frontCameraId >= 0 || backCameraId < 0 ){
                camera = Camera.open(frontCameraId);
            }else if(backCameraId >= 0){
                camera = Camera.open(backCameraId);
            }

            // If opening or attaching fails, the exception is printed and camera may stay null,
            // which the later camera calls check for.
            camera.setPreviewTexture(rendererHelper.getPreviewSurfaceTexture());
        } catch (Exception ioe) {
            ioe.printStackTrace();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // The stored size is what calculateTapArea clamps to and scales by.
        this.width = width;
        this.height = height;
        rendererHelper.setViewport(width, height);
        // The captured picture size is set to the surface size.
        rendererHelper.setPictureSize(width, height);
        // The preview starts only here, once the surface has a size, and is skipped if opening the
        // camera failed.
        if (camera != null) {
            camera.startPreview();
        }
    }

    @Override
    public synchronized void onFrameAvailable(SurfaceTexture st) {
        // Called whenever the camera delivers a frame; requestRender makes the GLSurfaceView run
        // onDrawFrame on its GL thread.
        surfaceView.requestRender();
    }

    @Override
    public void turnOnLight() {
        setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
    }

    @Override
    public void turnOffLight() {
        setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
    }

    /**
     * Only a mode the camera lists is set; front cameras often have no flash at all.
     */
    private void setFlashMode(String flashMode) {
        // Does nothing when no camera is open, for example after close().
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            List<String> flashModes = parameters.getSupportedFlashModes();
            if (flashModes != null && flashModes.contains(flashMode)) {
                parameters.setFlashMode(flashMode);
                camera.setParameters(parameters);
            }
        }
    }

    @Override
    public void onFilterClicked(CameraFilter filter){
        rendererHelper.setFilter(filter);
    }

    @Override
    public void setScale(float scale){
        rendererHelper.setScale(scale);
    }

    public void close(){
        // The texture is released before the camera; afterwards camera is null, so the flash and
        // focus calls do nothing.
        SurfaceTexture previewTexture  = rendererHelper.getPreviewSurfaceTexture();
        if(previewTexture != null){
            previewTexture.release();
            previewTexture.setOnFrameAvailableListener(null);
        }
        if(camera != null){
            camera.stopPreview();
            camera.release();
            camera=null;
        }
    }

    @Override
    public void captureBitmap(){
        rendererHelper.captureBitmap();
    }

    @Override
    public void finishSelectingPixel() {
        rendererHelper.finishSelectingPixel();
    }

    @Override
    public void sendSample(int x, int y) {
        rendererHelper.sendSample(x,y);
    }

    @Override
    public void addColors(List<Sample> samples) {
        rendererHelper.addColors(samples);
    }

    @Override
    public void setIsSelfieMode(boolean isSelfieMode){
        rendererHelper.setIsSelfieMode(isSelfieMode);
    }

    @Override
    public boolean isUnlimitedColorsSupported() {
        return rendererHelper.isUnlimitedColorsSupported();
    }

    @Override
    public void focus(MotionEvent event) {
        // Tap-to-focus: cancel any running autofocus, switch to auto mode, set a single focus area
        // if the camera supports one, reapply the parameters, restart the preview and run one
        // autofocus; the callback then returns to continuous-picture focus and clears the areas.
        if(camera != null && event != null){
            camera.cancelAutoFocus();
            // The area is up to 20 by 20 pixels around the tap, in the camera's -1000..1000 area
            // units. For example, a tap at (5, 40) on a 640x480 surface gives the pixels
            // (0, 30, 15, 50), that is (-1000, -875, -954, -792).
            Rect focusRect = calculateTapArea((int)event.getX(), (int)event.getY(), 10);
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.getFocusMode() != android.hardware.Camera.Parameters.FOCUS_MODE_AUTO) {
                parameters.setFocusMode(android.hardware.Camera.Parameters.FOCUS_MODE_AUTO);
            }
            if (parameters.getMaxNumFocusAreas() > 0) {
                List<Camera.Area> mylist = new ArrayList<>();
                // 1000 is the highest weight a Camera.Area accepts (range 1 to 1000).
                mylist.add(new Camera.Area(focusRect, 1000));
                parameters.setFocusAreas(mylist);
            }
            try {
                camera.cancelAutoFocus();
                camera.setParameters(parameters);
                camera.startPreview();
                camera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        // after the single-touch focus, go back to continuous focus
                        if (camera.getParameters().getFocusMode() !=                   android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) {
                            Camera.Parameters parameters = camera.getParameters();
                            parameters.setFocusMode(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                            if (parameters.getMaxNumFocusAreas() > 0) {
                                parameters.setFocusAreas(null);
                            }
                            camera.setParameters(parameters);
                            camera.startPreview();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns a square of half-size diff around the touch point x:y, clamped to the surface bounds
     * and scaled from the surface's pixels to the -1000..1000 range that Camera.Area takes.
     */
    public Rect calculateTapArea(int x, int y, int diff) {
        // Clamped to the last stored surface size; before onSurfaceChanged runs, width and height
        // are 0 and the pixel area is returned unscaled.
        Rect rect = new Rect();
        // Clamping keeps the square inside the surface. For example, a tap at (635, 475) on a
        // 640x480 surface gives the pixel square (625, 465, 640, 480).
        rect.set(Math.max(0, x - diff), Math.max(0, y - diff),
                Math.min(width, x + diff), Math.min(height, y + diff));
        if (width > 0 && height > 0) {
            // Each edge maps from 0..size to -1000..1000 with integer division, which truncates;
            // continuing the example, (625, 465, 640, 480) becomes (953, 937, 1000, 1000).
            rect.set(rect.left * 2000 / width - 1000, rect.top * 2000 / height - 1000,
                    rect.right * 2000 / width - 1000, rect.bottom * 2000 / height - 1000);
        }
        return rect;
    }
}
