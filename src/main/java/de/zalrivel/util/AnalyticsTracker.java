/*
 * Builds one analytics event per call in the fixed category "Action" with the given action, adds
 * the label only when it is not null, and sends the event through the tracker the caller passes
 * in.
 */
package de.zalrivel.util;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Sends the app's user actions as analytics events.
 */
public final class AnalyticsTracker {

    private static final String CATEGORY = "Action";

    private AnalyticsTracker() {
    }

    public static void trackAction(Tracker tracker, String action, String label) {
        HitBuilders.EventBuilder event = new HitBuilders.EventBuilder().setCategory(CATEGORY).setAction(action);
        if (label != null) {
            event.setLabel(label);
        }
        tracker.send(event.build());
    }
}
