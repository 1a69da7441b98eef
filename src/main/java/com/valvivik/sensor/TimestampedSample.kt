package com.valvivik.sensor

/**
 * One raw accelerometer or gyroscope reading with its SensorEvent timestamp.
 */
data class TimestampedSample(
    val timestampNs: Long,  // nanoseconds since boot
    val x: Float,
    val y: Float,
    val z: Float
)
