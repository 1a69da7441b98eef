/*
 * Keeps the Wi-Fi-only sync flag in private SharedPreferences and mirrors it in a StateFlow. At
 * construction the flow is seeded with the stored value, or false if nothing is stored.
 * setWifiOnly updates both, so collectors see the change at once.
 */
package com.valvivik.sync;

import android.content.Context;
import android.content.SharedPreferences;

import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

// Persists the Wi-Fi-only sync setting between app launches.
public final class SyncPreferences {
    
    private final SharedPreferences prefs;
    private final MutableStateFlow<Boolean> _wifiOnlyEnabled;
    private final StateFlow<Boolean> wifiOnlyEnabled;

    public SyncPreferences(Context context) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this._wifiOnlyEnabled = StateFlowKt.MutableStateFlow(prefs.getBoolean(KEY_WIFI_ONLY, false));
        // The same flow object is exposed through the read-only StateFlow type, so callers can
        // only change the value through setWifiOnly.
        this.wifiOnlyEnabled = _wifiOnlyEnabled;
    }

    public final StateFlow<Boolean> getWifiOnlyEnabled() {
        return wifiOnlyEnabled;
    }

    public final void setWifiOnly(boolean enabled) {
        // apply() writes to disk asynchronously; the flow is updated right after without waiting
        // for that write.
        prefs.edit().putBoolean(KEY_WIFI_ONLY, enabled).apply();
        _wifiOnlyEnabled.setValue(enabled);
    }

    private static final String PREFS_NAME = "sync_prefs";
    private static final String KEY_WIFI_ONLY = "wifi_only_enabled";
    private static final String TAG = "SyncPreferences";
}
