package com.valvivik.imu

import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Detects periods of near-zero speed and rotation for Zero Velocity Update (ZUPT).
 */
class ZuptDetector {
    private var stationarySamples = 0

    /**
     * Returns true once enough consecutive samples show low speed and a low gyro rate.
     *
     * @param speedMmPerS  speed in mm/s
     * @param x            angular rate around the x axis (deg/s)
     * @param y            angular rate around the y axis (deg/s)
     * @param z            angular rate around the z axis (deg/s)
     * @param biasX/Y/Z    bias in radians, converted to degrees before it is subtracted
     */
    fun update(
        speedMmPerS: Long,
        x: Double, y: Double, z: Double,
        biasX: Double = 0.0, biasY: Double = 0.0, biasZ: Double = 0.0
    ): Boolean {
        // 57.29577951308232 converts radians to degrees
        val gx = x - biasX * 57.29577951308232
        val gy = y - biasY * 57.29577951308232
        val gz = z - biasZ * 57.29577951308232
        val gyroMag = sqrt(gx * gx + gy * gy + gz * gz)

        // Both limits must hold on the same sample; abs() makes reversing count like forward
        // motion.
        if (abs(speedMmPerS) < SPEED_THRESHOLD_MM_S && gyroMag < GYRO_THRESHOLD_DEG_S) {
            stationarySamples++
        } else {
            // Any moving sample restarts the count, so the still samples must be consecutive.
            stationarySamples = 0
        }

        // With 5 required, the fifth still sample in a row is the first to return true, and it
        // stays true while stillness lasts.
        return stationarySamples >= MIN_STATIONARY_SAMPLES
    }

    fun reset() { stationarySamples = 0 }

    companion object {
        private const val SPEED_THRESHOLD_MM_S = 500L   // 50 cm/s
        private const val GYRO_THRESHOLD_DEG_S  = 2.0
        private const val MIN_STATIONARY_SAMPLES = 5
    }
}
