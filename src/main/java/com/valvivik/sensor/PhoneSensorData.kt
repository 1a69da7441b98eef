package com.valvivik.sensor

/**
 * Phone IMU sample from accelerometer and gyroscope.
 *
 * @property timestampNs sample timestamp in nanoseconds
 * @property sequenceNum sample counter
 * @property accelX acceleration along device X axis
 * @property accelY acceleration along device Y axis
 * @property accelZ acceleration along device Z axis
 * @property gyroX rotation rate around X axis
 * @property gyroY rotation rate around Y axis
 * @property gyroZ rotation rate around Z axis
 */
data class PhoneSensorData(
    val timestampNs: Long,
    val sequenceNum: Long,
    val accelX: Double,
    val accelY: Double,
    val accelZ: Double,
    val gyroX: Double,
    val gyroY: Double,
    val gyroZ: Double
)
