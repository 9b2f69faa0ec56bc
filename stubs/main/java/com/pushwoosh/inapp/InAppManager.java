package com.pushwoosh.inapp;

import android.util.Log;

import com.pushwoosh.tags.TagsBundle;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Pushwoosh's in-app event sender (see com.pushwoosh.Pushwoosh): keeps each posted
 * event with its attributes (null when none were given) and logs it.
 */
public final class InAppManager {
    private static final InAppManager instance = new InAppManager();

    public final List<Map.Entry<String, TagsBundle>> postedEvents = new ArrayList<>();

    public static InAppManager getInstance() {
        return instance;
    }

    public void postEvent(String event) {
        postEvent(event, null);
    }

    /**
     * Only logs and stores; the real Pushwoosh SDK sends the event on.
     */
    public synchronized void postEvent(String event, TagsBundle attributes) {
        Log.d("Pushwoosh", "postEvent(" + event + ", " + attributes + ")");
        postedEvents.add(new AbstractMap.SimpleEntry<>(event, attributes));
    }
}
