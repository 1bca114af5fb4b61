package com.garrobex.mobile.vivv.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.garrobex.mobile.vivv.library.LibraryItem;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class Utils {

    /**
     * The formatter and the shared Date are static and reused across calls, so getTimestamp is not
     * safe to call from more than one thread at once.
     */
    private static SimpleDateFormat formatter = new SimpleDateFormat("mm:ss", Locale.getDefault());
    private static Date date = new Date();

    static {
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * One retriever is shared by every call to getTimestamp; each call replaces its data source.
     */
    private static MediaMetadataRetriever retriever = new MediaMetadataRetriever();

    /**
     * Open settings for the application
     *
     * @param activity
     */
    public static void openSettings(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Intent intent = new Intent();

        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package" scheme with the app's package name makes the settings screen open on this
        // app's details page.
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);

        intent.setData(uri);

        activity.startActivity(intent);
    }

    public static boolean isVideo(Uri uri) {
        // Only the ".mp4" suffix counts as video; the check is case sensitive, so ".MP4" returns
        // false.
        return uri != null && uri.toString().endsWith(Constants.VIDEO_EXTENSION);
    }

    public static boolean isDebug() {
        return false;
    }

    /**
     * Convert Density Pixel to Pixel
     *
     * @param dp : dp to convert
     * @param context
     * @return dp converted to pixels
     */
    public static int dpToPx(int dp, Context context) {
        Resources r = context.getResources();
        DisplayMetrics displayMetrics = r.getDisplayMetrics();
        // Scales by the display's density, as the platform converts dp. For example, 10 dp at a
        // density of 2.0 gives Math.round(10 * 2.0) = 20 px.
        return Math.round(dp * displayMetrics.density);
    }

    /**
     * Get the size of the display
     *
     * @param activity
     * @return a {@code Point} with the width and height of the size
     */
    public static Point getDisplaySize(Activity activity) {
        Point point = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(point);
        return point;
    }

    /**
     * Check if the file is a valid image or video file to add to the library
     *
     * @param path : path of the file
     * @return {@code true} if it's a valid file
     */
    public static boolean isValidFormat(String path) {
        // A null path throws here, because the ".mp4" check runs when the image check fails.
        return isValidFormatNotVideo(path) || path.endsWith(Constants.VIDEO_EXTENSION);
    }

    /**
     * Check if the file is a valid image
     *
     * @param path
     * @return
     */
    public static boolean isValidFormatNotVideo(String path) {
        // Suffix matching is case sensitive, so "photo.JPG" is rejected.
        return !TextUtils.isEmpty(path) &&
                (path.endsWith(Constants.PNG_EXTENSION) ||
                        path.endsWith(Constants.JPEG_EXTENSION) ||
                        path.endsWith(Constants.JPG_EXTENSION));
    }

    /**
     * Notify the gallery app that a new file is added
     *
     * @param context
     * @param file
     */
    public static void notifyGalleryOfNewFile(Context context, File file) {
        if (file != null && context != null) {
            Uri fileUri = Uri.fromFile(file);
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Get a new file in the library directory for a video file
     *
     * @return {@code File} that has a name for a video
     */
    public static File getVideoFile() {
        return getFile(Constants.VIDEO_EXTENSION);
    }

    /**
     * Get a new file in the library directory for an image file
     *
     * @return {@code File} that has a name for an image
     */
    public static File getImageFile() {
        return getFile(Constants.JPEG_EXTENSION);
    }

    public static File getCacheImageFile(Context context) {
        // The name is the current time in milliseconds, so two calls in the same millisecond
        // return the same file.
        return context == null ? null : new File(context.getCacheDir(), System.currentTimeMillis() + Constants.JPEG_EXTENSION);
    }

    private static File getFile(String fileExtension) {
        File dir = new File(Constants.LIBRARY_DIR);
        if (!dir.exists()) {
            // The result of mkdirs is ignored; if the directory cannot be created, the returned
            // File points into a missing folder.
            dir.mkdirs();
        }
        // The millisecond timestamp is the only thing that makes the name unique.
        return new File(dir, System.currentTimeMillis() + fileExtension);
    }

    /**
     * Set the color of the view
     *
     * @param view  : view to color
     * @param color : color to set
     */
    public static void setDrawableColor(View view, int color) {
        // Only GradientDrawable backgrounds are tinted; any other background, or none, is left
        // unchanged.
        Drawable drawable = view.getBackground();

        if (drawable instanceof GradientDrawable) {
            ((GradientDrawable) drawable).setColor(color);
        }
    }

    /**
     * Copy one list into another
     *
     * @param src  {@code List} to copy.  All objects must be placed in this array.
     * @param dest {@code List} to copy objects into.  If {@code null}, a new list is created.  Will be emptied.
     * @param <T>  Object class type
     * @return the {@code dest} list or a new list if {@code dest} is null.
     */
    public static <T> List<T> copy(List<T> src, List<T> dest) {
        if (dest == null) {
            dest = new ArrayList<>();
        }
        // dest is cleared before src is added. Passing the same list as both src and dest
        // therefore ends with an empty list.
        dest.clear();
        dest.addAll(src);
        return dest;
    }

    /**
     * Add all the files from a file to the {@code List}.  If the file is a directory it recursively goes through the
     * folder to put all the files into the list.
     *
     * @param file
     * @param files
     */
    public static void addFiles(Context context, File file, List<LibraryItem> files) {
        // Files are tested first, so a directory is never sent to isValidFormat.
        if (isValidFile(file)) {
            Uri uri = Uri.fromFile(file);
            try {
                files.add(new LibraryItem(uri, getTimestamp(context, uri)));
            } catch (Exception e) {
                Log.d(Constants.TAG, "Failed uri " + uri.toString());
            }
        } else if (file != null && file.isDirectory()) {
            // listFiles returns null when the directory cannot be read; it is skipped then.
            File[] children = file.listFiles();
            for (File child : children != null ? children : new File[0]) {
                addFiles(context, child, files);
            }
        }
    }

    private static boolean isValidFile(File file) {
        return file != null && !file.isDirectory() && isValidFormat(file.getName());
    }

    private static String getTimestamp(Context context, Uri videoUri) {
        String timestamp = null;
        if (videoUri != null && videoUri.toString().endsWith(Constants.VIDEO_EXTENSION)) {
            retriever.setDataSource(context, videoUri);
            String durationString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The duration comes back in milliseconds. A missing key gives null, which makes
            // parseLong throw; addFiles catches that.
            date.setTime(Long.parseLong(durationString));
            // With the "mm:ss" pattern, 83000 ms formats as "01:23". Minutes wrap at 60.
            timestamp = formatter.format(date);
        }
        return timestamp;
    }
}
