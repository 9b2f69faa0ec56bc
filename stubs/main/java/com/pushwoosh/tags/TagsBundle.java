/*
 * Keeps tag values as a read-only copy in insertion order, filled by the Builder or by Tags.
 */
package com.pushwoosh.tags;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Pushwoosh's tag set (see com.pushwoosh.Pushwoosh): named values, built with its
 * Builder or by Tags.
 */
public final class TagsBundle {
    private final Map<String, Object> values;

    TagsBundle(Map<String, Object> values) {
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public Map<String, Object> getValues() {
        return values;
    }

    @Override
    public String toString() {
        return values.toString();
    }

    public static final class Builder {
        private final Map<String, Object> values = new LinkedHashMap<>();

        public Builder putString(String key, String value) {
            values.put(key, value);
            return this;
        }

        public TagsBundle build() {
            return new TagsBundle(values);
        }
    }
}
