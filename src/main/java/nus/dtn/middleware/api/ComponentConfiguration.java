/*
 * Holds string settings under a lock; getIntegerValue parses on each call and falls back to the
 * default only when the key is absent.
 */
package nus.dtn.middleware.api;

import java.util.HashMap;
import java.util.Map;

/**
 * A component's settings, as named strings.
 */
public class ComponentConfiguration {
    private final Map<String, String> properties = new HashMap<String, String>();

    public synchronized void addProperty(String key, String value) {
        // A later value for the same key replaces the earlier one.
        properties.put(key, value);
    }

    public synchronized String getStringValue(String key) {
        return properties.get(key);
    }

    /**
     * A value that is not a number throws NumberFormatException.
     */
    public synchronized int getIntegerValue(String key, int defaultValue) {
        String value = properties.get(key);
        return (value == null) ? defaultValue : Integer.parseInt(value);
    }
}
