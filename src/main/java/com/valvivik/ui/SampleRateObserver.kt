/*
 * Shows the phone sensor manager's achieved sample rate in the activity's label to one decimal,
 * coloured by quality band.
 */
package com.valvivik.ui

import android.util.Log
import com.valvivik.sensor.PhoneSensorManager
import java.util.Locale

/**
 * Observes and updates sample rate UI.
 */
internal class SampleRateObserver(
    private val sensorManager: PhoneSensorManager,
    private val activity: MainActivity
) {
    suspend fun observe() {
        sensorManager.achievedSampleRate.collect { rate ->
            Log.d("MainActivity", "achievedSampleRate: ${rate} Hz")
            // Zero or negative rates show "-- Hz". A rate such as 0.5 still prints "0.5 Hz" but is
            // coloured gray.
            activity.binding.txtSampleRate.text = if (rate > 0) 
                String.format(Locale.US, "%.1f Hz", rate) 
            else 
                "-- Hz"
            activity.binding.txtSampleRate.setTextColor(
                when {
                    // Bands are tested top down: 24 Hz is green, 22 Hz is amber and 10 Hz is red.
                    rate < 1f -> 0xFFAAAAAA.toInt()      // Gray — not active
                    rate >= 24f -> 0xFF4CAF50.toInt()     // Green — great
                    rate >= 20f -> 0xFFFFC107.toInt()     // Amber — ok
                    else -> 0xFFF44336.toInt()            // Red — poor
                }
            )
        }
    }
}
