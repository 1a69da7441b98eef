package com.valvivik.ui

import com.valvivik.network.TcpForwarder
import com.valvivik.service.InterceptorService
import kotlinx.coroutines.flow.collectLatest

/**
 * Observe TCP connection state, set key status texts, and update connect/disconnect button.
 */
internal suspend fun MainActivity.observeTcpState(service: InterceptorService) {
    // collectLatest cancels an unfinished update when a newer state arrives, so the views reflect
    // the most recent state.
    service.tcpForwarder.state.collectLatest { state ->
        // Update status texts
        binding.txtTcpState.text = "TCP: $state"
        
        // Update connection indicator
        val color = when (state) {
            // ARGB literals with full alpha exceed Int range, so toInt() is needed for
            // setBackgroundColor.
            TcpForwarder.State.CONNECTED -> 0xFF4CAF50.toInt() // Green
            TcpForwarder.State.CONNECTING -> 0xFF2196F3.toInt() // Blue
            TcpForwarder.State.DISCONNECTED -> 0xFF9E9E9E.toInt() // Gray
            TcpForwarder.State.ERROR -> 0xFFF44336.toInt() // Red
        }
        binding.indicatorTcp.setBackgroundColor(color)
        
        binding.btnUpdateTcp.text = when (state) {
            // CONNECTING counts as active, so Disconnect is offered before the connection
            // completes.
            TcpForwarder.State.CONNECTED, TcpForwarder.State.CONNECTING -> "Disconnect"
            TcpForwarder.State.DISCONNECTED, TcpForwarder.State.ERROR -> "Connect"
        }
    }
}
