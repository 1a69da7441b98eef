package com.valvivik.ui

import com.valvivik.ValviVikApp
import kotlinx.coroutines.delay

/**
 * Observe sync status flow and update activity's sync UI.
 */
internal suspend fun MainActivity.observeSyncStatusFlow() {
    val app = application as ValviVikApp
    
    // Wait for sync status manager to be initialized
    while (app.syncStatusManager == null) {
        // Polls every 100 ms with no timeout until the sync status manager is set.
        delay(100)
    }
    
    val syncManager = app.syncStatusManager
    syncManager?.status?.collect { syncStatus ->
        syncStatusView.setState(syncStatus)
    }
}
