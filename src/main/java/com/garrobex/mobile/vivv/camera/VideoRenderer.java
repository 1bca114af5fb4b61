/*
 * Runs a camera render thread: it owns an EGL context, draws each camera preview frame through a
 * RendererHelper onto a window surface, and while recording also sends each frame into a
 * MediaRecorder input surface. The caller sets an OnRendererReadyListener and then calls start().
 * run() prepares a Looper and creates a RenderHandler whose first message runs initGL() on this
 * thread, which then reports readiness. Scale, size, record-start and shutdown requests are queued
 * as RenderHandler messages. Frame drawing, recording start/stop and shutdown all hold the
 * renderer's own lock. Video is written to a temp cache file and copied to the caller's
 * destination when recording stops.
 */
package com.garrobex.mobile.vivv.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.opengl.GLES30;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;

import com.garrobex.mobile.vivv.camera.video.shadercam.CameraHelper;
import com.garrobex.mobile.vivv.camera.video.shadercam.EglCore;
import com.garrobex.mobile.vivv.camera.video.shadercam.WindowSurface;
import com.garrobex.mobile.vivv.utils.Constants;
import com.garrobex.mobile.vivv.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class VideoRenderer extends Thread implements SurfaceTexture.OnFrameAvailableListener, ICameraRenderer {

    private static final String TAG = VideoRenderer.class.getSimpleName();
    private static final String THREAD_NAME = "VideoCameraRendererThread";
    /**
     * Fixed recorder output size of 720x1280, whatever the preview size; the bit rate is
     * 10,000,000 bits per second.
     */
    private static final int VIDEO_WIDTH = 720;
    private static final int VIDEO_HEIGHT = 1280;
    private static final int VIDEO_BIT_RATE = 10_000_000;

    private File outputFile;
    private File tempOutputFile;
    private EglCore eglCore;
    private RenderHandler renderHandler;
    private WindowSurface mainWindowSurface;
    private WindowSurface recordSurface;
    private SurfaceTexture surfaceTexture;
    /**
     * Set only after MediaRecorder.start() succeeds in startRecording(int), and cleared in
     * stopRecording's finally block.
     */
    private boolean isRecording = false;
    private CameraHelper cameraHelper;
    private RendererHelper rendererHelper;
    private Context context;
    private CameraListener cameraListener;
    private MediaRecorder mediaRecorder;
    private boolean isAudioSupported;
    /**
     * Chooses the frame path in onFrameAvailable: 3 or higher blits the drawn preview into the
     * recorder; lower versions draw the scene twice.
     */
    private int openglVersion;
    private OnRendererReadyListener onRendererReadyListener;

    public VideoRenderer(Context context, SurfaceTexture surfaceTexture, CameraHelper cameraHelper, int
            sampleSize, CameraListener cameraListener, boolean isAudioSupported, int
            naturalOrientation) {
        setName(THREAD_NAME);

        this.isAudioSupported = isAudioSupported;

        this.context = context;
        this.cameraListener = cameraListener;
        // The flag is true for a naturalOrientation of 90 or 270 and false for 0 or 180.
        rendererHelper = new RendererHelper(context, sampleSize, cameraListener, naturalOrientation % 180 != 0);
        this.surfaceTexture = surfaceTexture;
        this.cameraHelper = cameraHelper;

        // Create the temp file for video
        File outputDir = context.getCacheDir();
        try {
            // The recorder always writes to this one cache file, so each recording overwrites the
            // previous one before stopRecording copies it out. A failure here is rethrown
            // unchecked, so the renderer is never constructed without it.
            tempOutputFile = File.createTempFile("temp_mov", "mp4", outputDir);
        } catch (IOException e) {
            throw new RuntimeException("Temp file could not be created. Message: " + e.getMessage());
        }

        // Registered before the thread runs, but the listener uses renderHandler, which only
        // exists once run() has created it.
        setupViewportSizeListener();
        // The recorder is only configured here; prepare() waits for startRecording(int), because
        // the orientation hint has to be set before it.
        setupMediaRecorder();

    }

    /**
     * Callback for when a frame is available from the input SurfaceTexture.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        boolean swapResult;

        // Frames that arrive before initGL() has created the window surface are dropped.
        if (mainWindowSurface == null)
            return;

        synchronized (this) {
            rendererHelper.updatePreviewTexture();

            // GLES 3 path: the scene is drawn once, and glBlitFramebuffer scales the preview
            // framebuffer into the recorder surface. For example, a 1080x1920 preview is copied
            // down to 720x1280 with nearest-pixel sampling.
            if (openglVersion >= 3) {
                rendererHelper.draw();

                if (isRecording && recordSurface != null) {
                    // The recorder surface becomes the draw target and the preview surface the
                    // read source, so the blit copies the frame that was just drawn.
                    recordSurface.makeCurrentReadFrom(mainWindowSurface);
                    GLES30.glBlitFramebuffer(0, 0, mainWindowSurface.getWidth(), mainWindowSurface.getHeight(), 0, 0,
                            recordSurface.getWidth(), recordSurface.getHeight(), GLES30.GL_COLOR_BUFFER_BIT,
                            GLES30.GL_NEAREST);
                    // Publish frame to Surface
                    recordSurface.swapBuffers();
                }

                // The preview surface must be current again before its swap, and so that the next
                // frame draws into it.
                mainWindowSurface.makeCurrent();
                swapResult = mainWindowSurface.swapBuffers();
            } else {
                // Without blit support, the same scene is drawn a second time into the recorder
                // surface.
                rendererHelper.draw();

                if (isRecording && recordSurface != null) {
                    // Bind to the Surface (record)
                    recordSurface.makeCurrent();
                    // The second draw needs the recorder's size; the preview viewport is set back
                    // after the swap, for the next frame.
                    rendererHelper.setViewport(recordSurface.getWidth(), recordSurface.getHeight());
                    rendererHelper.draw();
                    // Publish frame to Surface
                    recordSurface.swapBuffers();
                    rendererHelper.setViewport(mainWindowSurface.getWidth(), mainWindowSurface.getHeight());
                }

                mainWindowSurface.makeCurrent();
                swapResult = mainWindowSurface.swapBuffers();
            }

            // A failed preview swap tears the renderer down: recording is stopped or the recorder
            // released, GL is released, and the caller's Looper is quit if it has one.
            if (!swapResult) {
                shutdown();
            }
        }
    }

    @Override
    public void turnOnLight() {
        cameraHelper.turnOnFlashLight();
    }

    @Override
    public void turnOffLight() {
        cameraHelper.turnOffFlashLight();
    }

    @Override
    public void captureBitmap() {
        rendererHelper.captureBitmap();
    }

    @Override
    public void finishSelectingPixel() {
        rendererHelper.finishSelectingPixel();
    }

    @Override
    public void sendSample(int x, int y) {
        rendererHelper.sendSample(x, y);
    }

    @Override
    public void onFilterClicked(CameraFilter filter) {
        rendererHelper.setFilter(filter);
    }

    @Override
    public void addColors(List<Sample> samples) {
        rendererHelper.addColors(samples);
    }

    /**
     * Viewport changes are queued to the render thread as MSG_SIZE messages, while the picture
     * size goes to the helper directly.
     */
    private void setupViewportSizeListener() {
        cameraHelper.setOnViewportSizeUpdatedListener(new CameraHelper.OnViewportSizeUpdatedListener() {
            @Override
            public void onViewportSizeUpdated(int previewWidth, int previewHeight, int width, int height) {
                renderHandler.setSize(previewWidth, previewHeight);
                rendererHelper.setPictureSize(width, height);
            }
        });
    }

    /**
     * Call this method to set whether the front camera is in use or the back.
     */
    @Override
    public void setIsSelfieMode(boolean value) {
        rendererHelper.setIsSelfieMode(value);
    }

    /**
     * Runs on the render thread from MSG_SIZE, so the viewport is changed with the EGL context
     * current.
     */
    private void setSize(int width, int height) {
        rendererHelper.setViewport(width, height);
    }

    /**
     * MediaRecorder needs its sources set before the output format, and the format before the file
     * and encoders. Audio source and encoder are both set only when audio is supported. Audio is
     * encoded at 44,800 bits per second and video at 30 fps. stopRecording calls this again
     * because a released recorder cannot be reused.
     */
    private void setupMediaRecorder() {
        mediaRecorder = new MediaRecorder();
        if (isAudioSupported) {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        }
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

        mediaRecorder.setOutputFile(tempOutputFile.getPath());
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mediaRecorder.setVideoEncodingBitRate(VIDEO_BIT_RATE);
        mediaRecorder.setVideoSize(VIDEO_WIDTH, VIDEO_HEIGHT);
        mediaRecorder.setVideoFrameRate(30);
        if (isAudioSupported) {
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setAudioEncodingBitRate(44_800);
        }
    }

    /**
     * Runs on the render thread from MSG_INIT. The recordable flag requests an EGL config that can
     * drive the MediaRecorder surface. The preview surface is made current before the helper
     * creates its GL objects, so they belong to this context.
     */
    public void initGL() {
        eglCore = new EglCore(null, EglCore.FLAG_RECORDABLE | EglCore.FLAG_TRY_GLES3);
        openglVersion = eglCore.getGlVersion();
        mainWindowSurface = new WindowSurface(eglCore, surfaceTexture);
        mainWindowSurface.makeCurrent();

        initGLComponents();
    }

    /**
     * The ready callback fires only after the helper's GL components exist, on the render thread.
     */
    protected void initGLComponents() {
        rendererHelper.initGLComponents(this);
        onSetupComplete();
    }

    /**
     * The helper's GL objects are released first, while the context still exists, then the
     * surfaces, then the EGL core, and finally the recorder.
     */
    public void deinitGL() {
        rendererHelper.deinitGLComponents();

        if (mainWindowSurface != null) {
            mainWindowSurface.release();
        }
        if (recordSurface != null) {
            recordSurface.release();
        }
        if (eglCore != null) {
            eglCore.release();
        }
        if (mediaRecorder != null) {
            mediaRecorder.release();
        }
    }

    protected void onSetupComplete() {
        onRendererReadyListener.onRendererReady();
    }

    /**
     * Refuses to start without a listener, because initGL and run() call it without a null check.
     */
    @Override
    public synchronized void start() {
        if (null == onRendererReadyListener) {
            throw new RuntimeException("OnRenderReadyListener is not set! Set listener prior to calling start()");
        }

        super.start();
    }

    @Override
    public void run() {
        // Looper.prepare() must come before the handler is created so the handler binds to this
        // thread's queue. init() posts MSG_INIT so GL setup is the first work done once the loop
        // starts.
        Looper.prepare();

        renderHandler = new RenderHandler(this);
        renderHandler.init();

        // Blocks until shutdown() quits the Looper; only then is the finished callback invoked,
        // still on this thread.
        Looper.loop();

        onRendererReadyListener.onRendererFinished();
    }

    /**
     * The lock ensures no frame is being drawn while the recorder and GL objects are released.
     */
    private void shutdown() {
        synchronized (this) {
            if (isRecording) {
                stopRecording();
            } else if (mediaRecorder != null) {
                mediaRecorder.release();
            }
            deinitGL();
        }

        // Stop the Looper on the renderer thread
        Looper looper = Looper.myLooper();
        if (null != looper) {
            looper.quit();
        }
    }

    /**
     * Does nothing until run() has created the handler; the shutdown itself happens later on the
     * render thread.
     */
    public void safelyShutDownRenderer() {
        if (renderHandler != null) {
            renderHandler.sendShutdown();
        }
    }

    public SurfaceTexture getPreviewSurfaceTexture() {
        return rendererHelper.getPreviewSurfaceTexture();
    }

    public void setOnRendererReadyListener(OnRendererReadyListener listener) {
        onRendererReadyListener = listener;
    }

    // *********************
    // Recording
    // *********************

    public void startRecording(File destination, int orientation) {
        // The destination is stored here, but the recorder is prepared and started on the render
        // thread via MSG_START_RECORDING. A null destination throws before any message is sent.
        outputFile = destination;
        if (null == outputFile) {
            throw new RuntimeException("No output file specified! Make sure to call setOutputFile prior to recording!");
        }

        renderHandler.sendStartRecording(orientation);
    }

    private void startRecording(int orientation) {
        synchronized (this) {
            try {
                // The orientation hint must precede prepare(). The recorder's input surface exists
                // only after prepare(), so the EGL surface is wrapped around it before start().
                mediaRecorder.setOrientationHint(orientation);
                mediaRecorder.prepare();

                recordSurface = new WindowSurface(eglCore, mediaRecorder.getSurface(), false);

                mediaRecorder.start();
                isRecording = true;
            } catch (IOException e) {
                // On a prepare failure isRecording stays false, so no frames are routed to a
                // recorder surface.
                Log.e(TAG, "MediaRecorder failed on prepare() " + e.getMessage());
            }
        }
    }

    public void stopRecording() {
        // Does nothing unless recording. The lock keeps onFrameAvailable from drawing into
        // recordSurface while it is released.
        if (isRecording) {
            synchronized (this) {
                try {
                    // stop() throws if no valid data was recorded; the recorder and its surface are
                    // released either way and a fresh recorder is set up for the next recording, and
                    // on failure the copy and thumbnail are skipped.
                    mediaRecorder.stop();
                } catch (RuntimeException re) {
                    Log.e(Constants.TAG, "Error occurred stopping mediaRecorder " + re.getMessage());
                    return;
                } finally {
                    recordSurface.release();
                    recordSurface = null;
                    mediaRecorder.release();
                    setupMediaRecorder();
                    isRecording = false;
                }

                try {
                    // A failed copy is only logged, and the gallery notice and thumbnail are skipped.
                    copyFile(tempOutputFile, outputFile);
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
            }

            // Runs outside the lock once the copy has succeeded; the recorder has already been
            // reset for the next recording.
            Utils.notifyGalleryOfNewFile(context, outputFile);

            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(outputFile.getAbsolutePath());
            // The frame nearest 1 microsecond into the copied file serves as the thumbnail passed
            // to the listener.
            Bitmap finalBitmap = retriever.getFrameAtTime(1);
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (cameraListener != null) {
                cameraListener.onVideoBitmapCaptured(finalBitmap);
            }
        }
    }

    public boolean isRecording() {
        return isRecording;
    }

    /**
     * Copies the whole source with a single transferTo call; FileOutputStream truncates an
     * existing destination. Both channels are closed in finally, so the source is closed even when
     * opening the destination throws.
     */
    protected void copyFile(File sourceFile, File destFile) throws IOException {
        FileChannel source = new FileInputStream(sourceFile).getChannel();
        FileChannel destination = null;

        try {
            destination = new FileOutputStream(destFile).getChannel();
            source.transferTo(0, source.size(), destination);
        } finally {
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
        }
    }

    /**
     * Queued as MSG_SCALE so that performScale runs on the render thread.
     */
    @Override
    public void setScale(float scale) {
        renderHandler.scale(scale);
    }

    @Override
    public boolean isUnlimitedColorsSupported() {
        return rendererHelper.isUnlimitedColorsSupported();
    }

    private void performScale(float scale) {
        rendererHelper.setScale(scale);
    }

    /**
     * Handler for RenderThread. Used for messages sent from the UI thread to the render thread.
     */
    public static class RenderHandler extends Handler {
        private static final String TAG = "vivv-test";

        // Message Types
        private static final int MSG_SHUTDOWN = 0;
        /**
         * Each code is dispatched in handleMessage; any other value throws.
         */
        private static final int MSG_SCALE = 1;
        private static final int MSG_INIT = 2;
        private static final int MSG_SIZE = 3;
        private static final int MSG_START_RECORDING = 4;

        // This shouldn't need to be a weak ref, since we'll go away when the Looper quits,
        // but no real harm in it
        private WeakReference<VideoRenderer> mWeakRenderer;

        /**
         * Call from render thread.
         */
        public RenderHandler(VideoRenderer rt) {
            mWeakRenderer = new WeakReference<>(rt);
        }

        public void init() {
            sendMessage(obtainMessage(MSG_INIT));
        }

        /**
         * Sends the "shutdown" message, which tells the render thread to halt.
         */
        public void sendShutdown() {
            // Posts only when the calling thread has a Looper; otherwise the request is silently
            // dropped.
            if (null != Looper.myLooper()) {
                sendMessage(obtainMessage(MSG_SHUTDOWN));
            }
        }

        public void scale(float scale) {
            // The float is boxed into obj and unboxed again in handleMessage.
            Message m = Message.obtain(this, MSG_SCALE, scale);
            sendMessage(m);
        }

        public void setSize(int w, int h) {
            // Width and height travel in arg1 and arg2, so no boxing is needed.
            Message m = Message.obtain(this, MSG_SIZE, w, h);
            sendMessage(m);
        }

        public void sendStartRecording(int orientation) {
            // The orientation is boxed as an Integer in obj, matching the cast in handleMessage.
            Message m = Message.obtain(this, MSG_START_RECORDING, orientation);
            sendMessage(m);
        }

        @Override  // runs on RenderThread
        public void handleMessage(Message msg) {
            int what = msg.what;

            VideoRenderer rt = mWeakRenderer.get();
            // If the renderer has been collected, the message is dropped with a warning.
            if (null == rt) {
                Log.w(TAG, "RenderHandler.handleMessage: weak ref is null");
                return;
            }

            switch (what) {
                case MSG_SHUTDOWN:
                    rt.shutdown();
                    break;
                case MSG_START_RECORDING:
                    rt.startRecording((Integer) msg.obj);
                    break;
                case MSG_INIT:
                    rt.initGL();
                    break;
                case MSG_SCALE:
                    rt.performScale((float) msg.obj);
                    break;

                case MSG_SIZE:
                    rt.setSize(msg.arg1, msg.arg2);
                    break;
                default:
                    // Unrecognised message codes fail loudly rather than being ignored.
                    throw new RuntimeException("unknown message " + what);
            }
        }
    }

    @Override
    public void focus(MotionEvent motionEvent) {
        // Does nothing without a camera helper.
        if (cameraHelper != null) {
            cameraHelper.focus(motionEvent);
        }
    }

    /**
     * onRendererReady fires on the render thread after GL setup; onRendererFinished fires after
     * the Looper quits, just before run() returns.
     */
    public interface OnRendererReadyListener {

        void onRendererReady();

        void onRendererFinished();
    }
}
