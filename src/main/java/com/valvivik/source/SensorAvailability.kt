package com.valvivik.source

/** Sensor availability report. */
data class SensorAvailability(
    val accelerometer: Boolean,
    val gyroscope: Boolean,
    val gps: Boolean,
)
