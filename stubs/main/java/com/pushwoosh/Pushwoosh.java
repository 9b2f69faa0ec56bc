package com.pushwoosh;

import android.app.ActivityThread;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.pushwoosh.tags.TagsBundle;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the Pushwoosh push service, which cannot be had here. The app id is the
 * application's manifest meta-data com.pushwoosh.appid, empty when absent. Registering makes a new
 * random push token, unregistering drops it; both call back at once. User id and tags are kept in
 * memory and logged. Only the members that MarblesMain calls are here.
 */
public final class Pushwoosh {
    private static final String TAG = "Pushwoosh";
    private static final Pushwoosh instance = new Pushwoosh();

    private final String hwid = UUID.randomUUID().toString();
    private String pushToken;
    public String userId;
    public final List<TagsBundle> sentTags = new ArrayList<>();

    /** What the registration calls hand back: the data on success, else the exception. */
    public static final class Result<T> {
        private final T data;
        private final Exception exception;

        Result(T data, Exception exception) {
            this.data = data;
            this.exception = exception;
        }

        public boolean isSuccess() {
            return exception == null;
        }

        public T getData() {
            return data;
        }

        public Exception getException() {
            return exception;
        }
    }

    public interface Callback<T> {
        void process(Result<T> result);
    }

    public static Pushwoosh getInstance() {
        return instance;
    }

    public String getAppId() {
        try {
            Application application = ActivityThread.currentApplication();
            ApplicationInfo info = application.getPackageManager().getApplicationInfo(
                application.getPackageName(), PackageManager.GET_META_DATA);
            String appId = info.metaData == null ? null : info.metaData.getString("com.pushwoosh.appid");
            return appId == null ? "" : appId;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public synchronized void registerForPushNotifications(Callback<String> callback) {
        pushToken = UUID.randomUUID().toString().replace("-", "");
        Log.d(TAG, "registerForPushNotifications() token:" + pushToken);
        callback.process(new Result<>(pushToken, null));
    }

    public synchronized void unregisterForPushNotifications(Callback<String> callback) {
        Log.d(TAG, "unregisterForPushNotifications() token:" + pushToken);
        String dropped = pushToken;
        pushToken = null;
        callback.process(new Result<>(dropped, null));
    }

    public synchronized String getPushToken() {
        return pushToken;
    }

    public String getHwid() {
        return hwid;
    }

    public synchronized void setUserId(String id) {
        Log.d(TAG, "setUserId(" + id + ")");
        userId = id;
    }

    public synchronized void sendTags(TagsBundle tags) {
        Log.d(TAG, "sendTags(" + tags + ")");
        sentTags.add(tags);
    }
}
