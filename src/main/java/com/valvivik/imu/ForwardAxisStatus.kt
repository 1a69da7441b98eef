package com.valvivik.imu

/**
 * How far the mounting detector has got in finding the motorcycle's forward axis.
 */
enum class ForwardAxisStatus {
    PENDING,
    CONVERGING,
    CALIBRATED
}
