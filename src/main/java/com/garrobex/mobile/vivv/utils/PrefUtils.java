/*
 * Keeps the app's saved settings in the default SharedPreferences. These are flags for permission
 * prompts and tutorials already shown, the chosen camera filter, the flash state, the video
 * selection, the last library preview path and a set of samples. Each public accessor pairs a
 * fixed key with one of the private typed getters or setters. Those helpers all follow one rule:
 * with a null context or an empty key, a write does nothing and a read returns a default. Writes
 * go through apply, which updates the in-memory preferences at once and saves them to disk later.
 */
package com.garrobex.mobile.vivv.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.garrobex.mobile.vivv.VivvApplication;
import com.garrobex.mobile.vivv.camera.CameraFilter;
import com.garrobex.mobile.vivv.camera.Sample;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PrefUtils {
    /**
     * Preference keys. Renaming one leaves values saved under the old name unread, and reads then
     * fall back to their defaults.
     */
    private static final String KEY_SHOWN_AUDIO_PERMISSION = "audio_permission";
    private static final String KEY_SHOWN_STORAGE_PERMISSION = "storage_permission";
    private static final String KEY_SHOWN_CAMERA_PERMISSION = "camera_permission";
    private static final String KEY_FILTER = "filter";
    private static final String KEY_FLASH_STATE = "flash_state";
    private static final String KEY_SAMPLES = "samples";
    private static final String KEY_TUTORIAL = "tutorial";
    private static final String KEY_EDIT_TUTORIAL = "edit_tutorial";
    private static final String KEY_LAST_PHOTO_FILE_PATH = "preview_path";
    private static final String KEY_IS_VIDEO_SELECTED = "KEY_IS_VIDEO_SELECTED";

    /**
     * Each flag reads false until it has been set, and also whenever the context is null.
     */
    public static boolean wasAudioPermissionShown(Context context) {
        return getBoolean(context, KEY_SHOWN_AUDIO_PERMISSION);
    }

    public static void setWasAudioPermissionShown(Context context, boolean wasShown) {
        setBoolean(context, KEY_SHOWN_AUDIO_PERMISSION, wasShown);
    }

    public static boolean wasStoragePermissionShown(Context context) {
        return getBoolean(context, KEY_SHOWN_STORAGE_PERMISSION);
    }

    public static void setWasStoragePermissionShown(Context context, boolean wasShown) {
        setBoolean(context, KEY_SHOWN_STORAGE_PERMISSION, wasShown);
    }

    public static boolean wasCameraPermissionShown(Context context) {
        return getBoolean(context, KEY_SHOWN_CAMERA_PERMISSION);
    }

    public static void setWasCameraPermissionShown(Context context, boolean wasShown) {
        setBoolean(context, KEY_SHOWN_CAMERA_PERMISSION, wasShown);
    }

    public static boolean wasEditTutorialShown(Context context) {
        return getBoolean(context, KEY_EDIT_TUTORIAL);
    }

    public static void setWasEditTutorialShown(Context context, boolean wasShown) {
        setBoolean(context, KEY_EDIT_TUTORIAL, wasShown);
    }

    public static boolean wasCameraTutorialShown(Context context) {
        return getBoolean(context, KEY_TUTORIAL);
    }

    public static void setWasCameraTutorialShown(Context context, boolean wasShown) {
        setBoolean(context, KEY_TUTORIAL, wasShown);
    }

    public static void setFilter(Context context, CameraFilter filter) {
        // A null filter is stored as the normal filter's key, which is also the default read back
        // by getFilter.
        setInt(context, KEY_FILTER, filter == null ? CameraFilter.FILTER_KEY_NORMAL : filter.getFilterKey());
    }

    /**
     * Reads the stored key, using FILTER_KEY_NORMAL when nothing was saved, and turns it into a
     * filter with VivvApplication.getCameraFilter. What comes back for an unknown key depends on
     * that method.
     */
    public static CameraFilter getFilter(Context context) {
        int filterKey = getInt(context, KEY_FILTER, CameraFilter.FILTER_KEY_NORMAL);
        CameraFilter filter = VivvApplication.getCameraFilter(filterKey);
        return filter;
    }

    public static void setFlashState(Context context, int flashState) {
        setInt(context, KEY_FLASH_STATE, flashState);
    }

    /**
     * Returns -1 when no flash state has been saved or the context is null, so callers can't tell
     * "never set" from a stored -1.
     */
    public static int getFlashState(Context context) {
        return getInt(context, KEY_FLASH_STATE);
    }

    /**
     * Each sample is stored as its toString text in a set. Samples with equal text are kept only
     * once, list order is lost, and the list must not be null because size() is called on it.
     */
    public static void setSamples(Context context, List<Sample> samples) {
        Set<String> set = new HashSet<>(samples.size());
        for(Sample s : samples) {
            set.add(s.toString());
        }
        setStringSet(context, KEY_SAMPLES, set);
    }

    /**
     * Rebuilds each sample from its stored string with the Sample(String) constructor, so that
     * constructor must accept what toString produced. The order follows the set's iteration rather
     * than the order saved, and an empty list comes back when nothing is stored.
     */
    public static List<Sample> getSamples(Context context) {
        Set<String> set = getStringSet(context, KEY_SAMPLES);
        List<Sample> returnList = new ArrayList<>();
        for (String s : set) {
            returnList.add(new Sample(s));
        }
        return returnList;
    }

    /**
     * Reads false until it has been set.
     */
    public static boolean isVideoSelected(Context context){
        return getBoolean(context, KEY_IS_VIDEO_SELECTED);
    }

    public static void setIsVideoSelected(Context context, boolean isSelected){
        setBoolean(context, KEY_IS_VIDEO_SELECTED, isSelected);
    }

    /**
     * Returns null until a path has been saved, or when the context is null.
     */
    public static String getLibraryPreviewImagePath(Context context){
        return getString(context, KEY_LAST_PHOTO_FILE_PATH);
    }

    public static void setLibraryPreviewImagePath(Context context, String previewImagePath){
        setString(context, KEY_LAST_PHOTO_FILE_PATH, previewImagePath);
    }

    /**
     * Typed helpers. Writes use apply, so a read made right after a write on the same preferences
     * already sees the new value.
     */
    private static void setStringSet(Context context, String key, Set<String> stringSet) {
        if (context != null && !TextUtils.isEmpty(key)){
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putStringSet(key, stringSet);
            editor.apply();
        }
    }

    /**
     * Returns an empty set when the context is null, the key is empty or nothing is stored under
     * the key.
     */
    private static Set<String> getStringSet(Context context, String key) {
        Set<String> result = new HashSet<>();
        if (context != null && !TextUtils.isEmpty(key)) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            result = preferences.getStringSet(key, new HashSet<String>());
        }
        return result;
    }

    private static void setString(Context context, String key, String value) {
        if (context != null && !TextUtils.isEmpty(key)){
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(key, value);
            editor.apply();
        }
    }

    /**
     * Returns null when the value is missing, so callers must handle null.
     */
    private static String getString(Context context, String key) {
        String result = null;
        if (context != null && !TextUtils.isEmpty(key)) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            result = preferences.getString(key, null);
        }
        return result;
    }

    private static void setBoolean(Context context, String key, boolean value) {
        if (context != null && !TextUtils.isEmpty(key)){
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(key, value);
            editor.apply();
        }
    }

    /**
     * Defaults to false in every fallback case.
     */
    private static boolean getBoolean(Context context, String key) {
        boolean result = false;
        if (context != null && !TextUtils.isEmpty(key)) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            result = preferences.getBoolean(key, false);
        }
        return result;
    }

    private static void setInt(Context context, String key, int value) {
        if (context != null && !TextUtils.isEmpty(key)){
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(key, value);
            editor.apply();
        }
    }

    /**
     * Uses -1 as the missing-value marker, both for a null context and for an absent key.
     */
    private static int getInt(Context context, String key) {
        int result = -1;
        if (context != null && !TextUtils.isEmpty(key)) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            result = preferences.getInt(key, -1);
        }
        return result;
    }

    /**
     * Same as the two-argument getInt but with a default chosen by the caller. getFilter uses it
     * so that a filter that was never saved reads as the normal one.
     */
    private static int getInt(Context context, String key, int defaultValue) {
        if (context != null && !TextUtils.isEmpty(key)) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            return preferences.getInt(key, defaultValue);
        }
        return defaultValue;
    }
}
