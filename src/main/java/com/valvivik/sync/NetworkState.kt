package com.valvivik.sync

/**
 * Network state snapshot
 */
data class NetworkState(
    val isConnected: Boolean,
    val isWifi: Boolean,
    val isMobile: Boolean
)
