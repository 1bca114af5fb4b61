/*
 * Runs the photo editor under Robolectric on a 300×400 JPEG that is written to the library folder
 * before each test, covering filters, the colour picker, wand strokes, zoom and pan, reset, and
 * save with its failure path, plus two utility checks. Each test starts with open(), which
 * launches the activity and then stands in for the GL thread by calling the renderer's surface
 * callbacks directly. Input goes through touch() and click(), which dispatch to the views and then
 * advance or drain the main looper. What the screen shows is read from the renderer's private
 * photo bitmap (shown) or from the written file (saved), and nearest() reduces each pixel to red,
 * blue or grey. Work queued on the surface view is awaited with a latch queued behind it, so
 * okWand and answerReset must come after the actions whose effects they wait for.
 */
package com.garrobex.mobile.vivv.photo;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.garrobex.mobile.vivv.R;
import com.garrobex.mobile.vivv.camera.Sample;
import com.garrobex.mobile.vivv.library.AlertDialogActivity;
import com.garrobex.mobile.vivv.utils.BitmapUtils;
import com.garrobex.mobile.vivv.utils.Constants;
import com.garrobex.mobile.vivv.utils.PrefUtils;
import com.garrobex.mobile.vivv.utils.Utils;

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
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNativeSurface;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.Buffer;
import java.nio.IntBuffer;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The photo editor on a photo of the library folder (left half red, right half blue), as the
 * media preview's Edit button starts it. The host makes no GL surface, so the renderer's callbacks
 * are called here as the GL thread would call them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {EditActivityTest.HostSurface.class, EditActivityTest.HostGL.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditActivityTest {
    /** The host's NATIVE graphics cannot lock a Surface made over a SurfaceTexture: give it a canvas. */
    @Implements(Surface.class)
    public static class HostSurface extends ShadowNativeSurface {
        /**
         * Hands back a canvas over a throwaway 1×1 bitmap, so whatever is drawn into the surface
         * is discarded.
         */
        @Implementation
        protected Canvas lockCanvas(Rect dirty) {
            return new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        }

        /**
         * Posts nothing, which keeps this pair consistent with the throwaway canvas above.
         */
        @Implementation
        protected void unlockCanvasAndPost(Canvas canvas) {
        }
    }

    /** The host's GL draws nothing: read back the renderer's photo through the viewport, grey under the grey filter's program. */
    @Implements(GLES20.class)
    public static class HostGL extends ShadowGLES20 {
        /**
         * Set by open() on every launch, so pixel reads always refer to the activity currently
         * under test.
         */
        static EditRenderer renderer;
        /**
         * Holds the last program passed to glUseProgram; glReadPixels compares it with the
         * renderer's mono program to decide whether to grey the pixels.
         */
        static int program;
        /**
         * Holds the last viewport as {x, y, width, height} and is used to scale read coordinates
         * into the photo; it stays null until the renderer sets a viewport.
         */
        static int[] viewport;

        /**
         * Stores the program id instead of using it, because the mono check in glReadPixels only
         * needs to know which program was selected last.
         */
        @Implementation
        protected static void glUseProgram(int program) {
            HostGL.program = program;
        }

        @Implementation
        protected static void glViewport(int x, int y, int width, int height) {
            viewport = new int[] {x, y, width, height};
        }

        /**
         * Maps each requested pixel from viewport space into the photo and flips the row. With
         * viewport {0, 0, 600, 800} and the 300×400 photo, the read at (100, 0) samples photo (50,
         * 399). Under the mono program, pure red (255, 0, 0) becomes 299·255/1000 = 76 in every
         * channel.
         */
        @Implementation
        protected static void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
            // Reads the bitmap the renderer actually feeds to GL, so the pixels reflect filter,
            // picker and stroke changes without any drawing taking place.
            Bitmap photo = ReflectionHelpers.getField(renderer, "photo");
            int mono = ReflectionHelpers.getField(renderer, "monoProgram");
            for (int i = 0; i < width * height; i++) { // rows from the bottom, RGBA bytes
                int c = photo.getPixel((x + i % width - viewport[0]) * photo.getWidth() / viewport[2],
                        photo.getHeight() - 1 - (y + i / width - viewport[1]) * photo.getHeight() / viewport[3]);
                int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
                if (program == mono) {
                    r = g = b = (r * 299 + g * 587 + b * 114) / 1000;
                }
                ((IntBuffer) pixels).put(i, 0xff000000 | b << 16 | g << 8 | r);
            }
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    // The library folder is emptied and refilled before each test, so file-name and location
    // checks see only this run's files.
    private final File dir = new File(Constants.LIBRARY_DIR);
    private File photo;
    private ActivityController<EditActivity> controller;
    private EditActivity activity;
    private EditRenderer renderer;
    // Size of the surface view in pixels after layout; most touch points and expected colours are
    // fractions of it.
    private int width;
    private int height;

    @Before
    public void setUp() throws Exception {
        // Grants storage permission so the activity can read the source photo and write the edited
        // copy.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File[] old = dir.listFiles();
        // Deletes only the direct entries of the folder; listFiles returns null when the folder is
        // missing, and the loop then does nothing.
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
        dir.mkdirs();
        // Records the edit tutorial as already shown, so every test starts from the same
        // preference state.
        PrefUtils.setWasEditTutorialShown(app, true);
        Bitmap bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        // SRC paints red over the entire bitmap and replaces the blue, so the loop below repaints
        // columns 150 to 299 blue: red on the left half, blue on the right.
        new Canvas(bitmap).drawColor(Color.RED, android.graphics.PorterDuff.Mode.SRC);
        for (int x = 150; x < 300; x++) {
            for (int y = 0; y < 400; y++) {
                bitmap.setPixel(x, y, Color.BLUE);
            }
        }
        photo = new File(dir, "1000.jpeg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // Quality 100 keeps JPEG artefacts small enough for nearest() to classify each half as
            // pure red or pure blue.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
    }

    @Test
    public void opensThePhotoAndClosesAtOnceWithoutAPath() throws Exception {
        open();
        assertEquals(Color.RED, shown(width / 4, height / 2));
        assertEquals(Color.BLUE, shown(width * 3 / 4, height / 2));
        assertFalse(activity.isFinishing());
        assertIcon(R.id.edit_save_btn, R.drawable.ic_save_disabled);

        // An intent that carries no photo path makes the activity finish during create.
        EditActivity empty = Robolectric.buildActivity(EditActivity.class, new Intent(app, EditActivity.class)).create().get();
        assertTrue(empty.isFinishing());
    }

    @Test
    public void filterStripPreviewsATileUseKeepsItAndCloseGoesBack() throws Exception {
        open();
        click(R.id.edit_filters_btn);
        ViewGroup strip = (ViewGroup) activity.findViewById(R.id.filter_hsv_container);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.filter_container).getVisibility());
        // Expects eight filter tiles. Tile 1 is used as the grey filter elsewhere in these tests.
        assertEquals(8, strip.getChildCount());
        // Tapping a tile only previews it: the filter is applied, but Close discards it and the
        // save icon stays disabled.
        strip.getChildAt(1).findViewById(R.id.filter_iv).performClick();
        assertEquals(1, filter().getFilterKey());
        click(R.id.filter_close_btn);
        assertNull(filter());
        assertIcon(R.id.edit_save_btn, R.drawable.ic_save_disabled);

        useFilter(6);
        assertEquals(6, filter().getFilterKey());
        assertEquals(View.GONE, activity.findViewById(R.id.filter_container).getVisibility());
        assertIcon(R.id.edit_save_btn, R.drawable.ic_save);
        assertIcon(R.id.edit_reset_btn, R.drawable.ic_reset);
    }

    @Test
    public void pickerAddsASwatchWhoseSliderAndTrashWork() throws Exception {
        open();
        pick(width / 4, height / 2);
        List<Sample> samples = ReflectionHelpers.getField(activity, "samples");
        assertEquals(1, samples.size());
        ViewGroup swatches = (ViewGroup) activity.findViewById(R.id.sample_scroll_layout);
        assertEquals(1, swatches.getChildCount());
        assertTrue(renderer.hasChangesBeenMade());

        swatches.getChildAt(0).findViewById(R.id.color_sample_v).performClick();
        View slider = swatches.getChildAt(0).findViewById(R.id.slider_view);
        assertEquals(View.VISIBLE, slider.getVisibility());
        slider.findViewById(R.id.slider_plus_ib).performClick();
        // A single plus tap has to raise the sample's offset above 0.05.
        assertTrue(samples.get(0).getOffset() > 0.05f);
        slider.findViewById(R.id.slider_trash_ib).performClick();
        // Removal finishes only after posted main-thread work has run, so the list and view counts
        // are checked after idle().
        idle();
        assertEquals(0, samples.size());
        assertEquals(0, swatches.getChildCount());
        assertFalse(renderer.hasChangesBeenMade());
    }

    @Test
    public void wandStrokesReachThePictureOnceAndStayForTheNextSession() throws Exception {
        open();
        int y = height / 2;
        chooseWand(false);
        // A remove stroke across the middle row covers both halves, so both sample points turn
        // grey while a point 60 px lower stays red.
        stroke(width / 8, y, width * 7 / 8);
        assertTrue(renderer.hasChangesBeenMade());
        okWand();
        assertFalse((boolean) ReflectionHelpers.getField(activity, "isWandActive"));
        assertEquals(Color.GRAY, shown(width / 4, y));
        assertEquals(Color.GRAY, shown(width * 3 / 4, y));
        assertEquals(Color.RED, shown(width / 4, y + 60));
        assertIcon(R.id.edit_save_btn, R.drawable.ic_save);

        // Next session: the strokes come back; the wand button cancels and keeps the new stroke.
        chooseWand(true);
        stroke(width / 8, y, width * 3 / 8);
        click(R.id.edit_wand_btn);
        assertFalse((boolean) ReflectionHelpers.getField(activity, "isWandActive"));
        assertEquals(Color.GRAY, shown(width / 4, y));
        chooseWand(true);
        DrawingCanvas canvas = (DrawingCanvas) activity.findViewById(R.id.drawing_canvas);
        assertTrue(canvas.hasChangesBeenMade());
        assertEquals(1, ((List<?>) ReflectionHelpers.getField(activity, "addColorLines")).size());
        // Baked from the photo file, not from the picture: the add stroke brings the red back.
        okWand();
        // Only the left quarter was covered by the add stroke, so red comes back there while the
        // right side stays grey from the first session.
        assertEquals(Color.RED, shown(width / 4, y));
        assertEquals(Color.GRAY, shown(width * 3 / 4, y));

        save();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void addStrokesUnderTheGreyFilterBringBackThePhotosOwnColour() throws Exception {
        open();
        useFilter(1);
        int y = height / 2;
        chooseWand(true);
        // With the grey filter on, an add stroke restores each half's own colour, and rows outside
        // the stroke stay grey. The saved file must match the screen at all three points.
        stroke(width / 8, y, width * 7 / 8);
        okWand();
        assertEquals(Color.RED, shown(width / 4, y));
        assertEquals(Color.BLUE, shown(width * 3 / 4, y));
        assertEquals(Color.GRAY, shown(width / 4, y + 60));
        save();
        assertEquals(Color.RED, saved(width / 4, y));
        assertEquals(Color.BLUE, saved(width * 3 / 4, y));
        assertEquals(Color.GRAY, saved(width / 4, y + 60));
    }

    @Test
    public void aStrokeDrawnWhileZoomedLandsWhereItWasDrawn() throws Exception {
        open();
        // Pinching from 200 to 320 px zooms about the centre by roughly 320/200 = 1.6. A stroke
        // 250 px below the centre therefore lands about 250/1.6 ≈ 156 px below it in the photo, so
        // the photo at y stays red while the saved zoomed view is grey there.
        pinch(width / 2f, height / 2f, 200, 320);
        int y = height / 2 + 250;
        chooseWand(false);
        stroke(width / 8, y, width * 3 / 8);
        okWand();
        assertEquals(Color.RED, shown(width / 4, y)); // where the finger would be at 1x
        save(); // the zoomed view
        assertEquals(Color.GRAY, saved(width / 4, y));
        assertEquals(Color.RED, saved(width / 4, y + 60));
    }

    @Test
    public void pinchZoomsFromOneToFiveTimesAndDragPansWithinThePhoto() throws Exception {
        open();
        float cx = width / 2f;
        float cy = height / 2f;
        // A pinch from 20 to 2000 px would mean 100×, which is capped at 5. Zooming about the
        // horizontal centre gives offsetX = (1 − 5) · width/2 = −2 · width.
        pinch(cx, cy, 20, 2000);
        assertEquals(5f, (float) ReflectionHelpers.getField(renderer, "scale"), 0f);
        assertEquals(-2f * width, offset("offsetX"), 2f);
        // About the focus (y is a fraction of the screen below the status bar), inside the photo.
        assertTrue(offset("offsetY") < -1.8f * height && offset("offsetY") > -2.2f * height);

        // Lets 600 ms pass on both the wall clock and the main looper before the drag starts.
        Thread.sleep(600);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        touch(MotionEvent.ACTION_DOWN, cx, cy);
        for (int i = 1; i <= 10; i++) {
            touch(MotionEvent.ACTION_MOVE, cx + 200 * i, cy + 300 * i);
        }
        // The drag totals 2000 by 3000 px, far beyond the pannable range, so offsetX ends at 0 and
        // offsetY at height − 5·height = −4·height.
        touch(MotionEvent.ACTION_UP, cx + 2000, cy + 3000);
        assertEquals(0f, offset("offsetX"), 0f);
        assertEquals(height - 5f * height, offset("offsetY"), 0.01f);

        // Pinching back down caps at 1×, and both offsets return to 0.
        pinch(cx, cy, 2000, 20);
        assertEquals(1f, (float) ReflectionHelpers.getField(renderer, "scale"), 0f);
        assertEquals(0f, offset("offsetX"), 0f);
        assertEquals(0f, offset("offsetY"), 0f);
    }

    @Test
    public void resetAsksThenClearsFilterAccentsAndStrokesOrKeepsThemOnCancel() throws Exception {
        open();
        useFilter(1);
        pick(width / 4, height / 2);
        chooseWand(false);
        stroke(width / 8, height / 2, width * 3 / 8);
        okWand();

        // Cancelling the reset dialog must leave the filter, the sample and the stroke in place.
        answerReset(Activity.RESULT_CANCELED);
        assertEquals(1, filter().getFilterKey());
        assertEquals(1, ((List<?>) ReflectionHelpers.getField(activity, "samples")).size());
        assertEquals(Color.GRAY, shown(width / 4, height / 2));

        // Confirming the reset clears the filter, the samples and the remove strokes, returns the
        // photo to its own colours and disables both the save and reset buttons.
        answerReset(Activity.RESULT_OK);
        assertNull(filter());
        assertEquals(0, ((List<?>) ReflectionHelpers.getField(activity, "samples")).size());
        assertEquals(0, ((List<?>) ReflectionHelpers.getField(activity, "removeColorLinesOld")).size());
        assertEquals(Color.RED, shown(width / 4, height / 2));
        assertFalse(renderer.hasChangesBeenMade());
        assertIcon(R.id.edit_save_btn, R.drawable.ic_save_disabled);
        assertIcon(R.id.edit_reset_btn, R.drawable.ic_reset_disabled);
    }

    @Test
    public void saveWritesANewPhotoCloseCancelsAndAFailedWriteEnablesTheButtons() throws Exception {
        open();
        useFilter(1);
        save();
        String path = shadowOf(activity).getResultIntent().getStringExtra(EditActivity.EXTRA_PATH);
        File saved = new File(path);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(dir, saved.getParentFile());
        // The new file takes a numeric name in the library folder, the source photo is kept, and
        // the preference for the library preview points at the new path.
        assertTrue(saved.getName().matches("\\d+\\.jpeg") && saved.length() > 0);
        assertNotEquals(photo, saved);
        assertTrue(photo.exists());
        assertEquals(path, PrefUtils.getLibraryPreviewImagePath(app));

        open();
        click(R.id.edit_close_btn);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        open();
        useFilter(1);
        File moved = new File(dir.getParentFile(), "VivvMoved");
        // Moves the real folder aside and puts a plain file at its path, so writing the edited
        // photo there fails. The finally block restores the folder, even when an assertion fails.
        assertTrue(dir.renameTo(moved) && dir.createNewFile());
        try {
            click(R.id.edit_save_btn);
            // The save button is disabled as soon as it is pressed, and stays so until the write
            // has failed.
            assertFalse(activity.findViewById(R.id.edit_save_btn).isEnabled());
            // The frame drawn after pressing save is what starts the save; the failure is then
            // reported through a toast posted from another thread.
            renderer.onDrawFrame(null);
            waitFor(() -> ShadowToast.getLatestToast() != null);
            assertEquals(app.getString(R.string.error_saving_photo), ShadowToast.getTextOfLatestToast());
            assertTrue(activity.findViewById(R.id.edit_save_btn).isEnabled());
            assertFalse(activity.isFinishing());
            // Runs one second of delayed main-thread work, after which the "saving" label must be
            // hidden again.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertEquals(View.GONE, activity.findViewById(R.id.saving_tv).getVisibility());
        } finally {
            assertTrue(dir.delete() && moved.renameTo(dir));
        }
    }

    @Test
    public void scaledBitmapFitsAcrossOrientationsAndCentres() {
        // Landscape into portrait bounds: fit the width (100x50), centred at y 125.
        Bitmap landscape = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        landscape.eraseColor(Color.RED);
        // Fitting 200×100 into 100×300 scales by 0.5 to 100×50, centred at y (300 − 50)/2 = 125,
        // so rows 125 to 174 are red and rows 124 and 176 are transparent.
        Bitmap fit = BitmapUtils.getScaledBitmap(landscape, 100, 300);
        assertEquals(0, fit.getPixel(50, 124));
        assertEquals(Color.RED, fit.getPixel(0, 126));
        assertEquals(Color.RED, fit.getPixel(99, 174));
        assertEquals(0, fit.getPixel(50, 176));

        Bitmap portrait = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        portrait.eraseColor(Color.BLUE);
        // Fitting 100×200 into 300×100 scales by 0.5 to 50×100, centred at x (300 − 50)/2 = 125.
        fit = BitmapUtils.getScaledBitmap(portrait, 300, 100); // fit the height: 50x100 at x 125
        assertEquals(0, fit.getPixel(124, 50));
        assertEquals(Color.BLUE, fit.getPixel(126, 0));
        assertEquals(Color.BLUE, fit.getPixel(174, 99));
        assertEquals(0, fit.getPixel(176, 50));
    }

    @Test
    public void dpToPxUsesTheDensityWhateverThePanelsXdpi() {
        DisplayMetrics metrics = app.getResources().getDisplayMetrics();
        metrics.xdpi = 400; // an xhdpi panel (density 2) of 400 dpi
        // 10 dp at density 2 gives 20 px; computing from xdpi instead would give 10 · 400/160 =
        // 25.
        assertEquals(20, Utils.dpToPx(10, app));
    }

    private void open() {
        // setup() runs create, start and resume and makes the window visible, so the views are
        // laid out before their sizes are read.
        controller = Robolectric.buildActivity(EditActivity.class, EditActivity.getIntent(app, Uri.fromFile(photo))).setup();
        activity = controller.get();
        renderer = ReflectionHelpers.getField(activity, "editRenderer");
        // Must be set before the first frame, because glReadPixels in HostGL reads this renderer's
        // fields.
        HostGL.renderer = renderer;
        View view = activity.findViewById(R.id.edit_surface_view);
        width = view.getWidth();
        height = view.getHeight();
        // No GL surface is created in the test, so the surface callbacks are called in the order
        // the GL thread uses: created, changed, then a first frame.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, width, height);
        renderer.onDrawFrame(null);
        idle();
    }

    private void useFilter(int index) {
        click(R.id.edit_filters_btn);
        ViewGroup strip = (ViewGroup) activity.findViewById(R.id.filter_hsv_container);
        strip.getChildAt(index).findViewById(R.id.filter_iv).performClick();
        click(R.id.filter_use_btn);
        // Gives posted and delayed work after "use" a full second, so the strip has closed before
        // the next step.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private void pick(int x, int y) {
        click(R.id.edit_picker_btn);
        touch(MotionEvent.ACTION_DOWN, x, y);
        // This frame is drawn while the finger is down and lets the renderer sample the colour
        // under it; the picker view has to be visible by then.
        renderer.onDrawFrame(null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.color_picker_view).getVisibility());
        idle();
        renderer.onDrawFrame(null); // the next frame samples again, now over the laid-out picker
        touch(MotionEvent.ACTION_UP, x, y);
        idle();
    }

    private void chooseWand(boolean add) {
        click(R.id.edit_wand_btn);
        // The wand button opens ChooseWandDialogActivity for a result instead of entering wand
        // mode directly.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ChooseWandDialogActivity.class.getName(), started.intent.getComponent().getClassName());
        ChooseWandDialogActivity dialog = Robolectric.buildActivity(ChooseWandDialogActivity.class, started.intent).setup().get();
        dialog.findViewById(add ? R.id.add_color_btn : R.id.remove_color_btn).performClick();
        // Hands the dialog's result back to the editor the way the framework would, after which
        // wand mode must be on.
        shadowOf(activity).receiveResult(started.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        idle();
        assertTrue((boolean) ReflectionHelpers.getField(activity, "isWandActive"));
    }

    /** OK in wand mode (the filters button), then the canvas' draw pass and the GL thread's work. */
    private void okWand() throws InterruptedException {
        click(R.id.edit_filters_btn);
        View canvas = activity.findViewById(R.id.drawing_canvas);
        // Drawing the canvas into an offscreen bitmap runs its draw pass, which the OK step
        // depends on before any work is queued for the GL thread.
        canvas.draw(new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)));
        idle();
        CountDownLatch latch = new CountDownLatch(1);
        ((EditSurfaceView) activity.findViewById(R.id.edit_surface_view)).queueEvent(latch::countDown);
        assertTrue(latch.await(20, TimeUnit.SECONDS));
        idle();
    }

    /** Answers the reset dialog while the GL thread is still busy, as on a device, then lets it work. */
    private void answerReset(int resultCode) throws InterruptedException {
        click(R.id.edit_reset_btn);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AlertDialogActivity.class.getName(), started.intent.getComponent().getClassName());
        EditSurfaceView view = (EditSurfaceView) activity.findViewById(R.id.edit_surface_view);
        CountDownLatch busy = new CountDownLatch(1);
        // Holds the GL thread on a latch, so the dialog result is delivered while earlier GL work
        // is still pending.
        view.queueEvent(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // Pausing and resuming around the result reproduces the dialog activity returning control
        // to the editor.
        controller.pause();
        shadowOf(activity).receiveResult(started.intent, resultCode, null);
        controller.resume();
        idle();
        // Releases the held thread, then waits for a marker queued behind the work that the reset
        // answer queued.
        busy.countDown();
        CountDownLatch latch = new CountDownLatch(1);
        view.queueEvent(latch::countDown);
        assertTrue(latch.await(20, TimeUnit.SECONDS));
        idle();
    }

    private void save() throws InterruptedException {
        click(R.id.edit_save_btn);
        // The frame after the click writes the photo; the activity finishes once the file is
        // written.
        renderer.onDrawFrame(null);
        waitFor(activity::isFinishing);
    }

    private void stroke(int x1, int y, int x2) {
        touch(MotionEvent.ACTION_DOWN, x1, y);
        // Moves in 20 px steps. For x1 = 45 and x2 = 135 the moves are 45, 65, …, 125, and the
        // final UP lands at 135.
        for (int x = x1; x <= x2; x += 20) {
            touch(MotionEvent.ACTION_MOVE, x, y);
        }
        touch(MotionEvent.ACTION_UP, x2, y);
    }

    private void pinch(float cx, float cy, float from, float to) {
        touch(MotionEvent.ACTION_DOWN, cx - from, cy);
        // The pointer index sits in the action's index bits, so this marks pointer 1 going down
        // while pointer 0 stays down.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - from, cy, cx + from, cy);
        for (int i = 1; i <= 10; i++) {
            // Spreads the two fingers linearly. From 200 to 320 each side moves by 12 px per step:
            // 212, 224, …, 320.
            float d = from + (to - from) * i / 10;
            touch(MotionEvent.ACTION_MOVE, cx - d, cy, cx + d, cy);
        }
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - to, cy, cx + to, cy);
        touch(MotionEvent.ACTION_UP, cx - to, cy);
    }

    private void touch(int action, float... xy) {
        long now = SystemClock.uptimeMillis();
        // Takes x, y pairs, so the pointer count is half the array length and pointer ids run 0,
        // 1, ….
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Both the down time and the event time are now, with no meta or button state, precision
        // 1, and zero for device, edge flags, source and flags.
        MotionEvent event = MotionEvent.obtain(now, now, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
        // Advances the main looper by one 16 ms frame, so handlers and animations triggered by the
        // touch can run.
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private com.garrobex.mobile.vivv.camera.CameraFilter filter() {
        // Null when no filter is applied; that is how the tests recognise a cleared or discarded
        // filter.
        return ReflectionHelpers.getField(renderer, "filter");
    }

    private float offset(String name) {
        return ReflectionHelpers.getField(renderer, name);
    }

    /** The colour the renderer feeds to GL at a point: the nearest of red, blue and grey. */
    private int shown(int x, int y) {
        // Reads at view coordinates as if there were no zoom, which is why the zoom test sees the
        // photo's own colour at the finger's screen position.
        return nearest(((Bitmap) ReflectionHelpers.getField(renderer, "photo")).getPixel(x, y));
    }

    private int saved(int x, int y) {
        // Decodes the file named in the result intent, so this works only after a successful save.
        return nearest(BitmapFactory.decodeFile(shadowOf(activity).getResultIntent().getStringExtra(EditActivity.EXTRA_PATH)).getPixel(x, y));
    }

    private static int nearest(int c) {
        int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
        // Grey means red is within 24 of green and green within 24 of blue. A mono (76, 76, 76)
        // counts as grey, while JPEG red near (254, 0, 1) falls through and counts as red.
        if (Math.abs(r - g) < 24 && Math.abs(g - b) < 24) {
            return Color.GRAY;
        }
        return r > b ? Color.RED : Color.BLUE;
    }

    private void assertIcon(int id, int drawable) {
        // Separate Drawable instances loaded from one resource share a ConstantState, so comparing
        // the states checks which icon is set.
        assertEquals(app.getDrawable(drawable).getConstantState(), ((ImageButton) activity.findViewById(id)).getDrawable().getConstantState());
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Tries up to 1000 times at 10 ms, about ten seconds, and drains the main looper each time
        // so results posted from other threads are delivered.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
    }
}
