package com.garrobex.mobile.vivv;

import com.facebook.soloader.SoLoader;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part under Robolectric: SoLoader has no native library folder here, and the
 * advertising-id service of Play services is not on this host. VivvApplication runs as it is.
 */
public class TestVivvApplication extends VivvApplication {
    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        super.onCreate();
    }
}
