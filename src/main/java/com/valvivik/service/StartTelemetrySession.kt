/*
 * Prepares and opens a telemetry session on the server. It sets the auth token, starts the
 * forwarder if it is disconnected, waits a bounded time for CONNECTED, then creates a new session
 * UUID and starts the session on the forwarder. The session is started even when the host or port
 * is unusable or the wait times out, so startSession may run on a forwarder that is not connected.
 */
package com.valvivik.service

import android.annotation.SuppressLint
import android.util.Log
import com.valvivik.ValviVikApp
import com.valvivik.auth.AuthManager
import com.valvivik.db.SessionUuidManager
import com.valvivik.network.TcpForwarder
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

@SuppressLint("NewApi", "MissingPermission")
internal class StartTelemetrySession(
    private val authManager: AuthManager,
    private val service: InterceptorService,
    private val host: String,
    private val port: Int,
    private val app: ValviVikApp,
    private val connectTimeoutMillis: Long
) {
    suspend operator fun invoke() {
        // Set up auth token for TCP connection
        val authToken = authManager.ensureValidToken()
        Log.i(
            InterceptorService.TAG,
            "Auth setup: isLoggedIn=${authManager.isLoggedIn()}, hasValidToken=${authToken != null}, tokenLen=${authToken?.length ?: 0}"
        )
        service.tcpForwarder.updateAuthToken(authToken)

        if (host.isNotBlank() && port > 0) {
            // The storage manager is assigned before start, and whether or not a start is needed.
            service.tcpForwarder.localStorageManager =
                app.localStorageManager
            if (service.tcpForwarder.state.value ==
                TcpForwarder.State.DISCONNECTED
            ) {
                service.tcpForwarder.start(host, port)
            }

            // Wait for TCP connection (with timeout)
            try {
                // AwaitTcpConnected never gives up by itself, so withTimeout caps the wait at
                // connectTimeoutMillis; only its TimeoutCancellationException is caught below.
                withTimeout(connectTimeoutMillis) {
                    AwaitTcpConnected(service)()
                }
                Log.i(
                    InterceptorService.TAG,
                    "TCP connected, starting telemetry session"
                )
            } catch (e: TimeoutCancellationException) {
                Log.w(
                    InterceptorService.TAG,
                    "Timeout waiting for TCP connection, starting session anyway"
                )
            }
        }

        // Start telemetry session on the server.
        // Use UUID from SessionUuidManager.
        val uuid = SessionUuidManager.INSTANCE.startNewSession(service.applicationContext)
        // The UUID is stored on the forwarder before startSession is called.
        service.tcpForwarder.currentSessionUuid = uuid
        service.tcpForwarder.startSession()
    }

}
