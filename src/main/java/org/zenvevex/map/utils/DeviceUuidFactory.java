package org.zenvevex.map.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import app.core.AppUtils;

/**
 * The device's id as a UUID: made once from the device's ANDROID_ID (a random one when it has
 * none) and kept in the preferences "device_id".
 */
public class DeviceUuidFactory {
    private static final String PREFS_FILE = "device_id";
    private static final String PREFS_DEVICE_ID = "device_id";
    private static DeviceUuidFactory instance = null;
    private final UUID uuid;

    private DeviceUuidFactory(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, 0);
        String id = prefs.getString(PREFS_DEVICE_ID, null);
        // Only the first run derives an id; later runs read the stored one, so the UUID stays the
        // same even if ANDROID_ID changes.
        if (id == null) {
            String androidId = AppUtils.getAndroidId(context);
            // Name-based UUID: the same ANDROID_ID always gives the same UUID after the
            // preferences are cleared; only the random fallback changes.
            id = (androidId != null ? UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8)) : UUID.randomUUID()).toString();
            prefs.edit().putString(PREFS_DEVICE_ID, id).apply();
        }
        uuid = UUID.fromString(id);
    }

    public static DeviceUuidFactory getInstance(Context context) {
        if (instance == null)
            instance = new DeviceUuidFactory(context);
        return instance;
    }

    public UUID getDeviceUuid() {
        return uuid;
    }
}
