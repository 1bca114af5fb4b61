package com.garrobex.metrics;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Sends the calls to the collector through Metrics. MetricsUtil refuses the main thread when it
 * loads the device id, so every call runs on one serial background thread, in call order; the
 * thread is shared by all instances because Metrics state is static.
 */
public class DataLayerMetricsAgent implements AOLMetrics.AOLMetricsAgent
{
    private static final Executor sExecutor = Executors.newSingleThreadExecutor();


    public DataLayerMetricsAgent(Context context)
    {
    }


    @Override
    public void init()
    {
    }


    @Override
    public void start(final Context context)
    {
        sExecutor.execute(new Runnable() {

            @Override
            public void run()
            {
                Metrics.start(context);
            }
        });
    }


    @Override
    public void stop(Context context)
    {
        sExecutor.execute(new Runnable() {

            @Override
            public void run()
            {
                Metrics.stop();
            }
        });
    }


    @Override
    public void pause()
    {
    }


    @Override
    public void resume(Context context)
    {
    }


    // Metrics has no pageview with parameters, so the map is not sent.
    @Override
    public void pageview(final String name, Map<String, String> map)
    {
        sExecutor.execute(new Runnable() {

            @Override
            public void run()
            {
                Metrics.pageview(name);
            }
        });
    }


    @Override
    public void event(final String name, final Map<String, String> map)
    {
        sExecutor.execute(new Runnable() {

            @Override
            public void run()
            {
                Metrics.event(name, map);
            }
        });
    }


    @Override
    public void click(final String name, final Map<String, String> map)
    {
        sExecutor.execute(new Runnable() {

            @Override
            public void run()
            {
                Metrics.click(name, map);
            }
        });
    }
}
