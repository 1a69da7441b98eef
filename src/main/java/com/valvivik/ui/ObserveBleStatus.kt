/*
 * Shows each status message from the BLE client in the status text, replacing the previous
 * message.
 */
package com.valvivik.ui

import com.valvivik.service.InterceptorService
import kotlinx.coroutines.flow.collectLatest

internal suspend fun observeBleStatus(svc: InterceptorService, activity: MainActivity) {
    svc.bleClient.statusMessage.collectLatest { msg ->
        activity.binding.txtBleStatus.text = msg
    }
}
