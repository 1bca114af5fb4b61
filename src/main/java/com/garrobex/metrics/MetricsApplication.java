package com.garrobex.metrics;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * All AOL Metrics functionality can be accessed via this class.
 */
public class MetricsApplication extends Application
{
    private static final String                  TAG            = MetricsApplication.class.getSimpleName();

    /**
     * Assigned on a background thread once its agents are set up, so calls made right after
     * launch may still see null.
     */
    private static volatile AOLMetrics           mAOLMetrics;

    // Analytics agent list
    private static List<AOLMetrics.AOLMetricsAgent> mAgents;


    // provide click( itemName )
    public static void click(String event)
    {
        click(event, null);
    }


    // provide click( event, map )
    public static void click(String event, Map<String,String> map)
    {
        if (mAOLMetrics != null)
            mAOLMetrics.click(event, map);
    }


    // simple event
    public static void event(String name)
    {
        if (mAOLMetrics != null)
            mAOLMetrics.event(name);
    }


    /**
     * Returns false and sends nothing when there are more than 10 parameters or before setup. A
     * null map counts as 0 parameters.
     */
    public static boolean event(String name, Map<String,String> map)
    {
        boolean eventSent = false;
        int numOfParams = 0;

        if (mAOLMetrics != null)
        {
            if (map != null)
                numOfParams = map.size();

            // The warning text names pageview even though this is the event path.
            if (numOfParams > 10)
            {
                Log.w(TAG, "Please pass 10 or fewer parameters to MetricsApplication.pageview()");
            }
            else
            {
                mAOLMetrics.event(name, map);
                eventSent = true;
            }
        }

        return eventSent;
    }


    public static void init()
    {
        if (mAOLMetrics != null)
            mAOLMetrics.init();
    }


    // provide pageview( name )
    public static void pageview(String name)
    {
        if (mAOLMetrics != null)
            mAOLMetrics.pageview(name);
    }


    // provide pageview( pagename, params )
    public static boolean pageview(String name, Map<String, String> map)
    {
        int numOfParams = 0;
        boolean pageViewSent = false;

        if (mAOLMetrics != null)
        {
            if (map != null)
                numOfParams = map.size();

            if (numOfParams > 10)
            {
                Log.w(TAG, "Please pass 10 or fewer parameters to MetricsApplication.pageview()");
            }
            else
            {
                mAOLMetrics.pageview(name, map);
                pageViewSent = true;
            }
        }

        return pageViewSent;
    }


    // pauses all analytics agents
    public static void pause()
    {
        if (mAOLMetrics != null)
            mAOLMetrics.pause();
    }


    // resumes paused analytics agents
    public static void resume(Context context)
    {
        if (mAOLMetrics != null)
            mAOLMetrics.resume(context);
    }


    // sets the list of agents
    public static void setAgents(List<AOLMetrics.AOLMetricsAgent> agents)
    {
        if (mAOLMetrics != null)
            mAOLMetrics.setAgents(agents);
    }


    public static void start(Context context)
    {
        if (context == null)
            throw new IllegalArgumentException();

        if (mAOLMetrics != null)
            mAOLMetrics.start(context);
    }


    public static void stop(Context context)
    {
        if (context == null)
            throw new IllegalArgumentException();

        if (mAOLMetrics != null)
            mAOLMetrics.stop(context);
    }


    /**
     * Stores whether this install is eligible for the first-launch event. It rewrites the flag on
     * every launch, and it only becomes true when no prefs files exist and no flag has been stored
     * yet.
     */
    private void isCandidateForFirstTimeLaunchEvent()
    {
        boolean isFirstTime = false;
        String packageName = getApplicationContext().getPackageName();
        Context context = getApplicationContext();
        SharedPreferences settings = context.getSharedPreferences("MetricsPrefs", Context.MODE_PRIVATE);

        if (!MetricsUtil.isNullOrEmpty(packageName))
        {
            // Check status of user files
            String appDir = context.getFilesDir().getParent() + AOLMetrics.PATH_SHARED_PREFS;
            File dir = new File(appDir);
            File[] list = dir.listFiles();

            if ((list == null || list.length == 0) && !settings.contains(AOLMetrics.FIRST_TIME_APP_LAUNCH_ELIGIBLE))
            {
                // No shared prefs files and no eligibility flag stored yet
                isFirstTime = true;
            }
        }

        // Writing false here also means that later launches find the key and stay ineligible.
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(AOLMetrics.FIRST_TIME_APP_LAUNCH_ELIGIBLE, isFirstTime);
        editor.commit();
    }


    @Override
    public void onCreate()
    {
        super.onCreate();

        // Set up AOL Metrics asynchronously on a separate thread
        (new Thread(new Runnable() {

            @Override
            public void run()
            {
                Context context = getApplicationContext();
                MetricsUtil.init(context);

                // Check if the app should be candidate for first time app launch event
                isCandidateForFirstTimeLaunchEvent();

                // Create the default agents for AOL Metrics
                mAgents = new ArrayList<AOLMetrics.AOLMetricsAgent>();
                mAgents.add(new DataLayerMetricsAgent(context));
                mAgents.add(new ComscoreMetricsAgent(context));
                mAgents.add(new AdobeMetricsAgent(context));

                AOLMetrics metrics = new AOLMetrics(mAgents);
                metrics.init();
                mAOLMetrics = metrics;
            }
        })).start();
    }
}
