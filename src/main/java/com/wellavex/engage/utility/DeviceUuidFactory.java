package com.wellavex.engage.utility;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.Charset;
import java.util.UUID;

/**
 * The device's UUID: made once, from ANDROID_ID where there is one and else at random, and kept in
 * the app's preferences, so it is the same on every call and every start of the install.
 */
public class DeviceUuidFactory {

    private static final String DEVICE_UUID_KEY = "DeviceUuidKey";

    private final Context context;

    public DeviceUuidFactory(Context context) {
        this.context = context;
    }

    public UUID getDeviceUuid() {
        PreferencesHelper preferences = new PreferencesHelper(context);
        String stored = preferences.getPreference(DEVICE_UUID_KEY);
        if (!stored.isEmpty()) {
            return UUID.fromString(stored);
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        UUID uuid = androidId != null
                ? UUID.nameUUIDFromBytes(androidId.getBytes(Charset.forName("UTF-8")))
                : UUID.randomUUID();
        preferences.setPreference(DEVICE_UUID_KEY, uuid.toString());
        return uuid;
    }
}
