/*
 * Runs the same steps as RefreshOnAuthError, triggered by a token-expired flag: refresh the access
 * token, push it to the forwarder, then stop and restart the connection to the forwarder's stored
 * host and port.
 */
package com.valvivik.service

import android.annotation.SuppressLint
import android.util.Log
import com.valvivik.auth.AuthManager

@SuppressLint("NewApi", "MissingPermission")
internal class RefreshOnTokenExpired(
    private val authManager: AuthManager,
    private val service: InterceptorService
) {
    suspend operator fun invoke(authExpired: Boolean) {
    if (authExpired) {
        Log.i(
            InterceptorService.TAG,
            "Token expired, attempting refresh..."
        )
        val newToken = authManager.refreshAccessToken()
        // A null refresh result ends here, with no restart and no token update, so the forwarder
        // keeps whatever token it had.
        if (newToken != null) {
            service.tcpForwarder.updateAuthToken(newToken)
            Log.i(
                InterceptorService.TAG,
                "Token refreshed, reconnecting TCP..."
            )
            val host =
                service.tcpForwarder.serverHost
            val port =
                service.tcpForwarder.serverPort
            if (host.isNotBlank() && port > 0) {
                service.tcpForwarder.stop()
                service.tcpForwarder.start(
                    host,
                    port
                )
            }
        }
    }
    }

}
