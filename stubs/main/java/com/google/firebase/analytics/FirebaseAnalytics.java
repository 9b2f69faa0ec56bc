package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Firebase Analytics, which cannot run without a Firebase project and its backend.
 * It keeps in memory what it is given and logs one line for each call. Only the members that
 * MarblesMain calls are here.
 */
public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    public boolean collectionEnabled = true;
    public String userId;
    public final Map<String, String> userProperties = new HashMap<>();
    /** Each logged event as its name and its parameters. */
    public final List<Map.Entry<String, Bundle>> events = new ArrayList<>();

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    public synchronized void setAnalyticsCollectionEnabled(boolean enabled) {
        Log.d(TAG, "setAnalyticsCollectionEnabled(" + enabled + ")");
        collectionEnabled = enabled;
    }

    public synchronized void resetAnalyticsData() {
        Log.d(TAG, "resetAnalyticsData()");
        userId = null;
        userProperties.clear();
        events.clear();
    }

    public synchronized void setUserId(String id) {
        Log.d(TAG, "setUserId(" + id + ")");
        userId = id;
    }

    public synchronized void setUserProperty(String name, String value) {
        Log.d(TAG, "setUserProperty(" + name + ", " + value + ")");
        userProperties.put(name, value);
    }

    /**
     * Events are kept even while collectionEnabled is false, unlike Firebase, which collects none
     * while collection is disabled.
     */
    public synchronized void logEvent(String name, Bundle params) {
        Log.d(TAG, "logEvent(" + name + ", " + params + ")");
        events.add(new AbstractMap.SimpleEntry<>(name, params));
    }
}
