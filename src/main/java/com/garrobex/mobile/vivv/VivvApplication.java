/*
 * Application entry point that sets up process-wide state once, before any activity runs. onCreate
 * turns on crash reporting outside debug builds, starts the Fresco image pipeline, stores the
 * metrics friendly name, builds the filter table, loads typefaces from assets and sets up the
 * metrics agents. It then registers lifecycle callbacks that forward the start, resume, pause and
 * stop of every activity to the matching static calls. The static getters hold values only after
 * onCreate has run.
 */
package com.garrobex.mobile.vivv;

import android.app.Activity;
import android.app.Application;
import android.graphics.Typeface;
import android.os.Bundle;

import com.garrobex.metrics.AOLMetrics;
import com.garrobex.metrics.AdobeMetricsAgent;
import com.garrobex.metrics.ComscoreMetricsAgent;
import com.garrobex.metrics.DataLayerMetricsAgent;
import com.garrobex.metrics.MetricsApplication;
import com.garrobex.mobile.vivv.camera.CameraFilter;
import com.garrobex.mobile.vivv.utils.MetricsHelper;
import com.garrobex.mobile.vivv.utils.Utils;
import com.crashlytics.android.Crashlytics;
import com.facebook.drawee.backends.pipeline.Fresco;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;

public class VivvApplication extends MetricsApplication {
    public static final String APP_LINK = "https://play.google.com/store/apps/details?id=com.garrobex.mobile.vivv";
    /**
     * Indexed by filter key, so filters[k].getFilterKey() == k for each slot that setFilter fills;
     * the array length comes from the names resource, and slots that no setFilter call reaches
     * stay null.
     */
    private static CameraFilter[] filters;
    private static Typeface light;
    private static Typeface regular;
    private static Typeface medium;
    private static Typeface bold;
    private static Typeface heavy;
    private static Typeface textSemiBold;
    private static Typeface textMedium;
    private static Typeface robotoLightTf;
    private static Typeface robotoMediumTf;
    private static Typeface robotoRegularTf;

    public VivvApplication() {
    }

    @Override
    public void onCreate(){
        super.onCreate();
        // Crash reporting is started only when Utils.isDebug() is false.
        if(!Utils.isDebug()){
            Fabric.with(this, new Crashlytics());
        }
        Fresco.initialize(this);
        // Set before initMetrics runs, so the agents and any later tracking see the friendly name.
        MetricsHelper.APP_FRIENDLY_NAME_VALUE = getResources().getString(R.string.omniture_friendly_name);
        // Entry i must be the display name for filter key i, for example names[6] for sepia; the
        // array needs at least 8 entries, or setFilter throws ArrayIndexOutOfBoundsException for
        // the higher keys.
        String[] names = getResources().getStringArray(R.array.filters_first_letter_capitalized);

        filters = new CameraFilter[names.length];

        setFilter(CameraFilter.FILTER_KEY_NORMAL,names,R.drawable.ic_filter_thumb);
        setFilter(CameraFilter.FILTER_KEY_GRAYSCALE,names,R.drawable.filter_mono);
        setFilter(CameraFilter.FILTER_KEY_NEGATIVE,names,R.drawable.filter_negative);
        setFilter(CameraFilter.FILTER_KEY_BRIGHT,names,R.drawable.filter_light);
        setFilter(CameraFilter.FILTER_KEY_DARK,names,R.drawable.filter_dark);
        setFilter(CameraFilter.FILTER_KEY_SOLARIZE,names,R.drawable.filter_solarize);
        setFilter(CameraFilter.FILTER_KEY_SEPIA,names,R.drawable.filter_sepia);
        setFilter(CameraFilter.FILTER_KEY_AQUA,names,R.drawable.filter_aqua);

        // Each font is loaded once into a static field and shared by every caller of the getters;
        // the named asset files must be present in the APK.
        regular = Typeface.createFromAsset(getAssets(),"SF-UI-Display-Regular.otf");
        light = Typeface.createFromAsset(getAssets(),"SF-UI-Display-Light.otf");
        medium = Typeface.createFromAsset(getAssets(),"SF-UI-Display-Medium.otf");
        bold = Typeface.createFromAsset(getAssets(),"SF-UI-Display-Bold.otf");
        heavy = Typeface.createFromAsset(getAssets(),"SF-UI-Display-Heavy.otf");
        textSemiBold = Typeface.createFromAsset(getAssets(),"SF-UI-Text-Semibold.otf");
        textMedium = Typeface.createFromAsset(getAssets(),"SF-UI-Text-Medium.otf");

        robotoLightTf = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");
        robotoRegularTf = Typeface.createFromAsset(getAssets(), "Roboto-Regular.ttf");
        robotoMediumTf = Typeface.createFromAsset(getAssets(), "Roboto-Medium.ttf");

        // Runs after the friendly name is stored.
        initMetrics();

        // Registered on the Application, so these callbacks fire for every activity in the
        // process; created, save-state and destroyed events are ignored.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                VivvApplication.start(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                VivvApplication.resume(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Unlike the other three forwards, pause is called without the activity.
                VivvApplication.pause();
            }

            @Override
            public void onActivityStopped(Activity activity) {
                VivvApplication.stop(activity);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    private void initMetrics(){
        // Three agents are collected into one list; the last one gets the channel id from
        // resources and its debug flag from Utils.isDebug().
        List<AOLMetrics.AOLMetricsAgent> agents = new ArrayList<>();
        agents.add(new DataLayerMetricsAgent(this));
        agents.add(new ComscoreMetricsAgent(this));
        AdobeMetricsAgent mAdobeMetricsAgent = new AdobeMetricsAgent(this,getResources().getString(R.string.omniture_channel_id));
        mAdobeMetricsAgent.setDebug(Utils.isDebug());
        agents.add(mAdobeMetricsAgent);
        // The agents are handed over before init() is called.
        setAgents(agents);
        init();
    }

    /**
     * Stores the filter at the index equal to its key, so filterKey must be below names.length.
     */
    private void setFilter(int filterKey, String[] names, int drawableId){
       filters[filterKey] = new CameraFilter(filterKey,names[filterKey],drawableId);
    }

    public static Typeface getLightTypeface() {
        return light;
    }

    public static Typeface getTextMedium() {
        return textMedium;
    }

    public static Typeface getRegularTypeface() {
        return regular;
    }

    public static Typeface getMediumTypeface() { return medium; }

    public static Typeface getBoldTypeface() {
        return bold;
    }

    public static Typeface getHeavyTypeface() {
        return heavy;
    }

    public static Typeface getTextSemiBoldTypeface() {
        return textSemiBold;
    }

    public static Typeface getRobotoLightTf() {
        return robotoLightTf;
    }

    public static Typeface getRobotoRegularTf() {
        return robotoRegularTf;
    }

    public static Typeface getRobotoMediumTf() {
        return robotoMediumTf;
    }

    /**
     * Keys outside 0..length-1 give null, for example key 8 when the names array has 8 entries; an
     * in-range slot that was never filled also gives null.
     */
    public static CameraFilter getCameraFilter(int filterKey){
        if(filterKey >= 0 && filterKey < filters.length){
            return filters[filterKey];
        }
        return null;
    }

    /**
     * The count is the array length, which includes any slots that were never filled.
     */
    public static int getCameraFilterCount(){
        return filters.length;
    }
}
