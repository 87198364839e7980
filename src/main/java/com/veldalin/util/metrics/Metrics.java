package com.veldalin.util.metrics;

import android.content.Context;

import com.veldalin.util.Utils;

/**
 * Usage tracking: screens viewed, UI events and app actions. No analytics service is part of
 * this build, so every event is only written to the log.
 */
public class Metrics {

    private static final String TAG = "METRICS";

    public enum UIAction {
        CLICK, SELECT, IMPORT_ERROR
    }

    public enum AppAction {
        GET
    }

    private static class MetricsHolder {
        private static final Metrics INSTANCE = new Metrics();
    }

    private Metrics() {
    }

    public static Metrics getInstance(Context context) {
        return MetricsHolder.INSTANCE;
    }

    public void trackActivityView(String tag) {
        Utils.printLogInfo(TAG, "view: ", tag);
    }

    public void trackUIEvent(UIAction action, String label) {
        Utils.printLogInfo(TAG, action, ": ", label);
    }

    public void trackUIEvent(UIAction action, String label, int value) {
        Utils.printLogInfo(TAG, action, ": ", label, " = ", value);
    }

    public void trackAppAction(AppAction action, String label) {
        Utils.printLogInfo(TAG, action, ": ", label);
    }
}
