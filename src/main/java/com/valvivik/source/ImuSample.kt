package com.valvivik.source

/** IMU sample with g-force and rotation rate readings. */
data class ImuSample(
    val timestampNs: Long,
    val sequenceNum: Long,
    val gForceX: Double,
    val gForceY: Double,
    val gForceZ: Double,
    val rotRateX: Double,
    val rotRateY: Double,
    val rotRateZ: Double,
)
