package com.garrobex.metrics;

import android.content.Context;

import java.util.Map;

/**
 * Stands in for the comScore analytics service: no comScore SDK is part of this build, so every
 * call is accepted and nothing is sent.
 */
public class ComscoreMetricsAgent implements AOLMetrics.AOLMetricsAgent
{

    public ComscoreMetricsAgent(Context context)
    {
    }


    @Override
    public void init()
    {
    }


    @Override
    public void start(Context context)
    {
    }


    @Override
    public void stop(Context context)
    {
    }


    @Override
    public void pause()
    {
    }


    @Override
    public void resume(Context context)
    {
    }


    @Override
    public void pageview(String name, Map<String, String> map)
    {
    }


    @Override
    public void event(String name, Map<String, String> map)
    {
    }


    @Override
    public void click(String name, Map<String, String> map)
    {
    }
}
