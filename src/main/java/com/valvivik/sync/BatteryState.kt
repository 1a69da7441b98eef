package com.valvivik.sync

/**
 * Immutable snapshot of the current battery and power-save state.
 */
data class BatteryState(
    val level: Int,
    val isCharging: Boolean,
    val isPowerSaveMode: Boolean,
    val shouldPauseSync: Boolean,
)
