/*
 * Mirrors the BLE client's connection state on the main screen, updating a status label and a
 * colored indicator for each emitted state. When the state reaches READY, it saves the connected
 * device's address and name to preferences.
 */
package com.valvivik.ui

import com.valvivik.ble.RaceBoxBleClient
import com.valvivik.service.InterceptorService
import kotlinx.coroutines.flow.collectLatest

internal suspend fun observeBleConnectionState(svc: InterceptorService, activity: MainActivity) {
    svc.bleClient.connectionState.collectLatest { state ->
        activity.binding.txtBleState.text = "BLE: $state"
        activity.binding.indicatorBle.setBackgroundColor(when (state) {
            RaceBoxBleClient.ConnectionState.READY         -> 0xFF4CAF50.toInt() // green
            RaceBoxBleClient.ConnectionState.CONNECTED,
            RaceBoxBleClient.ConnectionState.DISCOVERING_SERVICES -> 0xFFFFC107.toInt() // amber
            RaceBoxBleClient.ConnectionState.SCANNING,
            RaceBoxBleClient.ConnectionState.CONNECTING           -> 0xFF2196F3.toInt() // blue
            RaceBoxBleClient.ConnectionState.DISCONNECTED         -> 0xFFF44336.toInt() // red
        })
        // Persist the device address and name once we reach READY
        if (state == RaceBoxBleClient.ConnectionState.READY) {
            // If no connected device is recorded at READY, nothing is saved.
            svc.bleClient.connectedDevice?.let { dev ->
                activity.savedBleAddress = dev.address
                // A device without a name falls back to its address, so the saved name is never
                // null.
                activity.savedBleName    = dev.name ?: dev.address
                activity.savePreferences()
            }
        }
    }
}
