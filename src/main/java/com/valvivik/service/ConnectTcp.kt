/*
 * Makes sure a valid auth token exists and hands it to the forwarder, then starts the TCP
 * forwarder only when a usable host and port are given and it is currently disconnected.
 */
package com.valvivik.service

import android.annotation.SuppressLint
import android.util.Log
import com.valvivik.auth.AuthManager
import com.valvivik.network.TcpForwarder

@SuppressLint("NewApi", "MissingPermission")
internal class ConnectTcp(
    private val authManager: AuthManager,
    private val service: InterceptorService,
    private val host: String,
    private val port: Int
) {
    suspend operator fun invoke() {
        // Ensure auth token is valid before attempting TCP connection
        val authToken = authManager.ensureValidToken()
        Log.i(
            InterceptorService.TAG,
            "ACTION_CONNECT: Auth setup: isLoggedIn=${authManager.isLoggedIn()}, hasValidToken=${authToken != null}"
        )
        service.tcpForwarder.updateAuthToken(authToken)

        // A blank host or a non-positive port skips the start, but the token update above still
        // happens; any state other than DISCONNECTED leaves the forwarder running as it is.
        if (host.isNotBlank() && port > 0 &&
            service.tcpForwarder.state.value ==
            TcpForwarder.State.DISCONNECTED
        ) {
            service.tcpForwarder.start(host, port)
        }
    }

}
