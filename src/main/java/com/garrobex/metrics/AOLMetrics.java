/*
 * Fans out the app's lifecycle and tracking calls (init, start, stop, pause, resume, pageview,
 * event, click) to a list of AOLMetricsAgent implementations, and offers static debug-log helpers
 * that agents such as AdobeMetricsAgent use. Each dispatch runs on the caller's thread and loops
 * over the list synchronously, so an agent that throws keeps the agents after it from receiving
 * that call. The list is held by reference, so later changes to it, or a setAgents call, affect
 * every later dispatch.
 */
package com.garrobex.metrics;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.Map;

/**
 * Hands every analytics call to each of its agents, in list order.
 */
public class AOLMetrics
{
    public static final String     FIRST_TIME_APP_LAUNCH_ELIGIBLE = "FIRSTTIMEAPPLAUNCHELIGIBLE";
    public static final String     PATH_SHARED_PREFS              = "/shared_prefs";

    private static final String    TAG                            = "AOLMetrics";

    /**
     * Not copied, so the caller's list and this object share the same elements.
     */
    private List<AOLMetricsAgent>  mAgents;


    public AOLMetrics(List<AOLMetricsAgent> agents)
    {
        mAgents = agents;
    }


    // debug trace of the calling method's name
    static void log()
    {
        // Frame 0 is log() itself, so frame 1 is the method that called it, for example an agent's
        // init.
        Log.d(TAG, new Throwable().getStackTrace()[1].getMethodName());
    }


    static void log(String message)
    {
        Log.d(TAG, message);
    }


    public void click(String name, Map<String, String> map)
    {
        for (AOLMetricsAgent agent : mAgents)
            agent.click(name, map);
    }


    public void event(String name)
    {
        // Passes a null map, so every agent must accept null parameters.
        event(name, null);
    }


    public void event(String name, Map<String, String> map)
    {
        for (AOLMetricsAgent agent : mAgents)
            agent.event(name, map);
    }


    public void init()
    {
        for (AOLMetricsAgent agent : mAgents)
            agent.init();
    }


    public void pageview(String name)
    {
        // Same null map as event(name): agents see null, not an empty map.
        pageview(name, null);
    }


    public void pageview(String name, Map<String, String> map)
    {
        for (AOLMetricsAgent agent : mAgents)
            agent.pageview(name, map);
    }


    public void pause()
    {
        for (AOLMetricsAgent agent : mAgents)
            agent.pause();
    }


    public void resume(Context context)
    {
        for (AOLMetricsAgent agent : mAgents)
            agent.resume(context);
    }


    public void setAgents(List<AOLMetricsAgent> agents)
    {
        // Calls already made are not replayed, so new agents get no init or start unless the
        // caller repeats them.
        mAgents = agents;
    }


    public void start(Context context)
    {
        for (AOLMetricsAgent agent : mAgents)
            agent.start(context);
    }


    public void stop(Context context)
    {
        for (AOLMetricsAgent agent : mAgents)
            agent.stop(context);
    }


    /**
     * One analytics service. init may be called more than once.
     */
    public interface AOLMetricsAgent
    {
        void init();

        void start(Context context);

        void stop(Context context);

        void pause();

        void resume(Context context);

        /**
         * map is null when the one-argument overloads are used.
         */
        void pageview(String name, Map<String, String> map);

        void event(String name, Map<String, String> map);

        void click(String name, Map<String, String> map);
    }
}
