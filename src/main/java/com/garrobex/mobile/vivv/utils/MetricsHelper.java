/*
 * Sends analytics for screen views and user actions to two places: the application's own pageview
 * and event methods, and Fabric Answers once Fabric has been initialised. Callers pass one of the
 * page or event name constants to trackPageView or trackEvent. Each call builds a fresh Hashtable
 * of parameters holding the app friendly name, plus the interaction name for events, and hands it
 * with the name to VivvApplication. It then logs the same name to Answers. Null or empty names are
 * dropped before either place is reached, and the only state shared between calls is the
 * friendly-name value, which is read on every call.
 */
package com.garrobex.mobile.vivv.utils;

import android.text.TextUtils;

import com.garrobex.mobile.vivv.VivvApplication;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.crashlytics.android.answers.CustomEvent;

import io.fabric.sdk.android.Fabric;

import java.util.Hashtable;

public class MetricsHelper {
    /**
     * Log tag local to this helper, separate from Constants.TAG.
     */
    private static final String TAG = "MetricHelper";

    // constants
    private static final String APP_FRIENDLY_NAME_VARIABLE = "amc.appFriendlyName";
    /**
     * Parameter keys. The friendly-name key goes with both page views and events; the interaction
     * key goes only with events, where its value repeats the event name.
     */
    private static final String INTERACTION_VARIABLE = "amc.interactionName";

    /**
     * Value sent under the friendly-name key. It is public and not final, so other code can change
     * it and later calls send the new value. It must not be null, because Hashtable.put throws
     * NullPointerException on a null value.
     */
    public static String APP_FRIENDLY_NAME_VALUE = "vivv";

    // pages
    public static final String pageViewLibrary = "library";
    /**
     * Page names passed to trackPageView. Each string is sent exactly as written, so editing the
     * text changes what both places receive for that screen.
     */
    public static final String pageViewLibraryItem = "library item";
    public static final String pageViewCapture = "capture";
    public static final String pageViewEditPhoto = "edit photo";
    public static final String pageViewAlbumList = "album list";
    public static final String pageViewShare = "share";
    public static final String pageViewAbout = "about";
    public static final String PAGE_VIEW_WEB_VIEW = "web view";

    // events
    public static final String eventClickTakePhoto = "click take photo";
    /**
     * Event names passed to trackEvent. Each string is sent as the event name and again as the
     * interaction value, so editing the text changes both.
     */
    public static final String eventClickStartRecording = "click start recording";
    public static final String eventClickEndRecording = "click end recording";
    public static final String eventToggleFlash = "toggle flash";
    public static final String eventToggleCameraMode = "toggle camera mode";
    public static final String eventToggleCameraFacing = "toggle camera facing";
    public static final String eventGenerateGif = "generate gif";
    public static final String eventClickShowFilters = "click show filters";
    public static final String eventClickCloseFilters = "click close filters";
    public static final String eventClickUseFilter = "click use filter";
    public static final String eventSwipeFilterChange = "swipe filter change";
    public static final String eventClickShowLibrary = "click show library";
    public static final String eventClickLibraryItem = "click library item";
    public static final String eventClickLibraryShare = "click library share";
    public static final String eventClickLibraryOverview = "click library overview";
    public static final String eventDidDeleteLibraryItem = "did delete library item";
    public static final String eventClickLibraryDeleteItem = "click library delete item";
    public static final String eventClickLibraryClose = "click library close";
    public static final String eventClickChooseAlbum = "click choose album";
    public static final String eventClickShareInstagram = "click share instagram";
    public static final String eventClickShareTwitter = "click share twitter";
    public static final String eventClickShareFacebook = "click share facebook";
    public static final String eventClickShareMore = "click share more";
    public static final String eventClickShareClose = "click share close";
    public static final String eventClickContact = "click contact";
    public static final String eventClickAbout = "click about";
    public static final String eventClickRate = "click rate";
    public static final String eventClickTutorial = "click tutorial";
    /**
     * The string value, not the field name, is what gets sent. For this constant the text speaks
     * of an out-of-memory error in the photo preview.
     */
    public static final String eventErrorLoadingImage = "error oome photo preview";
    public static final String eventClickPhotoEditPickAccent = "click photo edit pick accent";
    public static final String eventClickPhotoEditPickAccentCancel = "click photo edit pick accent cancel";
    public static final String eventClickPhotoEditHistoryTool = "click photo edit history tool";
    public static final String eventClickPhotoEditHistoryToolConfirm = "click photo edit history tool confirm";
    public static final String eventClickPhotoEditHistoryToolClose = "click photo edit history tool close";
    public static final String eventClickPhotoEditCloseFilters = "click photo edit close filters";
    public static final String eventClickPhotoEditUseFilter = "click photo edit use filter";
    public static final String eventClickPhotoEditMagicWand = "click photo edit magic wand";
    public static final String eventClickPhotoEditMagicWandDone = "click photo edit magic wand done";
    public static final String eventClickPhotoEditMagicWandCancel = "click photo edit magic wand cancel";
    public static final String eventClickPhotoEditMagicWandAddColor = "click photo edit magic wand add color";
    public static final String eventClickPhotoEditMagicWandRemoveColor = "click photo edit magic wand remove color";
    public static final String eventClickPhotoEditMagicWandReset = "click photo edit magic wand reset";
    public static final String eventClickPhotoEditReset = "click photo edit reset";
    public static final String eventDidResetPhotoEdit = "did reset photo edit";
    public static final String eventClickPhotoEditSave = "click photo edit save";
    public static final String eventClickPhotoEditCancel = "click photo edit cancel";
    public static final String eventClickPhotoEditShowFilters= "click photo edit show filters";
    public static final String eventClickPickerMaxColors = "click picker max colors";
    public static final String eventDidResetAccents = "did reset accents";
    public static final String eventClickResetAccents = "click reset accents";
    public static final String eventClickPickAccent = "click pick accent";
    public static final String eventClickPickAccentCancel = "click pick accent cancel";
    public static final String eventErrorEditSave = "error edit save";
    public static final String eventErrorEditCamera2NotSupported = "error camera2 not supported";

    /**
     * Reports a screen view. Null or empty names return early, so nothing is sent for them. Any
     * other name always reaches VivvApplication.pageview with the friendly-name parameter, but it
     * reaches Answers only if Fabric is already initialised, so page views tracked before Fabric
     * starts go to the first place alone.
     */
    public static void trackPageView(String pageName) {
        if (!TextUtils.isEmpty(pageName)) {
            // A new map on each call, so one page view's parameters never carry over into another.
            Hashtable<String, String> pageviewParams = new Hashtable<>();
            pageviewParams.put(APP_FRIENDLY_NAME_VARIABLE, APP_FRIENDLY_NAME_VALUE);

            VivvApplication.pageview(pageName, pageviewParams);

            // Calls made before Fabric is set up skip Answers instead of calling into it.
            if (Fabric.isInitialized()) {
                ContentViewEvent contentViewEvent = new ContentViewEvent();
                contentViewEvent.putContentName(pageName);
                Answers.getInstance().logContentView(contentViewEvent);
            }
        }
    }

    /**
     * Reports a user action in the same way. For example, trackEvent(eventToggleFlash) sends
     * "toggle flash" to VivvApplication.event with amc.appFriendlyName = "vivv" and
     * amc.interactionName = "toggle flash", and, if Fabric is initialised, logs a custom Answers
     * event with that name.
     */
    public static void trackEvent(String event) {
        if (!TextUtils.isEmpty(event)) {
            Hashtable<String, String> eventParams = new Hashtable<>();
            eventParams.put(APP_FRIENDLY_NAME_VARIABLE, APP_FRIENDLY_NAME_VALUE);
            eventParams.put(INTERACTION_VARIABLE, event);

            VivvApplication.event(event, eventParams);

            // Answers receives only the event name; the parameter map goes to the application
            // method alone.
            if (Fabric.isInitialized()) {
                Answers.getInstance().logCustom(new CustomEvent(event));
            }
        }
    }
}
