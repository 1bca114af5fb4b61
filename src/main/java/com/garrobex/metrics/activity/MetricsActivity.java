package com.garrobex.metrics.activity;

import android.app.Activity;

import com.garrobex.metrics.MetricsApplication;

/**
 * Sub class of android.app.Activity
 * To leverage strict start/stop within the activity lifecycle
 */
public class MetricsActivity extends Activity {

	@Override
	protected void onStart() {
		super.onStart();
		// Every onStart is paired with a stop in onStop, so start and stop calls stay balanced
		// across the activity lifecycle.
		MetricsApplication.start(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		MetricsApplication.stop(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pause takes no activity argument, unlike resume; each pause follows a resume in the
		// lifecycle.
		MetricsApplication.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MetricsApplication.resume(this);
	}

}
