package com.pushwoosh.tags;

import java.util.Collections;

/**
 * Stand-in for Pushwoosh's tag factory (see com.pushwoosh.Pushwoosh).
 */
public final class Tags {
    private Tags() {}

    public static TagsBundle intTag(String key, int value) {
        return new TagsBundle(Collections.singletonMap(key, value));
    }
}
