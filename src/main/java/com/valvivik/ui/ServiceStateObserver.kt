package com.valvivik.ui

import com.valvivik.service.InterceptorService
import kotlinx.coroutines.flow.collectLatest

/**
 * Observes service running state and updates the start/stop button label.
 */
internal class ServiceStateObserver(
    private val svc: InterceptorService,
    private val activity: MainActivity
) {
    /**
     * The label follows isRunning, not the button's own clicks, so it shows the service's reported
     * state.
     */
    suspend fun observe() {
        svc.isRunning.collectLatest { isRunning ->
            activity.binding.btnStartStop.text = if (isRunning) "Stop Session" else "Start Session"
        }
    }
}
