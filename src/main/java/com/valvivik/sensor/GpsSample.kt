package com.valvivik.sensor

/**
 * GPS position sample from the phone's GPS receiver.
 */
data class GpsSample(
    val timestampNs: Long,      // nanoseconds
    val latitude: Double,        // degrees
    val longitude: Double,       // degrees
    val altitude: Double,        // meters
    val speed: Float,            // m/s
    val bearing: Float,          // degrees from North (0-360)
    val accuracy: Float,         // estimated accuracy in meters
    val speedAccuracy: Float?,   // speed accuracy in m/s
    val bearingAccuracy: Float?  // bearing accuracy in degrees
)
