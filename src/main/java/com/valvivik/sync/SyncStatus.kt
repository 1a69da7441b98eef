package com.valvivik.sync

/**
 * Overall sync status for UI display.
 */
data class SyncStatus(
    val state: SyncState,
    val pendingSessionCount: Int,
    val pendingRecordCount: Int,
    val pendingBytes: Long,
    val pauseReason: String?,
    val lastSyncedTime: Long?,
)
