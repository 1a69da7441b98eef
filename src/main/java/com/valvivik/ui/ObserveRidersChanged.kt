package com.valvivik.ui

import android.util.Log
import com.valvivik.service.InterceptorService
import kotlinx.coroutines.flow.collectLatest

/**
 * Observe ridersChanged signal and refresh riders if needed when server notifies about changes.
 */
internal suspend fun MainActivity.observeRidersChanged(service: InterceptorService) {
    // Timestamps of zero or less are ignored, so only a positive value triggers a riders refresh.
    service.tcpForwarder.ridersChanged.collectLatest { timestamp ->
        if (timestamp > 0L) {
            Log.i("MainActivity", "Server notified riders changed (timestamp=$timestamp)")
            refreshRidersIfNeeded()
        }
    }
}
