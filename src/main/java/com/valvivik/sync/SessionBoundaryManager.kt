/*
 * Sends session_start and session_stop over a TcpForwarder and resends each every five seconds
 * until its ack arrives, cancelPending runs or ten sends go out. Each message kind has a
 * pending-UUID flow as its shared signal. The send method sets it and launches a loop on the given
 * scope. The ack handler clears it and sets the acknowledged flag. The loop exits once the value
 * no longer equals its own UUID, so a new send with another UUID ends the previous loop at its
 * next check.
 */
package com.valvivik.sync

import android.util.Log
import com.valvivik.network.TcpForwarder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Manages session_start and session_stop acknowledgments.
 *
 * - session_start: Send and wait for ack, retry every 5s, max 10 times
 * - session_stop: Send and wait for ack, retry every 5s, max 10 times
 */
class SessionBoundaryManager(
    private val tcpForwarder: TcpForwarder,
    private val scope: CoroutineScope
) {
    companion object {
        private const val TAG = "SessionBoundaryManager"
        private const val RETRY_INTERVAL_MS = 5000L
        /**
         * Counts only messages actually sent; waits while disconnected use up no attempts, so a
         * loop keeps running as long as TCP stays down.
         */
        private const val MAX_ATTEMPTS = 10
    }

    // Track pending session_start
    private val pendingStart = MutableStateFlow<String?>(null)
    private val _startAcknowledged = MutableStateFlow(false)
    val startAcknowledged: StateFlow<Boolean> = _startAcknowledged

    // Track pending session_stop
    private val pendingStop = MutableStateFlow<String?>(null)
    private val _stopAcknowledged = MutableStateFlow(false)
    val stopAcknowledged: StateFlow<Boolean> = _stopAcknowledged

    /**
     * Cancel any pending retry coroutines
     */
    fun cancelPending() {
        // Retry loops notice at their next wake-up, up to five seconds later; the acknowledged
        // flags are left unchanged.
        pendingStart.value = null
        pendingStop.value = null
        Log.d(TAG, "Cancelled pending session boundary retries")
    }

    /**
     * Handle session_start acknowledgment from server
     */
    fun onSessionStartAck(sessionUuid: String) {
        // Acks for a UUID that is not pending, such as late duplicates or acks after
        // cancelPending, are ignored.
        if (pendingStart.value == sessionUuid) {
            pendingStart.value = null
            _startAcknowledged.value = true
            Log.i(TAG, "session_start acknowledged: $sessionUuid")
        }
    }

    /**
     * Handle session_stop acknowledgment from server
     */
    fun onSessionStopAck(sessionUuid: String) {
        if (pendingStop.value == sessionUuid) {
            pendingStop.value = null
            _stopAcknowledged.value = true
            Log.i(TAG, "session_stop acknowledged: $sessionUuid")
        }
    }

    /**
     * Send session_start with retry logic.
     * Retries every 5 seconds, up to 10 times.
     */
    fun sendSessionStart(riderName: String, sessionUuid: String) {
        pendingStart.value = sessionUuid
        // Reset before launching, so observers never see a true left over from an earlier session.
        _startAcknowledged.value = false

        scope.launch {
            var attempts = 0
            // Example: if TCP stays connected and no ack comes, sends go out at 0, 5, …, 45 s, and
            // the loop ends after the last delay at 50 s.
            while (pendingStart.value == sessionUuid && attempts < MAX_ATTEMPTS) {
                if (tcpForwarder.state.value == TcpForwarder.State.CONNECTED) {
                    val message = JSONObject()
                        .put("type", "session_start")
                        .put("rider", riderName)
                        .put("session_uuid", sessionUuid)
                        .toString()
                    tcpForwarder.sendProtocolMessage(message)
                    attempts++
                    Log.d(TAG, "Sent session_start attempt $attempts/$MAX_ATTEMPTS: $sessionUuid")
                } else {
                    Log.d(TAG, "TCP not connected, waiting before retry...")
                }
                delay(RETRY_INTERVAL_MS)
            }
            // Still equal only when attempts ran out with no ack or replacement; pendingStart
            // stays set, so a later ack still marks it acknowledged.
            if (pendingStart.value == sessionUuid) {
                Log.w(TAG, "session_start not acknowledged after $MAX_ATTEMPTS attempts: $sessionUuid")
            }
        }
    }

    /**
     * Send session_stop with retry logic.
     * Retries every 5 seconds, up to 10 times.
     */
    fun sendSessionStop(sessionUuid: String) {
        pendingStop.value = sessionUuid
        _stopAcknowledged.value = false

        scope.launch {
            var attempts = 0
            // Same loop as session_start but keyed on pendingStop, so start and stop retries run
            // independently of each other.
            while (pendingStop.value == sessionUuid && attempts < MAX_ATTEMPTS) {
                if (tcpForwarder.state.value == TcpForwarder.State.CONNECTED) {
                    val message = """{"type":"session_stop","session_uuid":"$sessionUuid"}"""
                    tcpForwarder.sendProtocolMessage(message)
                    attempts++
                    Log.d(TAG, "Sent session_stop attempt $attempts/$MAX_ATTEMPTS: $sessionUuid")
                } else {
                    Log.d(TAG, "TCP not connected, waiting before retry...")
                }
                delay(RETRY_INTERVAL_MS)
            }
            if (pendingStop.value == sessionUuid) {
                Log.w(TAG, "session_stop not acknowledged after $MAX_ATTEMPTS attempts: $sessionUuid")
            }
        }
    }
}
