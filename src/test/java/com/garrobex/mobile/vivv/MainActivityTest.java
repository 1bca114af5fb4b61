/*
 * Drives the capture screen through MainActivity as a launcher intent starts it, and checks each
 * control against the SharedPreferences values PrefUtils reads back. setUp gives the host one back
 * camera with a 1280x720 output, grants camera and storage but not microphone, and clears the
 * shader shadow's static state. start builds the activity and can optionally hand the preview a
 * surface. It then polls until the flip button hides, which shows the camera has opened. restart
 * destroys the current activity and starts a new one, so anything stored in preferences must
 * survive that cycle. Helpers reach into the view tree by id, send synthetic touches and flings to
 * the main container, and play out the reset dialog as its own activity.
 */
package com.garrobex.mobile.vivv;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.opengl.GLES20;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Size;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.mobile.vivv.camera.CameraFilter;
import com.garrobex.mobile.vivv.camera.Sample;
import com.garrobex.mobile.vivv.library.AlertDialogActivity;
import com.garrobex.mobile.vivv.utils.PrefUtils;
import com.garrobex.mobile.vivv.views.TutorialView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The capture screen through MainActivity as the launcher starts it, on a host with one
 * back camera (camera2 shadow) and the camera and storage permissions granted. The host makes no
 * TextureView surface, so the tests hand it one; the camera then opens and, with a single camera,
 * the flip button hides.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;
    /**
     * Set by start and replaced by each restart. tearDown uses whatever instance is current at the
     * end.
     */
    private ActivityController<MainActivity> controller;
    /**
     * Replaced on each restart, so views found before a restart belong to the destroyed activity
     * and must be looked up again.
     */
    private MainActivity activity;

    /**
     * RECORD_AUDIO is left ungranted here, so switching to video mode triggers the permission
     * request checked in flashCyclesAndModeIsStoredAskingForTheMicrophone.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(1280, 720)).build());
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The set is static and shared across tests in the JVM, so it is emptied before each one.
        LutShaderFails.lutShaders.clear();
    }

    @After
    public void tearDown() {
        // controller stays null if a test fails before start runs.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    // ---- filters ----

    @Test
    public void filterStripPreviewsUsesClosesAndSwipes() throws Exception {
        skipTutorial();
        // One swatch is stored before launch. It stays out of the row while the filter panel is
        // open and comes back when the panel closes.
        PrefUtils.setSamples(app, samples(Color.RED));
        start(true);
        ViewGroup strip = view(R.id.filter_hsv_container);

        click(R.id.filters_btn);
        assertEquals(View.VISIBLE, view(R.id.filter_container).getVisibility());
        // The strip has eight tiles for filter keys 0 to 7. The first is named "normal" and the
        // last "aqua".
        assertEquals(8, strip.getChildCount());
        assertEquals("normal", tileName(strip, 0));
        assertEquals("aqua", tileName(strip, 7));
        // Only the tile of the current filter (key 0 at this point) has a drawable. Unselected
        // tiles have none.
        assertNotNull(tile(strip, 0).getDrawable());
        assertNull(tile(strip, 1).getDrawable());
        assertEquals(0, row().getChildCount());

        // Tapping a tile only previews that filter. The renderer switches to key 5, but the stored
        // filter does not change.
        tile(strip, 5).performClick();
        assertEquals(5, previewFilter().getFilterKey());
        assertNotNull(tile(strip, 5).getDrawable());
        assertNull(tile(strip, 0).getDrawable());
        // Closing drops the preview: both the renderer and the stored filter are back at key 0,
        // and the saved swatch reappears in the row.
        click(R.id.filter_close_btn);
        idle();
        assertEquals(View.GONE, view(R.id.filter_container).getVisibility());
        assertEquals(0, previewFilter().getFilterKey());
        assertEquals(0, PrefUtils.getFilter(app).getFilterKey());
        assertEquals(1, row().getChildCount());

        click(R.id.filters_btn);
        tile(strip, 3).performClick();
        // Use stores key 3, applies it to the renderer, and erases the saved swatches.
        click(R.id.filter_use_btn);
        idle();
        assertEquals(View.GONE, view(R.id.filter_container).getVisibility());
        assertEquals(3, PrefUtils.getFilter(app).getFilterKey());
        assertEquals(3, previewFilter().getFilterKey());
        assertTrue(PrefUtils.getSamples(app).isEmpty());
        assertEquals(0, row().getChildCount());

        // A right-to-left fling steps to the next key, 3 to 4, stores it and flashes that filter's
        // name, "Dark". A left-to-right fling steps back to 3.
        fling(-1);
        assertEquals(4, PrefUtils.getFilter(app).getFilterKey());
        assertEquals(4, previewFilter().getFilterKey());
        TextView flash = view(R.id.filter_flash_tv);
        assertEquals(View.VISIBLE, flash.getVisibility());
        assertEquals("Dark", flash.getText().toString());
        fling(1);
        assertEquals(3, PrefUtils.getFilter(app).getFilterKey());

        // After a restart without a preview, the strip marks the stored key 3 as selected instead
        // of key 0.
        restart(false);
        click(R.id.filters_btn);
        strip = view(R.id.filter_hsv_container);
        assertNotNull(tile(strip, 3).getDrawable());
        assertNull(tile(strip, 0).getDrawable());
    }

    @Test
    public void swipingStopsAtBothEndsOfTheFilterList() throws Exception {
        skipTutorial();
        PrefUtils.setFilter(app, VivvApplication.getCameraFilter(7));
        start(true);
        // At the last key, 7, a right-to-left fling leaves the stored filter at 7.
        fling(-1);
        assertEquals(7, PrefUtils.getFilter(app).getFilterKey());
        PrefUtils.setFilter(app, VivvApplication.getCameraFilter(0));
        restart(true);
        // At key 0, a left-to-right fling stores nothing new and flashes no name.
        fling(1);
        assertEquals(0, PrefUtils.getFilter(app).getFilterKey());
        assertEquals(View.GONE, view(R.id.filter_flash_tv).getVisibility());
    }

    // ---- accent colours ----

    @Test
    public void pickingAColourAddsASwatchWithItsSlider() throws Exception {
        skipTutorial();
        start(true);
        TextView pickTv = view(R.id.pick_a_color_tv);

        click(R.id.color_picker_btn);
        assertEquals(app.getString(R.string.pick_a_color), pickTv.getText().toString());
        // The touch goes to the main container at (100, 150). The same coordinates go with the
        // sample reports below and with the finger lift.
        touch(MotionEvent.ACTION_DOWN, 100, 150);
        // The renderer reports the sampled colour from its thread on every frame.
        for (int i = 0; i < 2; i++) {
            activity.onSampleReceived(100, 150, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), Color.GREEN);
            idle();
        }
        assertEquals(View.VISIBLE, view(R.id.color_picker_view).getVisibility());
        assertEquals(app.getString(R.string.drag_to_cancel), pickTv.getText().toString());
        touch(MotionEvent.ACTION_UP, 100, 150);
        idle();

        // Lifting the finger saves one sample with the reported colour and a starting offset of
        // 0.05, the same value the samples helper uses.
        List<Sample> saved = PrefUtils.getSamples(app);
        assertEquals(1, saved.size());
        assertEquals(Color.GREEN, saved.get(0).getColor());
        assertEquals(0.05f, saved.get(0).getOffset(), 1e-6);
        assertEquals(View.GONE, view(R.id.color_picker_view).getVisibility());
        assertEquals(1, row().getChildCount());
        assertEquals(View.VISIBLE, view(R.id.undo_color_btn).getVisibility());

        // Tapping a swatch opens its slider. Plus then minus twice moves the offset to 0.05 + s -
        // 2s = 0.05 - s, which ends below the start if every step has the same size.
        View swatch = row().getChildAt(0);
        swatch.findViewById(R.id.color_sample_v).performClick();
        View slider = swatch.findViewById(R.id.slider_view);
        assertEquals(View.VISIBLE, slider.getVisibility());
        slider.findViewById(R.id.slider_plus_ib).performClick();
        assertTrue(PrefUtils.getSamples(app).get(0).getOffset() > 0.05f);
        slider.findViewById(R.id.slider_minus_ib).performClick();
        slider.findViewById(R.id.slider_minus_ib).performClick();
        assertTrue(PrefUtils.getSamples(app).get(0).getOffset() < 0.05f);

        // Trash deletes the sample from the stored list and the row, and hides undo once no swatch
        // is left.
        slider.findViewById(R.id.slider_trash_ib).performClick();
        assertTrue(PrefUtils.getSamples(app).isEmpty());
        assertEquals(0, row().getChildCount());
        assertEquals(View.GONE, view(R.id.undo_color_btn).getVisibility());
    }

    @Test
    public void liftingTheFingerOverTheTabBarAddsNothing() throws Exception {
        skipTutorial();
        start(true);
        View main = view(R.id.main_container);
        // The touch sits 10 px above the bottom of the main container, where the tab bar is per
        // this test's name.
        int y = main.getHeight() - 10;

        click(R.id.color_picker_btn);
        touch(MotionEvent.ACTION_DOWN, 100, y);
        for (int i = 0; i < 2; i++) {
            activity.onSampleReceived(100, y, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), Color.GREEN);
            idle();
        }
        touch(MotionEvent.ACTION_UP, 100, y);
        idle();

        assertTrue(PrefUtils.getSamples(app).isEmpty());
        assertEquals(0, row().getChildCount());
        assertEquals(View.GONE, view(R.id.color_picker_view).getVisibility());
        // The accent icon coming back shows the picker has closed; the close icon shows it is
        // open.
        assertEquals(R.drawable.ic_tabbar_accent, resId(((ImageView) view(R.id.color_picker_btn)).getDrawable()));

        // Before the preview's surface exists there is no renderer; the picker still opens.
        restart(false);
        click(R.id.color_picker_btn);
        assertEquals(R.drawable.ic_tabbar_close, resId(((ImageView) view(R.id.color_picker_btn)).getDrawable()));
    }

    @Test
    @Config(shadows = LutShaderFails.class)
    public void aLimitedRendererShowsThreeSwatchesAndRefusesAFourthPick() throws Exception {
        skipTutorial();
        PrefUtils.setSamples(app, samples(Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW));
        start(true);
        // Opening and closing the filter panel rebuilds the swatch row from the stored samples, as
        // in filterStripPreviewsUsesClosesAndSwipes.
        click(R.id.filters_btn);
        click(R.id.filter_close_btn);

        // Four samples are stored but the row shows only three, and a fourth pick is refused with
        // a toast.
        assertEquals(3, row().getChildCount());
        click(R.id.color_picker_btn);
        assertEquals(app.getString(R.string.max_colors_reached), ShadowToast.getTextOfLatestToast());
        assertEquals(3, row().getChildCount());
    }

    // ---- reset ----

    @Test
    public void resetAsksFirstAndOnlyOkClearsTheSwatches() throws Exception {
        skipTutorial();
        PrefUtils.setSamples(app, samples(Color.RED, Color.BLUE));
        start(true);
        assertEquals(2, row().getChildCount());

        // Each pass answers the dialog with Cancel and then with back (0). Neither one clears the
        // two stored swatches.
        for (int answer : new int[]{R.id.alert_cancel_btn, 0}) {
            click(R.id.undo_color_btn);
            ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
            // The confirmation dialog is started for a result with request code 2.
            assertEquals(2, asked.requestCode);
            shadowOf(activity).receiveResult(asked.intent, answerDialog(asked.intent, answer), null);
            assertEquals(2, PrefUtils.getSamples(app).size());
            assertEquals(2, row().getChildCount());
        }

        click(R.id.undo_color_btn);
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        int result = answerDialog(asked.intent, R.id.alert_ok_btn);
        // Only the OK button returns RESULT_OK, and only that result clears the swatches and hides
        // undo.
        assertEquals(Activity.RESULT_OK, result);
        shadowOf(activity).receiveResult(asked.intent, result, null);
        assertTrue(PrefUtils.getSamples(app).isEmpty());
        assertEquals(0, row().getChildCount());
        assertEquals(View.GONE, view(R.id.undo_color_btn).getVisibility());
    }

    // ---- flash and photo/video mode ----

    @Test
    public void flashCyclesAndModeIsStoredAskingForTheMicrophone() throws Exception {
        skipTutorial();
        start(false);
        View flash = view(R.id.flash_btn);
        // Flash starts off. The loop checks the order on, auto, off, where stored state is (i + 1)
        // % 3: i=0 gives 1 (on), i=1 gives 2 (auto), i=2 gives 0 (off).
        assertEquals(R.drawable.ic_toolbar_flash_off, resId(flash.getBackground()));
        int[] icons = {R.drawable.ic_toolbar_flash_on, R.drawable.ic_toolbar_flash_auto, R.drawable.ic_toolbar_flash_off};
        for (int i = 0; i < 3; i++) {
            flash.performClick();
            assertEquals(icons[i], resId(flash.getBackground()));
            assertEquals((i + 1) % 3, PrefUtils.getFlashState(app));
        }
        // A fourth click leaves flash on (state 1). The restart below shows this was persisted.
        flash.performClick();

        // Choosing video is stored right away. Because RECORD_AUDIO is not granted, it also asks
        // for the microphone with request code 9.
        click(R.id.camera_video_option_btn);
        assertTrue(PrefUtils.isVideoSelected(app));
        assertEquals(R.drawable.ic_toolbar_camera_video, resId(view(R.id.camera_video_option_btn).getBackground()));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(9, request.requestCode);
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);

        // The shadow never answers permission requests, so the denial is delivered by calling the
        // callback directly.
        activity.onRequestPermissionsResult(9, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        // The denial shows a snackbar whose action opens this app's details page in system
        // settings, addressed by a "package:" URI.
        ViewGroup snackbarLayout = view(R.id.snackbar_layout);
        TextView text = (TextView) snackbarLayout.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(app.getString(R.string.perm_audio_message), text.getText().toString());
        snackbarLayout.findViewById(android.support.design.R.id.snackbar_action).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        // After a restart, flash on and video mode are both restored. One click switches back to
        // photo and clears the stored choice.
        restart(false);
        assertEquals(R.drawable.ic_toolbar_flash_on, resId(view(R.id.flash_btn).getBackground()));
        assertEquals(R.drawable.ic_toolbar_camera_video, resId(view(R.id.camera_video_option_btn).getBackground()));
        click(R.id.camera_video_option_btn);
        assertFalse(PrefUtils.isVideoSelected(app));
        assertEquals(R.drawable.ic_toolbar_camera_photo, resId(view(R.id.camera_video_option_btn).getBackground()));
    }

    // ---- first-run tutorial ----

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void firstRunTutorialShowsFourStepsThenNeverAgain() throws Exception {
        // No skipTutorial here, so this launch counts as the first run and shows the tutorial.
        start(false);
        idle();
        TutorialView tutorial = view(R.id.tutorial_view);
        ViewGroup dialog = (ViewGroup) tutorial.getChildAt(0);
        // Shown again while visible, the dot moves to the new step's control and back.
        View dot = tutorial.getChildAt(1);
        // Records the dot's position at the first step, then moves it to the library step and
        // back.
        int dotTop = dot.getTop();
        tutorial.showTutorial(TutorialView.TUT_LIBRARY, R.string.tut_picker);
        idle();
        // At the library step, the dot's top edge equals the toolbar size plus the dot padding.
        assertEquals(app.getResources().getDimensionPixelSize(R.dimen.toolbar_size)
                + app.getResources().getDimensionPixelSize(R.dimen.tutorial_dot_padding), dot.getTop());
        tutorial.showTutorial(TutorialView.TUT_PICKER, R.string.tut_picker);
        idle();
        assertEquals(dotTop, dot.getTop());
        // The four steps appear in this order: picker, filter, capture, library.
        int[] steps = {R.string.tut_picker, R.string.tut_filter, R.string.tut_capture, R.string.tut_library};
        for (int step : steps) {
            assertEquals(View.VISIBLE, tutorial.getVisibility());
            TextView text = (TextView) dialog.getChildAt(0);
            assertEquals(app.getString(step), text.getText().toString());
            // The text spans the dialog and all its lines show.
            assertEquals(dialog.getWidth() - dialog.getPaddingLeft() - dialog.getPaddingRight(), text.getWidth());
            assertTrue(text.getLayout().getHeight() <= text.getHeight() - text.getTotalPaddingTop() - text.getTotalPaddingBottom());
            // While the tutorial is showing, the flash button ignores clicks and stays off.
            click(R.id.flash_btn);
            assertEquals(R.drawable.ic_toolbar_flash_off, resId(view(R.id.flash_btn).getBackground()));
            // The dialog's second child advances to the next step. After the fourth step the
            // tutorial hides and the shown flag is stored.
            dialog.getChildAt(1).performClick();
            idle();
        }
        assertEquals(View.GONE, tutorial.getVisibility());
        assertTrue(PrefUtils.wasCameraTutorialShown(app));

        // With the flag stored, a new launch does not show the tutorial again.
        restart(false);
        idle();
        assertEquals(View.GONE, view(R.id.tutorial_view).getVisibility());
    }

    // ---- helpers ----

    /** Makes the hue-table shaders fail to compile, so the renderer falls back to three colours. */
    @Implements(GLES20.class)
    public static class LutShaderFails extends ShadowGLES20 {
        /**
         * The methods that fill and read this set are static shadow methods, so the set is static
         * too. It is synchronized because calls can come from the renderer thread while setUp
         * clears it from the test thread.
         */
        static final Set<Integer> lutShaders = Collections.synchronizedSet(new HashSet<Integer>());

        @Implementation
        protected static void glShaderSource(int shader, String source) {
            // Only the ids of shaders whose source mentions "hueLut" are recorded. The source
            // itself goes nowhere, since this method replaces the real one.
            if (source.contains("hueLut")) {
                lutShaders.add(shader);
            }
        }

        @Implementation
        protected static void glGetShaderiv(int shader, int pname, int[] params, int offset) {
            // Reports 0 for a recorded shader and GL_TRUE for every other shader.
            params[offset] = lutShaders.contains(shader) ? 0 : GLES20.GL_TRUE;
        }
    }

    private void skipTutorial() {
        PrefUtils.setWasCameraTutorialShown(app, true);
    }

    /**
     * Every sample gets the 0.05 offset that a new pick also gets.
     */
    private static List<Sample> samples(int... colors) {
        List<Sample> list = new ArrayList<>();
        for (int color : colors) {
            list.add(new Sample(color, 0.05f));
        }
        return list;
    }

    private void start(boolean withPreview) throws InterruptedException {
        // The launcher's MAIN and LAUNCHER intent is used, so the activity sees the same intent it
        // gets from a home-screen launch.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, MainActivity.class);
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        activity = controller.get();
        if (withPreview) {
            TextureView textureView = view(R.id.texture_view);
            // The surface is sized to the TextureView, which setup has already laid out.
            textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0),
                    textureView.getWidth(), textureView.getHeight());
            View flip = view(R.id.flip_camera_btn);
            // The camera opens off the main thread, so the loop drains the main looper and sleeps
            // in real time. It gives up after 20 seconds, and the assertion then fails with
            // "camera opened".
            long end = System.currentTimeMillis() + 20000;
            while (flip.getVisibility() != View.GONE && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            assertEquals("camera opened", View.GONE, flip.getVisibility());
            idle();
        }
    }

    private void restart(boolean withPreview) throws InterruptedException {
        // Preferences outlive the activity, so the new instance reads back what the old one
        // stored.
        controller.pause().stop().destroy();
        start(withPreview);
    }

    private void idle() {
        // Advances the main looper's clock by 500 ms and runs every task that comes due in that
        // window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        // The cast is unchecked, so a wrong expected type throws ClassCastException at the
        // caller's assignment.
        return (T) activity.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
    }

    private ViewGroup row() {
        return view(R.id.sample_scroll_layout);
    }

    private static ImageView tile(ViewGroup strip, int i) {
        return (ImageView) strip.getChildAt(i).findViewById(R.id.filter_iv);
    }

    private static String tileName(ViewGroup strip, int i) {
        return ((TextView) strip.getChildAt(i).findViewById(R.id.filter_name_tv)).getText().toString();
    }

    private static int resId(Drawable drawable) {
        // Returns the resource id the shadow recorded when the drawable was inflated, so icons can
        // be compared by id.
        return shadowOf(drawable).getCreatedFromResId();
    }

    /** The filter the renderer draws with (RendererHelper keeps it private). */
    private CameraFilter previewFilter() throws Exception {
        // Reads the renderer's private field rendererHelper and then that helper's private field
        // filter. If either field is renamed, this throws NoSuchFieldException.
        Field helperField = activity.renderer.getClass().getDeclaredField("rendererHelper");
        helperField.setAccessible(true);
        Object helper = helperField.get(activity.renderer);
        Field filterField = helper.getClass().getDeclaredField("filter");
        filterField.setAccessible(true);
        return (CameraFilter) filterField.get(helper);
    }

    private void touch(int action, float x, float y) {
        // Sends a single-pointer event with matching down and event times and no meta state, using
        // the main container's own coordinates.
        long now = SystemClock.uptimeMillis();
        view(R.id.main_container).dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** A horizontal fling across the preview: -1 right to left, 1 left to right. */
    private void fling(int direction) {
        View main = view(R.id.main_container);
        // For -1 the fling starts at x=300 and moves 70 px left per step: 230, 160, 90, then lifts
        // at 20. For 1 it goes 20, 90, 160, 230, then lifts at 300. Either way it covers 280 px in
        // 40 ms at y=200.
        float from = direction < 0 ? 300 : 20;
        float step = direction * 70;
        long down = SystemClock.uptimeMillis();
        main.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, 200, 0));
        for (int i = 1; i <= 4; i++) {
            main.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, i < 4 ? MotionEvent.ACTION_MOVE
                    : MotionEvent.ACTION_UP, from + step * i, 200, 0));
        }
    }

    /** Runs the confirmation dialog from its intent; answer is a button id, or 0 for back. */
    private int answerDialog(Intent intent, int answer) {
        // Checks that the activity asked for AlertDialogActivity, then builds that activity from
        // the same intent, so it sees the extras the caller set.
        assertEquals(AlertDialogActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<AlertDialogActivity> dialogController =
                Robolectric.buildActivity(AlertDialogActivity.class, intent).setup();
        AlertDialogActivity dialog = dialogController.get();
        assertEquals(app.getString(R.string.reset_progress_title),
                ((TextView) dialog.findViewById(R.id.alert_title_tv)).getText().toString());
        assertEquals(app.getString(R.string.reset_progress_message),
                ((TextView) dialog.findViewById(R.id.alert_message_tv)).getText().toString());
        // An answer of 0 stands for the back key; any other value is a button id to click.
        if (answer == 0) {
            dialog.onBackPressed();
        } else {
            dialog.findViewById(answer).performClick();
        }
        assertTrue(dialog.isFinishing());
        // The result code is read before the dialog is destroyed, and it is what the caller passes
        // back to the activity.
        int result = shadowOf(dialog).getResultCode();
        dialogController.pause().stop().destroy();
        return result;
    }
}
