// Stand-in for Crashlytics, the crash-reporting service's kit: served by no registry here.
package com.crashlytics.android;

public class Crashlytics {
}
