package com.valvivik.sync

import android.util.Log
import com.valvivik.network.TcpForwarder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

/**
 * Coordinates gap-fill sync with the TCP forwarding state.
 *
 * When the TCP forwarder is actively streaming, gap-fill is paused.
 * After TCP disconnects or ends, gap-fill can proceed.
 *
 * This coordinator observes the TcpForwarder state and provides a simple boolean
 * flag to check before starting gap-fill uploads.
 */
class SyncCoordinator(
    private val tcpForwarder: TcpForwarder,
    scope: CoroutineScope
) {
    companion object {
        private const val TAG = "SyncCoordinator"
    }

    /**
     * Emits true when gap-fill should be paused (TCP active), false when gap-fill can proceed.
     */
    private val _gapFillPaused = MutableStateFlow(false)
    val gapFillPaused: StateFlow<Boolean> = _gapFillPaused

    init {
        // Observe TCP forwarder state and update gap-fill pause flag
        scope.launch {
            // combine emits only once both flows have emitted, so until then the flag keeps its
            // initial false. Gap-fill pauses only when connected and a session is active; a
            // connection without a session, or a session while disconnected, lets it proceed.
            combine(
                tcpForwarder.state,
                tcpForwarder.sessionActive
            ) { state, sessionActive ->
                // Pause gap-fill if TCP is actively streaming live data
                state == TcpForwarder.State.CONNECTED && sessionActive
            }.collect { shouldPause ->
                _gapFillPaused.value = shouldPause
                if (shouldPause) {
                    Log.d(TAG, "Gap-fill paused - TCP streaming live data")
                } else {
                    Log.d(TAG, "Gap-fill can proceed - TCP idle or disconnected")
                }
            }
        }
    }
}
