package com.valvivik.ui

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import com.google.android.material.color.MaterialColors
import com.valvivik.R
import com.valvivik.ValviVikApp
import com.valvivik.sync.SyncScheduler

/**
 * Settings screen for configuring sync preferences.
 * Users can enable/disable WiFi-only sync.
 */
class SyncSettingsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.sync_preferences, rootKey)

        val app = requireActivity().application as ValviVikApp
        val syncScheduler = SyncScheduler(requireContext())

        // This is null if the key is missing from sync_preferences; the listener and the initial
        // value are then both skipped.
        val wifiOnlyPreference = findPreference<SwitchPreferenceCompat>("wifi_only_sync")
        wifiOnlyPreference?.setOnPreferenceChangeListener { _, newValue ->
            val wifiOnly = newValue as Boolean
            Log.i(TAG, "WiFi-only sync changed to: $wifiOnly")
            
            // Update sync preferences
            app.syncPreferences.setWifiOnly(wifiOnly)
            
            // Update sync scheduler to reflect new preference
            syncScheduler.schedulePeriodicSync(wifiOnly)
            
            // Returning true lets the switch store the new value; false would reject the change.
            return@setOnPreferenceChangeListener true
        }

        // Initialize preference value
        wifiOnlyPreference?.isChecked = app.syncPreferences.wifiOnlyEnabled.value
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // MainActivity adds this screen over its own content, which would show through a list
        // without a background.
        view.setBackgroundColor(MaterialColors.getColor(view, android.R.attr.colorBackground))
    }

    companion object {
        private const val TAG = "SyncSettingsFragment"
    }
}
