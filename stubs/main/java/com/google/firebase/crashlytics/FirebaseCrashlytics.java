package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Firebase Crashlytics, which will not start without a Firebase project and the build
 * id its Gradle plugin injects. It keeps in memory what it is given and logs one line for each
 * call. Only the members that MarblesMain calls are here.
 */
public final class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public boolean collectionEnabled = true;
    public String userId;
    public final List<String> logLines = new ArrayList<>();
    public final List<Throwable> recordedExceptions = new ArrayList<>();
    public final Map<String, String> customKeys = new HashMap<>();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public synchronized void setCrashlyticsCollectionEnabled(boolean enabled) {
        Log.d(TAG, "setCrashlyticsCollectionEnabled(" + enabled + ")");
        collectionEnabled = enabled;
    }

    /**
     * This only empties the list, where Crashlytics uploads the cached reports.
     */
    public synchronized void sendUnsentReports() {
        Log.d(TAG, "sendUnsentReports() " + recordedExceptions.size() + " reports");
        recordedExceptions.clear();
    }

    public synchronized void deleteUnsentReports() {
        Log.d(TAG, "deleteUnsentReports() " + recordedExceptions.size() + " reports");
        recordedExceptions.clear();
    }

    public synchronized void log(String message) {
        Log.v(TAG, "log(" + message + ")");
        logLines.add(message);
    }

    public synchronized void recordException(Throwable throwable) {
        Log.d(TAG, "recordException(" + throwable + ")");
        recordedExceptions.add(throwable);
    }

    public synchronized void setCustomKey(String key, String value) {
        Log.d(TAG, "setCustomKey(" + key + ", " + value + ")");
        customKeys.put(key, value);
    }

    public synchronized void setUserId(String id) {
        Log.d(TAG, "setUserId(" + id + ")");
        userId = id;
    }
}
