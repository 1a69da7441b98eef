/*
 * Renders GPS fix quality and accuracy as colored labels on the main screen. Both flows are
 * collected in parallel child coroutines, so each label updates independently of the other. The
 * call suspends until both collections end.
 */
package com.valvivik.ui

import com.valvivik.sensor.GpsFixStatus
import com.valvivik.sensor.PhoneGpsManager
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Observa os fluxos de status do GPS para atualizar a UI de status de fix e precisão.
 *
 * @param gpsManager A instância atual do PhoneGpsManager
 */
internal suspend fun MainActivity.observeGpsStatusFlows(gpsManager: PhoneGpsManager) {
    coroutineScope {
        launch {
            gpsManager.gpsFixStatus.collect { status ->
                binding.txtGpsFixStatus.text = when (status) {
                    GpsFixStatus.FIX_3D -> "📡 3D"
                    GpsFixStatus.FIX_2D -> "📡 2D"
                    GpsFixStatus.NO_FIX -> "📡 --"
                }
                binding.txtGpsFixStatus.setTextColor(
                    when (status) {
                        GpsFixStatus.FIX_3D -> 0xFF4CAF50.toInt()
                        GpsFixStatus.FIX_2D -> 0xFFFFC107.toInt()
                        GpsFixStatus.NO_FIX -> 0xFFF44336.toInt()
                    }
                )
            }
        }
        launch {
            // Accuracy is truncated to whole meters, so 12.7 is shown as ±12m, and null is shown
            // as a placeholder.
            gpsManager.gpsAccuracy.collect { accuracy ->
                binding.txtGpsAccuracy.text =
                    accuracy?.let { "±${it.toInt()}m" } ?: "±--m"
                binding.txtGpsAccuracy.setTextColor(
                    when {
                        // Thresholds are checked in order: 9.9 falls in the first band, 10 in the
                        // second, and 25 or more in the last.
                        accuracy == null -> 0xFFAAAAAA.toInt()
                        accuracy < 10 -> 0xFF4CAF50.toInt()
                        accuracy < 25 -> 0xFFFFC107.toInt()
                        else -> 0xFFF44336.toInt()
                    }
                )
            }
        }
    }
}
