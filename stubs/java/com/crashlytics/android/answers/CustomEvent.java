// Stand-in for Answers' CustomEvent (com.crashlytics.sdk.android:answers, not served here): a name with attributes.
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An event name with string attributes kept in insertion order.
 */
public class CustomEvent {

    private final String name;
    private final Map<String, Object> attributes = new LinkedHashMap<>();

    public CustomEvent(String name) {
        this.name = name;
    }

    /**
     * Keys and values are stored as given, unlike Answers, which limits attribute count and
     * length.
     */
    public CustomEvent putCustomAttribute(String key, String value) {
        attributes.put(key, value);
        return this;
    }

    public String getCustomEventName() {
        return name;
    }

    public Map<String, Object> getCustomAttributes() {
        return attributes;
    }

    @Override
    public String toString() {
        return name + attributes;
    }
}
