package com.valvivik.sensor

/**
 * Hardware details of one phone sensor, as android.hardware.Sensor reports them.
 */
data class SensorInfo(
    val name: String,
    val vendor: String,
    val version: Int,
    val resolution: Float,
    val maxRange: Float,
    val minDelay: Int,      // microseconds, 0 for sensors that report on change
    val power: Float        // mA
)
