/*
 * Converts a PhoneSensorData reading into an ImuSample. The timestamp and sequence number are
 * copied as they are, each acceleration axis is divided by standard gravity, and each gyro axis is
 * multiplied by degrees per radian.
 */
package com.valvivik.source;

import com.valvivik.sensor.PhoneSensorData;

public final class ImuSampleKt {
    private static final double GRAVITY_MS2 = 9.80665;
    private static final double RAD_TO_DEG = 57.29577951308232;

    public static final ImuSample toImuSample(PhoneSensorData data) {
        // For example, an acceleration of 9.80665 becomes 1.0, and a gyro rate of 1.0 becomes
        // about 57.3.
        return new ImuSample(data.getTimestampNs(), data.getSequenceNum(), data.getAccelX() / GRAVITY_MS2, data.getAccelY() / GRAVITY_MS2, data.getAccelZ() / GRAVITY_MS2, data.getGyroX() * RAD_TO_DEG, data.getGyroY() * RAD_TO_DEG, data.getGyroZ() * RAD_TO_DEG);
    }
}
