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

/**
 * The timestamp is elapsedRealtimeNanos, the clock SensorEvent timestamps use. Accuracies the
 * provider does not give are null.
 */
fun android.location.Location.toGpsSample(): GpsSample = GpsSample(
    timestampNs = elapsedRealtimeNanos,
    latitude = latitude,
    longitude = longitude,
    altitude = altitude,
    speed = speed,
    bearing = bearing,
    accuracy = accuracy,
    speedAccuracy = if (hasSpeedAccuracy()) speedAccuracyMetersPerSecond else null,
    bearingAccuracy = if (hasBearingAccuracy()) bearingAccuracyDegrees else null
)
