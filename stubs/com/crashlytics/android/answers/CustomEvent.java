// Stand-in for the crash-reporting service's custom event: served by no registry here.
package com.crashlytics.android.answers;

public class CustomEvent {
    private final String name;

    public CustomEvent(String name) {
        this.name = name;
    }

    String getName() {
        return name;
    }
}
