/*
 * When the auth-error flag is set, refreshes the access token, pushes it to the forwarder and
 * restarts the connection to the forwarder's own stored host and port. A false flag or a null
 * refreshed token leaves the forwarder untouched.
 */
package com.valvivik.service

import android.annotation.SuppressLint
import android.util.Log
import com.valvivik.auth.AuthManager

@SuppressLint("NewApi", "MissingPermission")
internal class RefreshOnAuthError(
    private val authManager: AuthManager,
    private val service: InterceptorService
) {
    suspend operator fun invoke(authError: Boolean) {
    if (authError) {
        Log.i(
            InterceptorService.TAG,
            "Auth error, attempting refresh..."
        )
        val newToken =
            authManager.refreshAccessToken()
        if (newToken != null) {
            service.tcpForwarder.updateAuthToken(newToken)
            Log.i(
                InterceptorService.TAG,
                "Token refreshed after auth error, reconnecting TCP..."
            )
            val host =
                service.tcpForwarder.serverHost
            val port =
                service.tcpForwarder.serverPort
            // Unlike ConnectTcp, stop then start runs whatever the current state is, forcing a new
            // connection; a blank stored host or a non-positive port skips the restart but keeps
            // the new token.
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
