/*
 * Replaces the activity's device list and adapter entries with each new discovered-device list
 * from the BLE client.
 */
package com.valvivik.ui

import com.valvivik.service.InterceptorService
import kotlinx.coroutines.flow.collectLatest

internal suspend fun observeDiscoveredDevices(svc: InterceptorService, activity: MainActivity) {
    svc.bleClient.discoveredDevices.collectLatest { devices ->
        activity.discoveredDevices.clear()
        activity.discoveredDevices.addAll(devices)
        activity.deviceAdapter.apply {
            clear()
            // These rows are in the same order as discoveredDevices, so a row index refers to the
            // same device in both.
            addAll(devices.map { "${it.name ?: "Unknown"} (${it.address})" })
            notifyDataSetChanged()
        }
    }
}
