/*
 * Height calibration states: collecting, insufficient motion, invalid height, or success carrying
 * the height.
 */
package com.valvivik.imu

sealed class HeightCalResult {
    object Collecting : HeightCalResult()
    object InsufficientMotion : HeightCalResult()
    object InvalidHeight : HeightCalResult()
    data class Success(val height: Double) : HeightCalResult()
}
