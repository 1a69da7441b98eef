package com.valvivik.ui

import com.valvivik.service.InterceptorService
import kotlinx.coroutines.flow.collectLatest

/**
 * Observe TCP status messages and update txtTcpStatus.
 */
internal suspend fun MainActivity.observeTcpStatus(service: InterceptorService) {
    // Each new message replaces the previous text, so only the latest is shown.
    service.tcpForwarder.statusMessage.collectLatest { msg ->
        binding.txtTcpStatus.text = msg
    }
}
