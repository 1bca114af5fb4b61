package com.garrobex.metrics.activity;

import android.preference.PreferenceActivity;

import com.garrobex.metrics.MetricsApplication;

/**
 * Sub class of android.preference.PreferenceActivity
 * To leverage strict start/stop within the activity lifecycle
 */
public class MetricsPreferenceActivity extends PreferenceActivity {

	@Override
	protected void onStart() {
		super.onStart();
		// Same start/stop pairing as MetricsActivity, but this class forwards no pause or resume.
		MetricsApplication.start(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		MetricsApplication.stop(this);
	}

}
