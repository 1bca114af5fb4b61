// Stand-in for Answers, the crash-reporting service's event log: served by no registry here.
// It writes what it receives to the log.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final String TAG = "Answers";
    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logContentView(ContentViewEvent event) {
        Log.d(TAG, "content view: " + event.getContentName());
    }

    public void logCustom(CustomEvent event) {
        Log.d(TAG, "custom: " + event.getName());
    }
}
