/*
 * Reacts to the service's running flag. Only while the Internal source is selected, it shows the
 * live status panel, starts battery monitoring and starts the activity's GPS, sample-rate and
 * forward-axis observers. Otherwise it hides the panel, stops battery monitoring and cancels the
 * GPS and sample-rate jobs.
 */
package com.valvivik.ui

import android.util.Log
import android.view.View
import com.valvivik.service.InterceptorService
import com.valvivik.source.DataSource
import kotlinx.coroutines.flow.collectLatest

/**
 * Observes phone sensor running status and starts/stops related observers.
 */
internal class PhoneSensorStatusObserver(
    private val svc: InterceptorService,
    private val activity: MainActivity
) {
    suspend fun observe() {
        // Observe phone sensor running status
        svc.isRunning.collectLatest { isRunning ->
            val isInternalSelected = svc.dataSourceRepository.selectedSource.value == DataSource.Internal
            Log.d("MainActivity", "observePhoneSensorStatus: running=$isRunning, isInternal=$isInternalSelected")
            // The selected source is read only when isRunning emits. Switching source mid-session
            // is not seen here until the running flag changes again.
            activity.binding.layoutLiveStatus.visibility = if (isRunning && isInternalSelected) View.VISIBLE else View.GONE
            
            if (isRunning && isInternalSelected) {
                activity.startBatteryMonitoring()
                Log.d("MainActivity", "Starting sensor observers, phoneSensorManager=${svc.phoneSensorManager != null}, phoneGpsManager=${svc.phoneGpsManager != null}")
                activity.observeGpsStatus(svc)
                activity.observeSampleRate(svc)
                activity.observeForwardAxisStatus(svc)
            } else {
                activity.stopBatteryMonitoring()
                activity.gpsStatusJob?.cancel()
                activity.sampleRateJob?.cancel()
            }
        }
    }
}
