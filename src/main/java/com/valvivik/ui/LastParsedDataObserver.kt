/*
 * Renders each non-null parsed GPS record from the service's lastParsedData flow into the GPS text
 * view as time, fix with satellite count, position, altitude, speed and heading.
 */
package com.valvivik.ui

import com.valvivik.service.InterceptorService
import kotlinx.coroutines.flow.collectLatest
import java.util.Locale

/**
 * Observes parsed GPS data and updates the GPS status display.
 */
internal class LastParsedDataObserver(
    private val svc: InterceptorService,
    private val activity: MainActivity
) {
    suspend fun observe() {
        svc.lastParsedData.collectLatest { data ->
            data?.let {
                // A null record leaves the previous text shown. Locale.US keeps a dot as the
                // decimal separator on every device, so latitude prints like 12.3456789.
                activity.binding.txtGpsData.text = "Time: ${it.timestamp}\n" +
                    "Fix: ${it.fixTypeString} (${it.numSatellites} sats)\n" +
                    "Lat: ${String.format(Locale.US, "%.7f", it.latitude)}\n" +
                    "Lon: ${String.format(Locale.US, "%.7f", it.longitude)}\n" +
                    "Alt: ${String.format(Locale.US, "%.1f", it.heightMsl)} m\n" +
                    "Speed: ${String.format(Locale.US, "%.1f", it.speedKmh)} km/h\n" +
                    "Heading: ${String.format(Locale.US, "%.1f", it.headingDeg)}°\n"
            }
        }
    }
}
