/*
 * Returns a stable per-install random id. The first call stores a random UUID in private
 * preferences and later calls read it back; clearing the app's data produces a new one.
 */
package com.lib.commonlib.uuid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A device id made once and kept in the app's preferences.
 */
public class UUIDGenerator {

    private static final String PREFS = "commonlib_uuid";
    private static final String KEY = "uuid";

    /**
     * synchronized so that two first calls cannot each generate and store a different id.
     */
    public static synchronized String getUUID(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String uuid = sp.getString(KEY, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            sp.edit().putString(KEY, uuid).apply();
        }
        return uuid;
    }
}
