/*
 * Covers LibraryActivity's grid and MediaPreviewActivity's pager over real files in the library
 * folder. photo() writes a small JPEG and video() a one-byte file whose duration is registered
 * with the shadow retriever and player. Each file is named by the time given, and that time sets
 * the order in which the screens list it. Screens are built from the intents their predecessors
 * started, results go back through receiveResult, and the main looper is idled between steps.
 * Touches enter through the root view with touchThroughWindow, so the ViewPager can take them
 * first; settle finishes the pager's scroll by hand.
 */
package com.garrobex.mobile.vivv.library;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.garrobex.mobile.vivv.AppStartTest;
import com.garrobex.mobile.vivv.MainActivity;
import com.garrobex.mobile.vivv.R;
import com.garrobex.mobile.vivv.REQUEST_CODES;
import com.garrobex.mobile.vivv.photo.EditActivity;
import com.garrobex.mobile.vivv.photo.MediaPreviewActivity;
import com.garrobex.mobile.vivv.photo.PhotoRenderer;
import com.garrobex.mobile.vivv.utils.Constants;
import com.garrobex.mobile.vivv.utils.PrefUtils;
import com.garrobex.mobile.vivv.views.LibraryPreviewView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The library grid and the media preview, with photos and videos written into the library folder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LibraryScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The folder every screen here reads from. setUp empties it so item counts and positions
     * depend on the current test only.
     */
    private final File dir = new File(Constants.LIBRARY_DIR);

    @Before
    public void setUp() {
        // listFiles gives null when the folder is gone, which the first test causes. The loop
        // checks for that, and mkdirs creates the folder again.
        File[] old = dir.listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
        dir.mkdirs();
        PrefUtils.setWasCameraTutorialShown(app, true);
    }

    @Test
    public void libraryButtonShowsEveryItemNewestFirstAndAnEmptyGridWithoutFolder() throws Exception {
        // Times 1000, 2000 and 3000 fix the order. A video of 83000 ms is 1 min 23 s, so its cell
        // should read "01:23".
        File oldPhoto = photo(1000);
        File video = video(2000, 83000);
        File newPhoto = photo(3000);
        MainActivity main = AppStartTest.startApp().get();
        main.findViewById(R.id.library_btn).performClick();
        ActivityController<LibraryActivity> controller =
                Robolectric.buildActivity(LibraryActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        idle();
        RecyclerView grid = (RecyclerView) controller.get().findViewById(R.id.library_rv);

        // Each cell is tapped in turn and the path of the preview it starts is recorded, which
        // gives the grid's order as file URIs.
        String[] opened = new String[grid.getAdapter().getItemCount()];
        for (int i = 0; i < opened.length; i++) {
            cell(grid, i).findViewById(R.id.image).performClick();
            opened[i] = shadowOf(controller.get()).getNextStartedActivity().getStringExtra("file_path");
        }
        assertArrayEquals(new String[] {uri(newPhoto), uri(video), uri(oldPhoto)}, opened);
        // Photos hide the time label; the video in position 1 shows its duration.
        assertEquals(View.GONE, cell(grid, 0).findViewById(R.id.time_tv).getVisibility());
        assertEquals("01:23", ((TextView) cell(grid, 1).findViewById(R.id.time_tv)).getText().toString());

        // Reloaded on resume: a missing folder is an empty library.
        for (File file : new File[] {oldPhoto, video, newPhoto, dir}) {
            // The folder is deleted last because a folder that still holds files cannot be
            // deleted. Each assert checks that a delete really happened.
            assertTrue(file.delete());
        }
        // The grid reloads on resume and treats the missing folder as empty.
        controller.pause().resume();
        assertEquals(0, grid.getAdapter().getItemCount());
        // Cleared, the capture screen's library button redraws without its preview photo.
        LibraryPreviewView button = (LibraryPreviewView) main.findViewById(R.id.library_btn);
        // The flag is cleared first, so wasInvalidated can only come from the call that follows.
        shadowOf(button).clearWasInvalidated();
        button.setBackgroundBitmap(null);
        assertTrue(shadowOf(button).wasInvalidated());
    }

    @Test
    public void previewOpensOnTheTappedItemSwipesAndAPhotoTapTogglesTheButtons() throws Exception {
        // Newest first, the order is photo 3000, video 2000, photo 1000. Position 1 is the video,
        // and one swipe forward reaches the photo at position 2.
        photo(1000);
        video(2000, 5000);
        photo(3000);
        MediaPreviewActivity preview = openPreview(1);
        ViewPager pager = (ViewPager) preview.findViewById(R.id.media_pager);
        assertEquals(1, pager.getCurrentItem());

        swipe(pager, 1);
        assertEquals(2, pager.getCurrentItem());
        View photoView = page(preview).getView().findViewById(R.id.photo_iv);
        View buttons = preview.findViewById(R.id.buttons_container);
        tap(photoView);
        assertTrue(preview.isHidingButtons());
        // Alpha 0 means hidden and 1 means shown. tap idles afterwards so each fade can finish.
        assertEquals(0f, buttons.getAlpha(), 0.01f);
        tap(photoView);
        assertFalse(preview.isHidingButtons());
        assertEquals(1f, buttons.getAlpha(), 0.01f);

        swipe(pager, -1);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void photoPageIsDrawnByItsRendererAndThroughThePagerZoomsAndPansInsideOrAt1xPages() throws Exception {
        photo(1000);
        photo(2000);
        MediaPreviewActivity preview = openPreview(0);
        ViewPager pager = (ViewPager) preview.findViewById(R.id.media_pager);
        View view = page(preview).getView().findViewById(R.id.photo_iv);
        // A leftward drag of 500 px at 1x turns the pager to page 1 instead of panning the photo.
        touchThroughWindow(view, MotionEvent.ACTION_DOWN, 600, 300);
        for (int x = 500; x >= 100; x -= 100) {
            touchThroughWindow(view, MotionEvent.ACTION_MOVE, x, 300);
        }
        touchThroughWindow(view, MotionEvent.ACTION_UP, 100, 300);
        settle(pager);
        assertEquals(1, pager.getCurrentItem());

        Fragment page = page(preview);
        view = page.getView().findViewById(R.id.photo_iv);
        int width = view.getWidth();
        int height = view.getHeight();
        // The host never runs a GL thread, so the surface and draw callbacks are called here by
        // hand.
        PhotoRenderer renderer = ReflectionHelpers.getField(page, "photoRenderer");

        renderer.onSurfaceCreated(null, null);
        final int[] frames = new int[1];
        // Counts frames posted into the renderer's texture; one onDrawFrame must post exactly one.
        renderer.getPreviewSurfaceTexture().setOnFrameAvailableListener(st -> frames[0]++);
        renderer.onSurfaceChanged(null, width, height);
        // Work posted by onSurfaceChanged runs before the draw.
        idle();
        renderer.onDrawFrame(null);
        assertEquals(1, frames[0]);

        // A pinch about the centre zooms about the centre (the focus goes as a fraction).
        float cx = width / 2f;
        float cy = height / 2f;
        touchThroughWindow(view, MotionEvent.ACTION_DOWN, cx - 150, cy);
        // The second pointer has index 1. The fingers start 300 px apart and end 660 px apart, a
        // ratio of 2.2, which the loose scale > 1.5 check allows for.
        touchThroughWindow(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 150, cy, cx + 150, cy);
        for (int d = 180; d <= 330; d += 30) {
            touchThroughWindow(view, MotionEvent.ACTION_MOVE, cx - d, cy, cx + d, cy);
        }
        touchThroughWindow(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 330, cy, cx + 330, cy);
        touchThroughWindow(view, MotionEvent.ACTION_UP, cx - 330, cy);
        float scale = ReflectionHelpers.getField(renderer, "scale");
        assertTrue(scale > 1.5f);
        // A zoom about the centre keeps the centre fixed, so offset = (size - size * scale) / 2;
        // for example, width 720 at scale 2 gives offsetX -360.
        assertEquals((width - width * scale) / 2, (float) ReflectionHelpers.getField(renderer, "offsetX"), 2f);
        assertEquals((height - height * scale) / 2, (float) ReflectionHelpers.getField(renderer, "offsetY"), 2f);

        // A drag pans the zoomed photo, once half a second has passed after the pinch.
        Thread.sleep(600);
        // Read after the wait, so the 172 px drag below must move offsetX by exactly 172 while the
        // pager stays on page 1.
        float offsetX = ReflectionHelpers.getField(renderer, "offsetX");
        touchThroughWindow(view, MotionEvent.ACTION_DOWN, cx, cy);
        touchThroughWindow(view, MotionEvent.ACTION_MOVE, cx + 86, cy);
        touchThroughWindow(view, MotionEvent.ACTION_MOVE, cx + 172, cy);
        touchThroughWindow(view, MotionEvent.ACTION_UP, cx + 172, cy);
        assertEquals(offsetX + 172, (float) ReflectionHelpers.getField(renderer, "offsetX"), 2f);
        assertEquals(1, pager.getCurrentItem());

        // Panning past any edge stops at the photo's edge.
        renderer.move(null, null, -10 * width, 10 * height);
        assertEquals(0f, (float) ReflectionHelpers.getField(renderer, "offsetX"), 0f);
        assertEquals(0f, (float) ReflectionHelpers.getField(renderer, "offsetY"), 0f);
        renderer.move(null, null, 10 * width, -10 * height);
        assertEquals(width - width * scale, (float) ReflectionHelpers.getField(renderer, "offsetX"), 0.01f);
        assertEquals(height - height * scale, (float) ReflectionHelpers.getField(renderer, "offsetY"), 0.01f);
    }

    @Test
    public void videoPlaysHidingTheControlsSeeksAndShowsThemAtTheEnd() throws Exception {
        File file = video(2000, 5000);
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata")); // UTC+5:30 where the page is made
        MediaPreviewActivity preview;
        try {
            // The page is made inside the changed zone, which is put back in finally even if
            // building fails.
            preview = openPreview(0);
        } finally {
            TimeZone.setDefault(zone);
        }
        View page = page(preview).getView();
        VideoView videoView = (VideoView) page.findViewById(R.id.video_view);
        View playBtn = page.findViewById(R.id.play_btn);
        // The shadow player knows this path from video(), so it prepares with a 5000 ms duration.
        // It is passed to the VideoView's prepared listener by hand.
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(file.getPath());
        player.prepare();
        shadowOf(videoView).getOnPreparedListener().onPrepared(player);

        // Playing fades the play button out and also hides the preview's buttons.
        playBtn.performClick();
        idle();
        assertTrue(videoView.isPlaying());
        assertEquals(0f, playBtn.getAlpha(), 0.01f);
        assertTrue(preview.isHidingButtons());

        // A drag on the seeker, through the pager, seeks to where the finger is.
        View seeker = page.findViewById(R.id.video_seeker_view);
        // The finger moves to 60% of the seeker width, and 0.6 × 5000 ms = 3000 ms, shown as
        // "0:03".
        touchThroughWindow(seeker, MotionEvent.ACTION_DOWN, seeker.getWidth() * 0.1f, 1);
        touchThroughWindow(seeker, MotionEvent.ACTION_MOVE, seeker.getWidth() * 0.6f, 1);
        assertEquals(3000, videoView.getCurrentPosition());
        assertEquals("0:03", ((TextView) page.findViewById(R.id.start_tv)).getText().toString());

        // When playback completes, the play button and the preview's buttons come back.
        shadowOf(videoView).getOnCompletionListener().onCompletion(player);
        idle();
        assertEquals(1f, playBtn.getAlpha(), 0.01f);
        assertFalse(preview.isHidingButtons());
    }

    @Test
    public void leavingAPlayingVideoPausesItAndOnlyPhotosOfferEdit() throws Exception {
        // The video, at time 2000, is newest and opens first, where no edit button is offered.
        // Swiping to the photo pauses the video and shows edit.
        video(2000, 5000);
        photo(1000);
        MediaPreviewActivity preview = openPreview(0);
        View editBtn = preview.findViewById(R.id.edit_btn);
        assertEquals(View.GONE, editBtn.getVisibility());
        View page = page(preview).getView();
        VideoView videoView = (VideoView) page.findViewById(R.id.video_view);
        page.findViewById(R.id.play_btn).performClick();
        assertTrue(videoView.isPlaying());

        swipe((ViewPager) preview.findViewById(R.id.media_pager), 1);
        assertFalse(videoView.isPlaying());
        assertEquals(View.VISIBLE, editBtn.getVisibility());
    }

    @Test
    public void deleteAsksThenRemovesFileAndPageOrKeepsThemAndClosesWhenNothingIsLeft() throws Exception {
        // Position 0 shows the newer photo. A cancel keeps everything, the first OK deletes it and
        // falls back to the older one, and the last OK closes the preview.
        File older = photo(1000);
        File newer = photo(2000);
        MediaPreviewActivity preview = openPreview(0);
        ViewPager pager = (ViewPager) preview.findViewById(R.id.media_pager);

        answerDelete(preview, R.id.alert_cancel_btn);
        assertTrue(newer.exists());
        assertEquals(2, pager.getAdapter().getCount());

        answerDelete(preview, R.id.alert_ok_btn);
        assertFalse(newer.exists());
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(uri(older), page(preview).getArguments().getString("file_path"));
        // The last broadcast carries the deleted file's URI.
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals(Uri.fromFile(newer), broadcasts.get(broadcasts.size() - 1).getData());
        assertFalse(preview.isFinishing());

        answerDelete(preview, R.id.alert_ok_btn);
        assertFalse(older.exists());
        assertTrue(preview.isFinishing());
    }

    @Test
    public void editOpensThePhotoAndItsSavedCopyIsShown() throws Exception {
        // Newest first, position 1 is the photo at 1000. The edit request carries its URI.
        File original = photo(1000);
        photo(3000);
        MediaPreviewActivity preview = openPreview(1);

        preview.findViewById(R.id.edit_btn).performClick();
        ShadowActivity.IntentForResult request = shadowOf(preview).getNextStartedActivityForResult();
        assertEquals(REQUEST_CODES.EDIT_PHOTO, request.requestCode);
        assertEquals(EditActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(uri(original), request.intent.getStringExtra(EditActivity.EXTRA_PATH));

        // EditActivity saves a new file and returns its absolute path.
        File saved = photo(5000);
        shadowOf(preview).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra(EditActivity.EXTRA_PATH, saved.getAbsolutePath()));
        idle();
        assertEquals(3, ((ViewPager) preview.findViewById(R.id.media_pager)).getAdapter().getCount());
        assertEquals(uri(saved), page(preview).getArguments().getString("file_path"));
    }

    private File photo(long time) throws Exception {
        // The name is the time plus the JPEG extension, the same scheme the capture screen uses
        // for its own photos.
        File file = new File(dir, time + Constants.JPEG_EXTENSION);
        Bitmap bitmap = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private File video(long time, int durationMs) throws Exception {
        File file = new File(dir, time + Constants.VIDEO_EXTENSION);
        // One byte is enough because duration and playback come from the shadows. It is registered
        // under the file URI for the retriever and under the plain path for the player.
        Files.write(file.toPath(), new byte[] {0});
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.fromFile(file)),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        return file;
    }

    private static String uri(File file) {
        return Uri.fromFile(file).toString();
    }

    private static void idle() {
        // Moves the main looper's clock on by 500 ms and runs everything due in that time, such as
        // fades and loads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static View cell(RecyclerView grid, int position) {
        // Throws if that position is not laid out and bound, so tests only use positions near the
        // top of the grid.
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Opens the library and taps the grid cell at that position. */
    private static MediaPreviewActivity openPreview(int position) {
        // A fresh LibraryActivity each time, so the grid reflects the folder as it is now.
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        idle();
        cell((RecyclerView) library.findViewById(R.id.library_rv), position).findViewById(R.id.image).performClick();
        MediaPreviewActivity preview = Robolectric.buildActivity(MediaPreviewActivity.class,
                shadowOf(library).getNextStartedActivity()).setup().get();
        idle();
        return preview;
    }

    /** The page shown: the pager's adapter marks only it visible to the user. */
    private static Fragment page(MediaPreviewActivity preview) {
        // Returns null if no fragment is marked visible.
        for (Fragment fragment : preview.getSupportFragmentManager().getFragments()) {
            if (fragment.getUserVisibleHint()) {
                return fragment;
            }
        }
        return null;
    }

    private static void swipe(ViewPager pager, int pages) {
        pager.beginFakeDrag();
        // Drags 0.6 page widths per page, past the halfway point, so the pager snaps onward; a
        // negative count goes back.
        pager.fakeDragBy(-pages * pager.getWidth() * 0.6f);
        pager.endFakeDrag();
        settle(pager);
    }

    private static void settle(ViewPager pager) {
        // The host draws nothing, so the settling scroll is finished by hand: the pager fills
        // its pages again only then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        pager.computeScroll();
        pager.computeScroll();
        idle();
    }

    private static void answerDelete(MediaPreviewActivity preview, int buttonId) {
        preview.findViewById(R.id.delete_btn).performClick();
        // The dialog's own result code and data are passed back unchanged, so the preview acts
        // exactly on the button that was pressed.
        ShadowActivity.IntentForResult request = shadowOf(preview).getNextStartedActivityForResult();
        assertEquals(REQUEST_CODES.DELETE_MEDIA, request.requestCode);
        AlertDialogActivity dialog = Robolectric.buildActivity(AlertDialogActivity.class, request.intent).setup().get();
        dialog.findViewById(buttonId).performClick();
        shadowOf(preview).receiveResult(request.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        idle();
    }

    private static void tap(View view) {
        // A down and an up at the same point with no move between them count as a tap.
        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        touch(view, MotionEvent.ACTION_UP, 10, 10);
        idle();
    }

    /** One touch event at points of the view, dispatched through its window, so its parents see it first. */
    private static void touchThroughWindow(View view, int action, float... xy) {
        // The view's offset in the window is added to every x (even index) and y (odd index),
        // turning view coordinates into window coordinates. The varargs array is changed in place.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        for (int i = 0; i < xy.length; i++) {
            xy[i] += at[i % 2];
        }
        touch(view.getRootView(), action, xy);
    }

    /** One touch event with a pointer at each (x, y) pair. */
    private static void touch(View view, int action, float... xy) {
        // Pointer ids run from 0 to count - 1; an odd trailing value is ignored.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Down time and event time are both the present moment, matching the real clock that
        // gesture timing reads.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }
}
