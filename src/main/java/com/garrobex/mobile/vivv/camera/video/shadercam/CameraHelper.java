package com.garrobex.mobile.vivv.camera.video.shadercam;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;

import com.garrobex.mobile.vivv.MainActivity;

import java.util.Collections;

/**
 * Opens a camera2 device and streams its preview into the renderer's SurfaceTexture. Camera
 * callbacks run on a background thread that lives between onResume and onPause.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class CameraHelper {

    private static final String TAG = "vivv-test";

    /**
     * Largest preview size asked for; bigger sizes only cost bandwidth on the way to the screen.
     */
    private static final int MAX_PREVIEW_LONG_SIDE = 1920;
    private static final int MAX_PREVIEW_SHORT_SIDE = 1080;

    /**
     * Half the edge of the tap-to-focus area, as a fraction of the sensor's active array.
     */
    private static final float FOCUS_AREA_HALF = 0.05f;

    private int cameraToUse;
    private String cameraId;
    private boolean isSelfieMode;
    private TextureView textureView;
    private SurfaceTexture previewTexture;
    private CameraCharacteristics characteristics;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private CaptureRequest.Builder previewRequestBuilder;
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;
    private MainActivity.ICameraToggleListener cameraToggleListener;
    private OnViewportSizeUpdatedListener onViewportSizeUpdatedListener;

    private CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            cameraDevice = camera;
            startPreview();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            camera.close();
            cameraDevice = null;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            Log.e(TAG, "Camera " + camera.getId() + " error " + error);
            camera.close();
            cameraDevice = null;
        }
    };

    /**
     * After the single-touch focus has settled, goes back to continuous focus.
     */
    private CameraCaptureSession.CaptureCallback focusCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
            if (afState != null && (afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED ||
                    afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) && captureSession == session) {
                previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                updatePreview(null);
            }
        }
    };

    public CameraHelper() {
    }

    /**
     * Index into the camera id list; 0 is the primary (back) camera.
     */
    public void setCameraToUse(int cameraToUse) {
        this.cameraToUse = cameraToUse;
    }

    public void setTextureView(TextureView textureView) {
        this.textureView = textureView;
    }

    public void setPreviewTexture(SurfaceTexture previewTexture) {
        this.previewTexture = previewTexture;
    }

    public void setOnViewportSizeUpdatedListener(OnViewportSizeUpdatedListener listener) {
        onViewportSizeUpdatedListener = listener;
    }

    public boolean isSelfieMode() {
        return isSelfieMode;
    }

    public void onResume() {
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    public void onPause() {
        backgroundThread.quitSafely();
        backgroundThread = null;
        backgroundHandler = null;
    }

    /**
     * Picks the camera and its preview size, reports the view size to the renderer and opens the
     * device; the preview starts once the device is open. With at most one camera the toggle is
     * disabled.
     */
    @SuppressLint("MissingPermission")
    public void openCamera(Activity activity, MainActivity.ICameraToggleListener cameraToggleListener) {
        this.cameraToggleListener = cameraToggleListener;
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        try {
            String[] cameraIds = manager.getCameraIdList();
            if (cameraIds.length <= 1 && cameraToggleListener != null) {
                cameraToggleListener.onCameraToggleDisabled();
            }
            cameraId = cameraIds[cameraToUse];
            characteristics = manager.getCameraCharacteristics(cameraId);
            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
            isSelfieMode = facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;

            int width = textureView.getWidth();
            int height = textureView.getHeight();
            // Without a size list the camera picks a size of its own for the texture.
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map != null) {
                Size previewSize = choosePreviewSize(map.getOutputSizes(SurfaceTexture.class), width, height);
                previewTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            }

            // The frame is drawn over the whole view and captured at the view's size.
            if (onViewportSizeUpdatedListener != null) {
                onViewportSizeUpdatedListener.onViewportSizeUpdated(width, height, width, height);
            }

            manager.openCamera(cameraId, stateCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            Log.e(TAG, "Cannot open camera " + e.getMessage());
        }
    }

    /**
     * The largest size within 1920x1080 whose aspect ratio is closest to the view's. Sizes are in
     * the sensor's landscape orientation, so both sides are compared long side to short side.
     */
    private static Size choosePreviewSize(Size[] sizes, int viewWidth, int viewHeight) {
        float viewRatio = (float) Math.max(viewWidth, viewHeight) / Math.max(1, Math.min(viewWidth, viewHeight));
        Size best = sizes[0];
        float bestDiff = Float.MAX_VALUE;
        for (Size size : sizes) {
            int longSide = Math.max(size.getWidth(), size.getHeight());
            int shortSide = Math.min(size.getWidth(), size.getHeight());
            if (longSide > MAX_PREVIEW_LONG_SIDE || shortSide > MAX_PREVIEW_SHORT_SIDE) {
                continue;
            }
            float diff = Math.abs((float) longSide / shortSide - viewRatio);
            if (diff < bestDiff || diff == bestDiff && longSide * shortSide > best.getWidth() * best.getHeight()) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }

    private void startPreview() {
        try {
            Surface surface = new Surface(previewTexture);
            previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewRequestBuilder.addTarget(surface);
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

            cameraDevice.createCaptureSession(Collections.singletonList(surface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // The camera may have been closed while the session was being set up.
                    if (cameraDevice == null) {
                        return;
                    }
                    captureSession = session;
                    updatePreview(null);
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    Log.e(TAG, "Camera preview session could not be configured");
                }
            }, backgroundHandler);
        } catch (CameraAccessException e) {
            Log.e(TAG, "Cannot start camera preview " + e.getMessage());
        }
    }

    private void updatePreview(CameraCaptureSession.CaptureCallback callback) {
        try {
            captureSession.setRepeatingRequest(previewRequestBuilder.build(), callback, backgroundHandler);
        } catch (CameraAccessException e) {
            Log.e(TAG, "Cannot update camera preview " + e.getMessage());
        }
    }

    public void closeCamera() {
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
    }

    /**
     * Switches between the first two cameras. isSelfieMode reflects the new camera on return.
     */
    public void swapCamera(Activity activity) {
        closeCamera();
        cameraToUse = cameraToUse == 0 ? 1 : 0;
        openCamera(activity, cameraToggleListener);
    }

    public void turnOnFlashLight() {
        setFlashMode(CaptureRequest.FLASH_MODE_TORCH);
    }

    public void turnOffFlashLight() {
        setFlashMode(CaptureRequest.FLASH_MODE_OFF);
    }

    private void setFlashMode(int flashMode) {
        if (captureSession != null) {
            previewRequestBuilder.set(CaptureRequest.FLASH_MODE, flashMode);
            updatePreview(null);
        }
    }

    /**
     * Tap-to-focus: one auto-focus trigger on an area around the tap. The view shows the sensor
     * turned upright, so the view's y runs along the sensor's x and the view's x against its y.
     */
    public void focus(MotionEvent event) {
        if (captureSession != null && event != null) {
            Rect array = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            int centerX = (int) (event.getY() / textureView.getHeight() * array.width());
            int centerY = (int) ((1.0f - event.getX() / textureView.getWidth()) * array.height());
            int half = (int) (Math.min(array.width(), array.height()) * FOCUS_AREA_HALF);
            Rect area = new Rect(Math.max(0, centerX - half), Math.max(0, centerY - half),
                    Math.min(array.width(), centerX + half), Math.min(array.height(), centerY + half));

            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{
                    new MeteringRectangle(area, MeteringRectangle.METERING_WEIGHT_MAX)});
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            try {
                captureSession.capture(previewRequestBuilder.build(), null, backgroundHandler);
                // The trigger is sent once; the repeating preview keeps the area and watches for the
                // end of the scan.
                previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
                updatePreview(focusCallback);
            } catch (CameraAccessException e) {
                Log.e(TAG, "Cannot focus " + e.getMessage());
            }
        }
    }

    public interface OnViewportSizeUpdatedListener {
        void onViewportSizeUpdated(int previewWidth, int previewHeight, int width, int height);
    }
}
