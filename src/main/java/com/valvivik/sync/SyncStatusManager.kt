package com.valvivik.sync

import android.util.Log
import com.valvivik.db.LocalStorageManager
import com.valvivik.network.TcpForwarder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Tracks and exposes the current sync status by combining various sync-related
 * signals (battery, network, wifi-only preference, pending records, active
 * session, gap-fill pause) into a single [SyncStatus] StateFlow.
 *
 * Responsibilities:
 * - Observe battery, network, and pending-storage state
 * - Compute a unified [SyncState] from all signals using [computeSyncStatus]
 * - Emit status updates via [status] StateFlow
 */
class SyncStatusManager(
    private val localStorageManager: LocalStorageManager,
    private val tcpForwarder: TcpForwarder,
    private val batteryMonitor: BatteryMonitor,
    private val networkMonitor: NetworkMonitor,
    private val syncPreferences: SyncPreferences,
    private val syncCoordinator: SyncCoordinator,
    scope: CoroutineScope
) {
    companion object {
        private const val TAG = "SyncStatusManager"
    }

    internal val _status = MutableStateFlow(
        SyncStatus(SyncState.SYNCED, 0, 0, 0L, null, null)
    )
    val status: StateFlow<SyncStatus> = _status

    init {
        scope.launch {
            // Split into two triples because the typed combine overloads stop at five flows.
            // combine emits nothing until all six sources have emitted once, so the initial SYNCED
            // value stands until then.
            combine(
                batteryMonitor.state,
                networkMonitor.state,
                syncPreferences.wifiOnlyEnabled
            ) { battery, network, wifiOnly -> Triple(battery, network, wifiOnly) }
                .combine(
                    combine(
                        localStorageManager.unsyncedCount,
                        syncCoordinator.gapFillPaused,
                        tcpForwarder.sessionActive
                    ) { count, gapFillPaused, sessionActive ->
                        Triple(count, gapFillPaused, sessionActive)
                    }
                ) { externalState, internalState ->
                    computeSyncStatus(
                        pendingCount = internalState.first,
                        batteryState = externalState.first,
                        networkState = externalState.second,
                        wifiOnly = externalState.third,
                        gapFillPaused = internalState.second,
                        sessionActive = internalState.third
                    )
                }.collect { status ->
                    if (status != _status.value) {
                        // StateFlow already drops equal values; this check only keeps the log to
                        // real changes.
                        Log.d(TAG, "Sync status changed: state=${status.state}, pending=${status.pendingRecordCount}, reason=${status.pauseReason}")
                        _status.value = status
                    }
                }
        }
    }

    /**
     * Maps the current signals to the user-facing [SyncStatus]. No side
     * effects; this is the single place the SyncState is derived.
     */
    internal fun computeSyncStatus(
        pendingCount: Int,
        batteryState: BatteryState,
        networkState: NetworkState,
        wifiOnly: Boolean,
        gapFillPaused: Boolean,
        sessionActive: Boolean
    ): SyncStatus {
        // Priority reason: battery > network > wifi-only > gap-fill.
        val pauseReason = when {
            // Battery wins over every other reason, so Battery Saver is reported even with no
            // connection.
            batteryState.shouldPauseSync -> when {
                batteryState.isPowerSaveMode -> "Sync paused - Battery Saver enabled"
                else -> "Sync paused to save battery (${batteryState.level}%)"
            }
            !networkState.isConnected -> "Sync paused - no internet connection"
            // Only mobile data triggers the WiFi wait; a connection that is neither WiFi nor
            // mobile keeps syncing.
            wifiOnly && !networkState.isWifi && networkState.isMobile -> "Sync paused - waiting for WiFi"
            gapFillPaused -> "Gap-fill paused - live streaming"
            else -> null
        }

        // Priority: nothing unsynced and no active session => SYNCED; an active
        // session => UPLOADING; a pause reason => PAUSED; otherwise
        // UPLOADING/SYNCED from the count.
        val state = when {
            // A pause reason does not stop SYNCED here, so a SYNCED status can still carry a
            // non-null pauseReason.
            pendingCount == 0 && !sessionActive -> SyncState.SYNCED
            // An active session reports UPLOADING even while offline or battery-paused;
            // pauseReason is still passed through.
            sessionActive -> SyncState.UPLOADING
            pauseReason != null -> SyncState.PAUSED
            pendingCount > 0 -> SyncState.UPLOADING
            else -> SyncState.SYNCED
        }

        // Only state, pending count and pause reason come from the inputs; the other fields are
        // always zero or null.
        return SyncStatus(state, 0, pendingCount, 0L, pauseReason, null)
    }
}
