/*
 * Displays each BLE packet count emitted by the client as a labelled number on the main screen.
 */
package com.valvivik.ui

import com.valvivik.service.InterceptorService
import kotlinx.coroutines.flow.collectLatest

internal suspend fun observePacketCount(svc: InterceptorService, activity: MainActivity) {
    svc.bleClient.packetCountFlow.collectLatest { count ->
        activity.binding.txtPacketCount.text = "BLE Packets: $count"
    }
}
