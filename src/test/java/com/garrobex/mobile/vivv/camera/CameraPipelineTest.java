/*
 * Runs MainActivity's whole capture stack and checks what reaches camera2, GL setup and the
 * library folder. startApp registers cameras, grants permissions, builds the activity, hands the
 * TextureView a surface, then waits for the first repeating preview request. The helpers then
 * reach private fields (renderer, cameraHelper, cameraDevice) by reflection, push frames with
 * postFrame, and poll with waitUntil while running the main looper, because camera and render work
 * finish on other threads. RecordingSession's static lists are shared by every test and emptied in
 * setUp. tearDown shuts the activity down and joins the render thread so it cannot run into the
 * next test.
 */
package com.garrobex.mobile.vivv.camera;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import com.garrobex.mobile.vivv.MainActivity;
import com.garrobex.mobile.vivv.R;
import com.garrobex.mobile.vivv.VivvApplication;
import com.garrobex.mobile.vivv.camera.video.shadercam.CameraHelper;
import com.garrobex.mobile.vivv.camera.video.shadercam.ShaderUtils;
import com.garrobex.mobile.vivv.utils.Constants;
import com.garrobex.mobile.vivv.utils.PrefUtils;
import com.garrobex.mobile.vivv.views.LibraryPreviewView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The capture pipeline as MainActivity starts it: VideoRenderer on the TextureView's surface,
 * CameraHelper on camera2, the shader assets, and the API-1 photo path. The host (Robolectric)
 * makes no TextureView surface and no camera frames, so the test hands in the surface and posts
 * frames into the renderer's SurfaceTexture; the capture session below records its requests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraPipelineTest.RecordingSession.class)
public class CameraPipelineTest {

    /** The camera2 session of the host, keeping the requests it was sent. */
    @Implements(CameraCaptureSessionImpl.class)
    public static class RecordingSession extends ShadowCameraCaptureSessionImpl {
        /**
         * Static because the shadow instance is made by Robolectric inside the camera code, and
         * the test only reaches it through the class. The list is concurrent because requests may
         * be added on another thread while the test thread polls and reads it.
         */
        static final List<CaptureRequest> repeating = new CopyOnWriteArrayList<>();
        static final List<CaptureRequest> captures = new CopyOnWriteArrayList<>();

        /**
         * Records every repeating request: the preview, each torch change and the return to idle
         * focus. It returns 1 as the sequence id and never calls the callback, so no capture
         * results ever arrive.
         */
        @Implementation
        @Override
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                                          Handler handler) {
            repeating.add(request);
            return 1;
        }

        /**
         * One-shot requests, such as the focus trigger that a tap sends, land here instead.
         */
        @Implementation
        @Override
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            captures.add(request);
            return 1;
        }
    }

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // The lists outlive each test. Without emptying them, startApp's wait for the first
        // repeating request would pass at once on the previous test's requests.
        RecordingSession.repeating.clear();
        RecordingSession.captures.clear();
    }

    @After
    public void tearDown() throws Exception {
        // Null when a test never called startApp; the API-1 and shader tests build their own
        // objects.
        if (controller != null) {
            // Read before destroy, because the activity's field can already be null by then; the
            // front-camera test shows it going null between pipelines.
            VideoRenderer renderer = renderer();
            controller.pause().stop().destroy();
            if (renderer != null) {
                // Waits up to 5 s for the render thread to end, so it cannot touch the camera or
                // files of the next test.
                renderer.join(5000);
            }
        }
    }

    /** The host's part: cameras, permissions, then MainActivity started and its surface handed in. */
    private void startApp(String... facings) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CameraManager cameraManager = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        // Camera ids are the argument positions as strings. For startApp("back", "front"), "0" is
        // back and "1" is front, which openCameraId's asserts rely on.
        for (int i = 0; i < facings.length; i++) {
            CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facings[i].equals("back") ?
                    CameraCharacteristics.LENS_FACING_BACK : CameraCharacteristics.LENS_FACING_FRONT);
            // Two output sizes, so the capture side has more than one size to choose from.
            shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                    StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(1920, 1080))
                            .addOutputSize(new Size(640, 480)).build());
            // The sensor's active area, 4000 by 3000, is the space a tap's focus rectangle is
            // mapped into.
            shadowOf(characteristics).set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
            shadowOf(cameraManager).addCamera(String.valueOf(i), characteristics);
        }
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        PrefUtils.setWasCameraTutorialShown(app, true);

        // setup runs create, start and resume, so the view is laid out before its size is read
        // below.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        TextureView textureView = (TextureView) activity.findViewById(R.id.texture_view);
        // The surface is created here and the listener is called by hand with the view's laid-out
        // size. That size is what the preview test expects to reach the renderer.
        SurfaceTexture surface = new SurfaceTexture(0);
        textureView.setSurfaceTexture(surface);
        textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(surface,
                textureView.getWidth(), textureView.getHeight());
        // The first repeating request shows that the camera opened and the preview session
        // started.
        waitUntil(() -> repeatingCount() > 0);
    }

    /**
     * Tries up to 1500 times with 10 ms sleeps, about 15 s in all, running posted main-thread work
     * each time. The final assert turns a timeout into a test failure rather than a silent pass.
     */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private VideoRenderer renderer() {
        // Null while the pipeline is being rebuilt, between the old renderer and the new one.
        return ReflectionHelpers.getField(activity, "renderer");
    }

    private CameraHelper cameraHelper() {
        return ReflectionHelpers.getField(activity, "cameraHelper");
    }

    private String openCameraId() {
        // Null while no camera is open, such as during a flip or a rebuild.
        CameraDevice device = ReflectionHelpers.getField(cameraHelper(), "cameraDevice");
        return device == null ? null : device.getId();
    }

    private static int repeatingCount() {
        return RecordingSession.repeating.size();
    }

    private static CaptureRequest lastRepeating() {
        // Throws when nothing has been recorded, so it is only called after startApp has seen a
        // first request.
        return RecordingSession.repeating.get(RecordingSession.repeating.size() - 1);
    }

    /** Posts one camera frame into the renderer's texture, as the camera would. */
    private void postFrame() {
        // Posting an empty canvas to a Surface over the renderer's SurfaceTexture fires that
        // texture's frame-available callback, as a camera frame would. The surface is released so
        // that each call leaves nothing open.
        Surface surface = new Surface(renderer().getPreviewSurfaceTexture());
        Canvas canvas = surface.lockCanvas(null);
        surface.unlockCanvasAndPost(canvas);
        surface.release();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /** Starts a recording with the capture button and draws one frame into it; returns its file, whose first frame the host's media library gives. */
    private File record() throws Exception {
        click(R.id.capture_btn);
        // The path is already chosen as soon as the capture button is clicked, before the recorder
        // reports that it is recording.
        File video = ReflectionHelpers.getField(renderer(), "outputFile");
        ShadowMediaMetadataRetriever.addFrame(video.getAbsolutePath(), 1,
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        // The frame is posted only after recording starts, so that it goes into the file and not
        // just the preview.
        waitUntil(renderer()::isRecording);
        postFrame();
        return video;
    }

    /** Stops the recording with the capture button and waits for the rebuilt pipeline's camera. */
    private void stopAndWaitForRestart() throws Exception {
        VideoRenderer recorder = renderer();
        click(R.id.capture_btn);
        // The recorder is compared by reference, because the field is null and then replaced by a
        // new renderer. An open camera on the new one shows that the rebuild has finished.
        waitUntil(() -> renderer() != null && renderer() != recorder && openCameraId() != null);
        assertFalse(recorder.isRecording());
    }

    @Test
    public void previewOpensBackCameraIntoRendererTexture() throws Exception {
        startApp("back", "front");
        TextureView textureView = (TextureView) activity.findViewById(R.id.texture_view);
        VideoRenderer renderer = renderer();
        RendererHelper helper = ReflectionHelpers.getField(renderer, "rendererHelper");

        // "0" is the back camera, given the order of startApp's arguments.
        assertEquals("0", openCameraId());
        assertFalse(cameraHelper().isSelfieMode());
        Surface target = lastRepeating().getTargets().iterator().next();
        // The preview request targets the renderer's own texture, so camera frames feed the shader
        // path and not the view directly.
        assertEquals(renderer.getPreviewSurfaceTexture(), shadowOf(target).getSurfaceTexture());
        assertEquals(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE, (int) lastRepeating().get(CaptureRequest.CONTROL_AF_MODE));
        // The view's size reaches the renderer as its viewport (render thread) and capture size.
        assertTrue(textureView.getWidth() > 0);
        // The viewport is set on the render thread, so the test polls for it. The screen size
        // fields are read only after that has happened.
        waitUntil(() -> (int) ReflectionHelpers.getField(helper, "viewPortWidth") == textureView.getWidth());
        assertEquals(textureView.getHeight(), (int) ReflectionHelpers.getField(helper, "viewPortHeight"));
        assertEquals(textureView.getWidth(), (int) ReflectionHelpers.getField(helper, "screenWidth"));
        assertEquals(textureView.getHeight(), (int) ReflectionHelpers.getField(helper, "screenHeight"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.flip_camera_btn).getVisibility());
    }

    @Test
    public void flipSwitchesToFrontCameraAndBack() throws Exception {
        startApp("back", "front");

        // Selfie mode and the hidden flash button change on the click itself. Reopening camera "1"
        // happens later, hence the wait.
        click(R.id.flip_camera_btn);
        assertTrue(cameraHelper().isSelfieMode());
        assertEquals(View.GONE, activity.findViewById(R.id.flash_btn).getVisibility());
        waitUntil(() -> "1".equals(openCameraId()));

        click(R.id.flip_camera_btn);
        assertFalse(cameraHelper().isSelfieMode());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.flash_btn).getVisibility());
        waitUntil(() -> "0".equals(openCameraId()));
    }

    @Test
    public void photoWithFlashIsSavedToLibraryAndShownOnLibraryButton() throws Exception {
        // Photo mode with flash state 1, which the test expects to light the torch for the shot.
        PrefUtils.setIsVideoSelected(RuntimeEnvironment.getApplication(), false);
        PrefUtils.setFlashState(RuntimeEnvironment.getApplication(), 1);
        startApp("back", "front");
        // Kept so a later redraw of the library button can be detected by a change of drawable.
        Object shownBefore = ReflectionHelpers.getField(activity.findViewById(R.id.library_btn), "backgroundDrawable");
        // Turned to landscape, then held upright but tilted a little counter-clockwise: the photo is upright.
        OrientationEventListener sensor = ReflectionHelpers.getField(activity, "orientationEventListener");
        // A reading of 90 followed by 345 still gives 0, so the earlier landscape value is not
        // kept.
        sensor.onOrientationChanged(90);
        sensor.onOrientationChanged(345);
        assertEquals(0, (int) ReflectionHelpers.getField(activity, "realOrientation"));

        click(R.id.capture_btn);
        // The torch is lit through the repeating request's flash mode, not through a one-shot
        // capture.
        waitUntil(() -> lastRepeating().get(CaptureRequest.FLASH_MODE) == CaptureRequest.FLASH_MODE_TORCH);
        // The frame is grabbed 500 ms after the torch is lit, at the next drawn frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        postFrame();
        // The saved photo's path is written to preferences once the file is done. The button then
        // picks up a new background from it.
        waitUntil(() -> PrefUtils.getLibraryPreviewImagePath(activity) != null);
        LibraryPreviewView libraryBtn = (LibraryPreviewView) activity.findViewById(R.id.library_btn);
        waitUntil(() -> ReflectionHelpers.getField(libraryBtn, "backgroundDrawable") != shownBefore);
        File photo = new File(PrefUtils.getLibraryPreviewImagePath(activity));
        assertEquals(new File(Constants.LIBRARY_DIR), photo.getParentFile());
        // Named by digits with a .jpeg extension and not empty; afterwards the repeating request
        // turns the torch off again.
        assertTrue(photo.getName().matches("\\d+\\.jpeg") && photo.length() > 0);
        assertEquals(CaptureRequest.FLASH_MODE_OFF, (int) lastRepeating().get(CaptureRequest.FLASH_MODE));
    }

    @Test
    public void videoIsRecordedCopiedToLibraryAndPipelineRestarts() throws Exception {
        // The timer counts from 00:00 also in a half-hour time zone.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            PrefUtils.setIsVideoSelected(RuntimeEnvironment.getApplication(), true);
            startApp("back", "front");
            VideoRenderer first = renderer();
            TextView timeTv = (TextView) activity.findViewById(R.id.video_time_tv);

            // record() waits for recording and posts one frame. The file already sits in the
            // library folder with a numeric .mp4 name.
            File video = record();
            assertEquals(new File(Constants.LIBRARY_DIR), video.getParentFile());
            assertTrue(video.getName().matches("\\d+\\.mp4"));
            waitUntil(() -> timeTv.getVisibility() == View.VISIBLE && timeTv.getText().length() > 0);
            // The timer text is given as the assert message, so a failure shows what it actually
            // read.
            assertTrue(timeTv.getText().toString(), timeTv.getText().toString().matches("00:0\\d"));

            // Counted before stopping, so a higher count later means the rebuilt pipeline sent its
            // own preview request.
            int before = repeatingCount();
            click(R.id.capture_btn);
            waitUntil(() -> renderer() != null && renderer() != first && repeatingCount() > before);
            assertFalse(first.isRecording());
            // After the stop the clip remains, the timer is hidden, the back camera is open again,
            // and the preview targets the new renderer's texture.
            assertTrue(video.exists());
            assertEquals(View.GONE, timeTv.getVisibility());
            assertEquals("0", openCameraId());
            Surface target = lastRepeating().getTargets().iterator().next();
            assertEquals(renderer().getPreviewSurfaceTexture(), shadowOf(target).getSurfaceTexture());
        } finally {
            // Restored so that later tests run in the host's own zone.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void leavingMidRecordingKeepsTheClipAndComesBackReadyToRecord() throws Exception {
        PrefUtils.setIsVideoSelected(RuntimeEnvironment.getApplication(), true);
        startApp("back");
        TextView timeTv = (TextView) activity.findViewById(R.id.video_time_tv);
        VideoRenderer first = renderer();
        File kept = record();

        // Pausing mid-recording must end the recorder. Joining it first makes sure the file is
        // finished before the test looks at it.
        controller.pause();
        first.join(5000);
        waitUntil(() -> timeTv.getVisibility() == View.GONE);
        controller.resume();
        waitUntil(() -> renderer() != null && openCameraId() != null);
        // A further second of looper time lets posted UI work settle before the toolbar's state is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(kept.exists());
        assertEquals(new File(Constants.LIBRARY_DIR), kept.getParentFile());
        View toolbar = activity.findViewById(R.id.toolbar_layout);
        // The record button's animation value is exactly 1 again, which the test takes as ready to
        // record.
        assertEquals(1f, (float) ReflectionHelpers.getField(toolbar, "recordBtnPercentage"), 0f);

        File next = record();
        // A second recording after resuming must also stop and rebuild as normal, and keep its
        // file.
        stopAndWaitForRestart();
        assertTrue(next.exists());
    }

    @Test
    public void recordingWithTheFrontCameraReopensTheFrontCamera() throws Exception {
        PrefUtils.setIsVideoSelected(RuntimeEnvironment.getApplication(), true);
        startApp("back", "front");
        click(R.id.flip_camera_btn);
        waitUntil(() -> "1".equals(openCameraId()));

        // Recording with camera "1" open must bring camera "1" back afterwards, still in selfie
        // mode.
        record();
        stopAndWaitForRestart();
        assertEquals("1", openCameraId());
        assertTrue(cameraHelper().isSelfieMode());

        // A flip tapped while the pipeline rebuilds after a recording is ignored.
        record();
        click(R.id.capture_btn);
        // Tasks are run one at a time and the loop stops as soon as the renderer is gone. The flip
        // below therefore lands in the gap before the rebuild, which idling everything would skip
        // past.
        for (int i = 0; i < 1500 && renderer() != null; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(10);
        }
        assertNull(renderer());
        // Tapped while no renderer exists; the rebuilt pipeline must still open camera "1".
        click(R.id.flip_camera_btn);
        waitUntil(() -> renderer() != null && openCameraId() != null);
        assertEquals("1", openCameraId());
    }

    @Test
    public void tapFocusesCameraOnTheTappedArea() throws Exception {
        startApp("back", "front");

        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0);
        // A single down event at (10, 20) is enough to start focusing; no up event is needed.
        activity.onTouchEvent(down);

        // Exactly one capture carries the start trigger and a non-empty region. The repeating
        // request goes back to the idle trigger but keeps the regions, so the focus area stays in
        // place.
        assertEquals(1, RecordingSession.captures.size());
        CaptureRequest trigger = RecordingSession.captures.get(0);
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_START, (int) trigger.get(CaptureRequest.CONTROL_AF_TRIGGER));
        MeteringRectangle area = trigger.get(CaptureRequest.CONTROL_AF_REGIONS)[0];
        assertTrue(area.getWidth() > 0 && area.getHeight() > 0);
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_IDLE, (int) lastRepeating().get(CaptureRequest.CONTROL_AF_TRIGGER));
        assertNotNull(lastRepeating().get(CaptureRequest.CONTROL_AF_REGIONS));
    }

    @Test
    public void singleCameraHidesFlipButton() throws Exception {
        startApp("back");
        // With one camera registered, the flip button ends up hidden, and camera "0" is the one
        // opened.
        waitUntil(() -> activity.findViewById(R.id.flip_camera_btn).getVisibility() == View.GONE);
        assertEquals("0", openCameraId());
    }

    @Test
    public void olderDevicesOpenTheApi1CameraLightTheTorchForAFlashPhotoAndPauseClosesIt() throws Exception {
        // Registered for the API-1 camera. SDK_INT is lowered to KITKAT so MainActivity builds a
        // CameraRenderer instead; it is restored in finally because the field is static and
        // shared.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Application app = RuntimeEnvironment.getApplication();
        PrefUtils.setWasCameraTutorialShown(app, true);
        PrefUtils.setIsVideoSelected(app, false);
        PrefUtils.setFlashState(app, 1);
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.KITKAT);
        try {
            ActivityController<MainActivity> older = Robolectric.buildActivity(MainActivity.class).setup();
            activity = older.get();
            // The host's GL thread never starts, so the surface callback is made here.
            CameraRenderer renderer = ReflectionHelpers.getField(activity, "renderer");
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, 320, 480);
            // The renderer opens its camera during these surface callbacks; opened camera id 0 and
            // an active preview confirm it.
            Camera camera = ReflectionHelpers.getField(renderer, "camera");
            assertEquals(0, ShadowCamera.getLastOpenedCameraId());
            assertTrue(shadowOf(camera).isPreviewing());
            // A tap focuses on its area in the camera's -1000..1000 units.
            shadowOf(camera.getParameters()).setMaxNumFocusAreas(1);
            activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 40, 0));
            // The tap is near the top-left corner, so its rectangle lies at the negative ends of
            // both axes.
            assertEquals(new Rect(-1000, -875, -907, -792), camera.getParameters().getFocusAreas().get(0).rect);
            // Declared before the capture, so that torch mode is available when the flash photo
            // starts.
            shadowOf(camera.getParameters()).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF,
                    Camera.Parameters.FLASH_MODE_TORCH);

            click(R.id.capture_btn);
            assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // The picture is delivered by hand, because nothing reads pixels on the host.
            // Receiving it turns the torch off and saves the photo.
            activity.onPictureReceived(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
            assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
            waitUntil(() -> PrefUtils.getLibraryPreviewImagePath(activity) != null);
            older.pause();
            // Pausing releases the camera and clears the renderer's reference to it.
            assertTrue(shadowOf(camera).isReleased());
            assertNull(ReflectionHelpers.getField(renderer, "camera"));
            older.stop().destroy();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void shaderAssetsBuildAProgramForEveryFilter() throws Exception {
        RendererHelper helper = new RendererHelper(RuntimeEnvironment.getApplication(), 100, null, false);
        // Compiles every shader from the assets through the host's GL shadow.
        helper.initGLComponents(null);
        for (int i = 0; i < VivvApplication.getCameraFilterCount(); i++) {
            CameraFilter filter = VivvApplication.getCameraFilter(i);
            // A program of 0 means building failed; the filter's name is the failure message.
            assertNotEquals(filter.getNameLowercase(), 0, helper.getProgram(filter));
            if (i > 0) {
                // Index 0 is skipped. Every later filter must have a program of its own, different
                // from the one for no filter.
                assertNotEquals(helper.getProgram(null), helper.getProgram(filter));
            }
        }
        // The fallback pair is a template too: exactly one %s and no other format signs.
        String fallback = ShaderUtils.getStringFromFileInAssets(RuntimeEnvironment.getApplication(),
                "camera.nvidia.filter.frag.glsl");
        // Filling in a snippet must put it on its own indented line. Filling in an empty string
        // must leave no % anywhere in the text.
        assertTrue(String.format(fallback, "c = getGrey(c);").contains("\n    c = getGrey(c);\n"));
        assertFalse(String.format(fallback, "").contains("%"));
    }
}
