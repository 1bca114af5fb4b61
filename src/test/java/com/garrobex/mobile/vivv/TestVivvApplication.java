package com.garrobex.mobile.vivv;

import android.content.Intent;
import android.content.ServiceConnection;

import com.facebook.soloader.SoLoader;

/**
 * The host's part under Robolectric: SoLoader has no native library folder here, and the
 * advertising-id service of Play services is not on this host. VivvApplication runs as it is.
 */
public class TestVivvApplication extends VivvApplication {
    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
    }

    /**
     * Answered here rather than declared to the host, whose declarations end with each test: a
     * metrics thread may still bind through this application after the next test has begun.
     */
    @Override
    public boolean bindService(Intent service, ServiceConnection conn, int flags) {
        return !"com.google.android.gms.ads.identifier.service.START".equals(service.getAction())
                && super.bindService(service, conn, flags);
    }
}
