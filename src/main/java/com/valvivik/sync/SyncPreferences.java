package com.valvivik.sync;

import android.content.Context;
import android.content.SharedPreferences;

import f2.DefaultConstructorMarker;
import f2.Intrinsics;

import q2.B_2;
import q2.MutableStateFlow;
import q2.StateFlow;
import q2.x_2;

// Persists the Wi-Fi-only sync setting between app launches.
public final class SyncPreferences {
    
    public static final Companion Companion = new Companion(null);
    private final SharedPreferences prefs;
    private final MutableStateFlow _wifiOnlyEnabled;
    /**
     * This is the same flow as the backing field, handed out read-only to observers.
     */
    private final StateFlow wifiOnlyEnabled;

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {}
    }

    public SyncPreferences(Context context) {
        Intrinsics.e(context, "context");
        // Mode 0 is private to the app.
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, 0);
        Intrinsics.d(sharedPreferences, "getSharedPreferences(...)");
        this.prefs = sharedPreferences;
        // The flow starts from the stored value, which is false if it was never set.
        this._wifiOnlyEnabled = x_2.b(prefs.getBoolean(KEY_WIFI_ONLY, false));
        this.wifiOnlyEnabled = _wifiOnlyEnabled;
    }

    public final StateFlow getWifiOnlyEnabled() {
        return wifiOnlyEnabled;
    }

    /**
     * apply() writes to disk asynchronously and the flow is updated right after. Observers can
     * therefore see the new value before it is persisted.
     */
    public final void setWifiOnly(boolean enabled) {
        prefs.edit().putBoolean(KEY_WIFI_ONLY, enabled).apply();
        MutableStateFlow backing = _wifiOnlyEnabled;
        Boolean value = enabled;
        ((B_2) backing).h(value);
    }

    private static final String PREFS_NAME = "sync_prefs";
    private static final String KEY_WIFI_ONLY = "wifi_only_enabled";
    private static final String TAG = "SyncPreferences";
}
