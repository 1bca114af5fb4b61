// Stand-in for the crash-reporting service's content-view event: served by no registry here.
package com.crashlytics.android.answers;

public class ContentViewEvent {
    private String contentName;

    public ContentViewEvent putContentName(String contentName) {
        this.contentName = contentName;
        return this;
    }

    String getContentName() {
        return contentName;
    }
}
