// Stand-in for the Carto mobile SDK (not served here): keeps state, draws nothing.
package com.carto.core;

import java.util.LinkedHashMap;
import java.util.Map;

public class StringMap {
    private final Map<String, String> map = new LinkedHashMap<>();

    public synchronized boolean has_key(String key) { return map.containsKey(key); }
    // Like the SDK's map wrapper: a missing key throws.
    public synchronized String get(String key) {
        if (!map.containsKey(key)) throw new IndexOutOfBoundsException("key not found: " + key);
        return map.get(key);
    }
    public synchronized void set(String key, String value) { map.put(key, value); }
}
