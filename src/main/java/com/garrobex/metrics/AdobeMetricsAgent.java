package com.garrobex.metrics;

import android.content.Context;

import java.util.Map;

/**
 * Stands in for the Adobe analytics service: no Adobe SDK is part of this build, so calls are
 * sent nowhere; with debug set, each call is traced through AOLMetrics.log with the channel.
 */
public class AdobeMetricsAgent implements AOLMetrics.AOLMetricsAgent
{
    private String  mChannel;
    private boolean mDebug;


    public AdobeMetricsAgent(Context context)
    {
        this(context, null);
    }


    public AdobeMetricsAgent(Context context, String channel)
    {
        mChannel = channel;
    }


    public void setDebug(boolean debug)
    {
        mDebug = debug;
    }


    private void trace(String call)
    {
        if (mDebug)
            AOLMetrics.log(mChannel + ": " + call);
    }


    @Override
    public void init()
    {
        trace("init");
    }


    @Override
    public void start(Context context)
    {
        trace("start");
    }


    @Override
    public void stop(Context context)
    {
        trace("stop");
    }


    @Override
    public void pause()
    {
        trace("pause");
    }


    @Override
    public void resume(Context context)
    {
        trace("resume");
    }


    @Override
    public void pageview(String name, Map<String, String> map)
    {
        trace("pageview " + name + " " + map);
    }


    @Override
    public void event(String name, Map<String, String> map)
    {
        trace("event " + name + " " + map);
    }


    @Override
    public void click(String name, Map<String, String> map)
    {
        trace("click " + name + " " + map);
    }
}
