// Stand-in for the Carto mobile SDK (not served here): keeps state, draws nothing.
package com.carto.core;

import java.util.LinkedHashMap;
import java.util.Map;

public class StringVariantMap {
    private final Map<String, Variant> map = new LinkedHashMap<>();

    public synchronized boolean has_key(String key) { return map.containsKey(key); }
    // Like the SDK's map wrapper: a missing key throws.
    public synchronized Variant get(String key) {
        if (!map.containsKey(key)) throw new IndexOutOfBoundsException("key not found: " + key);
        return map.get(key);
    }
    public synchronized void set(String key, Variant value) { map.put(key, value); }
}
