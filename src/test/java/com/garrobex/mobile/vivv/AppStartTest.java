/*
 * Boots the app the way the launcher would, checks that the capture screen comes up, then renders
 * the window to a PNG. prepareHost registers two camera2 devices and grants permissions on the
 * shadow application, and it has to run before the activity is built. startApp then builds
 * MainActivity through to resumed, hands the TextureView's listener a surface the size of the
 * decor view, and drains the main looper so the work that callback posts can run. The fixed
 * 360x640dp xhdpi qualifiers and native graphics mode give the drawn bitmap a real size and real
 * pixels.
 */
package com.garrobex.mobile.vivv;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Size;
import android.view.TextureView;
import android.view.View;

import com.garrobex.mobile.vivv.views.ToolbarLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric is the host. It creates VivvApplication from the manifest, gives the
 * host a back and a front camera, grants the runtime permissions, starts the launcher activity to
 * resumed, hands the TextureView its surface (the host makes none) and writes a PNG of the window
 * to target/capture-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    /** The host's part before the launcher activity starts. */
    public static void prepareHost() {
        // Cameras are added to the application's own CameraManager, so the activity sees both of
        // them when it queries the camera service later.
        Application app = RuntimeEnvironment.getApplication();
        CameraManager cameraManager = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        addCamera(cameraManager, "0", CameraCharacteristics.LENS_FACING_BACK);
        addCamera(cameraManager, "1", CameraCharacteristics.LENS_FACING_FRONT);
        // Granting on the shadow application makes permission checks pass at once, so no request
        // round-trip stops startup.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
    }

    /**
     * The two cameras differ only in facing. Each has a single 1920x1080 output size and a
     * 4000x3000 active array.
     */
    private static void addCamera(CameraManager cameraManager, String id, int facing) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(1920, 1080)).build());
        shadowOf(characteristics).set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        shadowOf(cameraManager).addCamera(id, characteristics);
    }

    /** Starts MainActivity as the launcher does and gives its TextureView a surface. */
    public static ActivityController<MainActivity> startApp() {
        prepareHost();
        // setup() takes the activity through create, start, resume and visible, so the views are
        // attached and laid out before any lookup.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        TextureView textureView = (TextureView) activity.findViewById(R.id.texture_view);
        View root = activity.getWindow().getDecorView();
        // The host never creates a SurfaceTexture, so the listener is called by hand with a dummy
        // texture. Its size comes from the decor view, which already has a size after setup.
        textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0),
                root.getWidth(), root.getHeight());
        // Runs whatever the surface callback posted to the main thread before the controller goes
        // back to the caller.
        ShadowLooper.idleMainLooper();
        return controller;
    }

    @Test
    public void startsTheCaptureScreen() throws Exception {
        MainActivity activity = startApp().get();

        // The application class comes from the manifest, so this confirms that Robolectric loaded
        // the app's own manifest.
        assertTrue(activity.getApplication() instanceof VivvApplication);
        ToolbarLayout toolbar = (ToolbarLayout) activity.findViewById(R.id.toolbar_layout);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertTrue(activity.findViewById(R.id.capture_btn).isShown());
        assertTrue(activity.findViewById(R.id.library_btn).isShown());

        // Lets the first-run tutorial finish fading in and lay out before the picture is taken.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View root = activity.getWindow().getDecorView();
        // The bitmap matches the decor view exactly. If layout had left it with a zero width or
        // height, createBitmap would throw here.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // This relative path resolves against the test JVM's working directory.
        File png = new File("target", "capture-screen.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Only a non-empty file is checked; the image content itself is not compared.
        assertTrue(png.length() > 0);
    }
}
