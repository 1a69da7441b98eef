/*
 * A predicate used by AwaitTcpConnected: it is true only when the state is CONNECTED.
 */
package com.valvivik.service

import android.annotation.SuppressLint
import com.valvivik.network.TcpForwarder

@SuppressLint("NewApi", "MissingPermission")
internal class TcpConnectedCheck() {
    suspend fun check(state: TcpForwarder.State): Boolean = state == TcpForwarder.State.CONNECTED
}
