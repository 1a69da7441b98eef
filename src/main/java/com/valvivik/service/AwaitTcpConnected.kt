/*
 * Suspends until the forwarder's state flow yields a value that TcpConnectedCheck accepts, and
 * returns that state; it has no timeout of its own.
 */
package com.valvivik.service

import android.annotation.SuppressLint
import com.valvivik.network.TcpForwarder
import kotlinx.coroutines.flow.first

@SuppressLint("NewApi", "MissingPermission")
internal class AwaitTcpConnected(
    private val service: InterceptorService
) {
    suspend operator fun invoke(): TcpForwarder.State {
    return service.tcpForwarder.state.first {
        TcpConnectedCheck().check(it)
    }
    }

}
