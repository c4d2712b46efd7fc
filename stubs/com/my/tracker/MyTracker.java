package com.my.tracker;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the MyTracker SDK (com.my.tracker), which no package registry serves. It holds
 * only the members the app calls: it keeps the configuration, the user params and the events the
 * SDK would send, reads deeplinks from intents, and tells the attribution listener the deeplink
 * of the launch that trackLaunchManually saw. It sends nothing anywhere.
 */
public final class MyTracker {

    public interface AttributionListener {
        void onReceiveAttribution(MyTrackerAttribution attribution);
    }

    public static final class MyTrackerAttribution {
        private final String deeplink;

        MyTrackerAttribution(String deeplink) {
            this.deeplink = deeplink;
        }

        public String getDeeplink() {
            return deeplink;
        }
    }

    public static final class MyTrackerConfig {
        private int bufferingPeriod;

        public void setBufferingPeriod(int seconds) {
            bufferingPeriod = seconds;
        }

        public int getBufferingPeriod() {
            return bufferingPeriod;
        }
    }

    public static final class MyTrackerParams {
        private String customUserId;

        public void setCustomUserId(String customUserId) {
            this.customUserId = customUserId;
        }

        public String getCustomUserId() {
            return customUserId;
        }
    }

    /** One tracked event as the SDK would send it. */
    public static final class TrackedEvent {
        public final String name;
        public final Map<String, String> params;

        TrackedEvent(String name, Map<String, String> params) {
            this.name = name;
            this.params = params;
        }
    }

    private static final MyTrackerConfig config = new MyTrackerConfig();
    private static final MyTrackerParams params = new MyTrackerParams();
    private static final List<TrackedEvent> events = new ArrayList<>();
    private static String trackerId;
    private static String launchDeeplink;
    private static AttributionListener attributionListener;

    private MyTracker() {
    }

    public static MyTrackerConfig getTrackerConfig() {
        return config;
    }

    public static MyTrackerParams getTrackerParams() {
        return params;
    }

    public static synchronized void initTracker(String id, Application application) {
        trackerId = id;
    }

    public static synchronized String getTrackerId() {
        return trackerId;
    }

    public static synchronized void trackLaunchManually(Activity activity) {
        launchDeeplink = activity == null ? null : handleDeeplink(activity.getIntent());
        notifyAttribution();
    }

    /** The deeplink an intent carries, or null. */
    public static String handleDeeplink(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        return data == null ? null : data.toString();
    }

    public static synchronized void trackEvent(String name, Map<String, String> eventParams) {
        events.add(new TrackedEvent(name, Collections.unmodifiableMap(eventParams)));
    }

    public static synchronized List<TrackedEvent> getTrackedEvents() {
        return new ArrayList<>(events);
    }

    public static synchronized void setAttributionListener(AttributionListener listener) {
        attributionListener = listener;
        notifyAttribution();
    }

    private static void notifyAttribution() {
        if (attributionListener != null && launchDeeplink != null) {
            attributionListener.onReceiveAttribution(new MyTrackerAttribution(launchDeeplink));
        }
    }
}
