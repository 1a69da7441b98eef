/*
 * Keeps one session UUID per process in a volatile static field, backed by a private
 * SharedPreferences entry so it survives restarts. getCurrentSession loads it lazily from
 * preferences on first use. startNewSession replaces both copies with a random UUID and writes the
 * preference asynchronously through apply().
 */
package com.valvivik.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public final class SessionUuidManager {
    private static final String KEY_CURRENT_UUID = "current_session_uuid";
    private static final String PREFS_NAME = "session_uuid_prefs";
    private static final String TAG = "SessionUuidManager";
    private static volatile String currentUuid = null;
    public static final SessionUuidManager INSTANCE = new SessionUuidManager();

    private SessionUuidManager() {
    }

    public final String getCurrentSession(Context context) {
        if (currentUuid != null) {
            return currentUuid;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String uuid = prefs.getString(KEY_CURRENT_UUID, null);
        currentUuid = uuid;
        return currentUuid;
    }

    /**
     * Returns null until getCurrentSession or startNewSession has run in this process.
     */
    public final String getCurrentSessionFast() {
        return currentUuid;
    }

    public final String startNewSession(Context context) {
        String uuid = UUID.randomUUID().toString();
        currentUuid = uuid;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putString(KEY_CURRENT_UUID, uuid).apply();
        Log.i(TAG, "Started new session: " + uuid);
        return uuid;
    }

    /**
     * Only the in-memory copy is cleared; the preference keeps the old UUID, so the next
     * getCurrentSession call reloads it instead of returning null.
     */
    public final void clearSession() {
        currentUuid = null;
        Log.i(TAG, "Session cleared");
    }
}
