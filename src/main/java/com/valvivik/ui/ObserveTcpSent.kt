package com.valvivik.ui

import com.valvivik.service.InterceptorService
import kotlinx.coroutines.flow.collectLatest

/**
 * Observe packets sent count and bytes sent count, update txtTcpSent.
 */
internal suspend fun MainActivity.observeTcpSent(service: InterceptorService) {
    // Only packet count changes redraw this text; bytesSent is read at that moment.
    service.tcpForwarder.packetsSent.collectLatest { packets ->
        binding.txtTcpSent.text = "TCP Sent: $packets pkts (${service.tcpForwarder.bytesSent.value} bytes)"
    }
}
