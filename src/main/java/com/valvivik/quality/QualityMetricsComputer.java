/*
 * Keeps the last sampleRateHz × windowSeconds IMU samples in parallel ring buffers (750 with the
 * default 25 Hz over 30 s) and derives window statistics from them. addSample writes one slot in
 * each buffer at head and then advances head. Each getter returns 0.0 until the window has filled
 * once, and after that scans the full buffers. Every access holds lock, so a reader on another
 * thread never sees a half-written sample.
 */
package com.valvivik.quality;

import java.util.Arrays;

/**
 * Reliability metrics computed over a rolling sample window.
 *
 * Thread-safe: all public methods synchronise on [lock].
 */
public final class QualityMetricsComputer {

    private static final double ACCEL_MAG_LOW = 0.7d;
    private static final double ACCEL_MAG_HIGH = 2.0d;
    private static final double ALPHA = 0.4d;
    private static final double EPSILON = 1.0E-12d;

    private final int capacity;
    private int count;
    private double emaGyroRoll;
    private boolean emaInitialised;
    /**
     * Next slot to write; once the buffers are full, this is also the slot of the oldest sample.
     */
    private int head;
    private final double[] accelMagBuf;
    private final double[] gyroRollBuf;
    private final double[] gyroXBuf;
    private final double[] gyroYBuf;
    private final double[] gyroZBuf;
    private final Object lock;
    private final int sampleRateHz;
    private final int windowSeconds;

    public QualityMetricsComputer() {
        this(25, 30);
    }

    public QualityMetricsComputer(int sampleRateHz, int windowSeconds) {
        this.sampleRateHz = sampleRateHz;
        this.windowSeconds = windowSeconds;
        int capacity = sampleRateHz * windowSeconds;
        this.capacity = capacity;
        this.gyroRollBuf = new double[capacity];
        this.accelMagBuf = new double[capacity];
        this.gyroXBuf = new double[capacity];
        this.gyroYBuf = new double[capacity];
        this.gyroZBuf = new double[capacity];
        this.lock = new Object();
    }

    private final int startIndex() {
        return this.head;
    }

    /**
     * gx goes into both gyroRollBuf and gyroXBuf. The first sample seeds the running average
     * directly; each later sample blends 0.6 of the old value with ALPHA (0.4) of gx.
     */
    public final void addSample(double ax, double ay, double az, double gx, double gy, double gz) {
        synchronized (this.lock) {
            double accelMag = Math.sqrt((ax * ax) + (ay * ay) + (az * az));
            int slot = this.head;
            this.accelMagBuf[slot] = accelMag;
            this.gyroRollBuf[slot] = gx;
            this.gyroXBuf[slot] = gx;
            this.gyroYBuf[slot] = gy;
            this.gyroZBuf[slot] = gz;
            if (!this.emaInitialised) {
                this.emaGyroRoll = gx;
                this.emaInitialised = true;
            } else {
                this.emaGyroRoll = (this.emaGyroRoll * 0.6d) + (gx * ALPHA);
            }
            // After the last slot, head wraps to slot 0, so new samples overwrite the oldest ones.
            this.head = (this.head + 1) % this.capacity;
            if (this.count < this.capacity) {
                this.count++;
            }
        }
    }

    /**
     * Returns the fraction of the window whose acceleration magnitude lies in [0.7, 2.0]
     * inclusive; with 750 slots and 600 of them in range, it returns 0.8. Slot order does not
     * matter here, so the scan starts at index 0.
     */
    public final double getAccelReliability() {
        synchronized (this.lock) {
            if (this.count < this.capacity) {
                return 0.0d;
            }
            int inRange = 0;
            for (int i = 0; i < this.capacity; i++) {
                double v = this.accelMagBuf[i];
                if (ACCEL_MAG_LOW <= v && v <= ACCEL_MAG_HIGH) {
                    inRange++;
                }
            }
            return (double) inRange / this.capacity;
        }
    }

    /**
     * Returns the length of the vector of per-axis means over the three gyro buffers; means of
     * 0.3, 0.4 and 0 give 0.5.
     */
    public final double getGyroBiasDegS() {
        synchronized (this.lock) {
            if (this.count < this.capacity) {
                return 0.0d;
            }
            double sumX = 0.0d;
            double sumY = 0.0d;
            double sumZ = 0.0d;
            for (int i = 0; i < this.capacity; i++) {
                sumX += this.gyroXBuf[i];
                sumY += this.gyroYBuf[i];
                sumZ += this.gyroZBuf[i];
            }
            double meanX = sumX / this.capacity;
            double meanY = sumY / this.capacity;
            double meanZ = sumZ / this.capacity;
            return Math.sqrt((meanX * meanX) + (meanY * meanY) + (meanZ * meanZ));
        }
    }

    /**
     * Applies the same 0.6/0.4 smoothing to the roll buffer, going from the oldest sample at head
     * to the newest. The smoothed value s is treated as signal and the residual x − s as noise,
     * and the method returns the ratio of their mean powers.
     */
    public final double getGyroRollSnr() {
        synchronized (this.lock) {
            if (this.count < this.capacity) {
                return 0.0d;
            }
            double sigPow = 0.0d;
            double noisePow = 0.0d;
            double s = this.gyroRollBuf[startIndex()];
            for (int i = 0; i < this.capacity; i++) {
                double x = this.gyroRollBuf[(startIndex() + i) % this.capacity];
                if (i == 0) {
                    s = x;
                } else {
                    s = (0.6d * s) + (ALPHA * x);
                }
                double e = x - s;
                sigPow += s * s;
                noisePow += e * e;
            }
            // EPSILON sets a floor on the noise power: a constant signal of 2 has zero residual,
            // which gives 4 / 1e-12 = 4e12 rather than a division by zero.
            return (sigPow / this.capacity) / Math.max(noisePow / this.capacity, EPSILON);
        }
    }

    public final boolean isReady() {
        synchronized (this.lock) {
            return this.count >= this.capacity;
        }
    }

    /**
     * Returns the object to its just-constructed state, so every getter reports 0.0 again until a
     * fresh window has filled.
     */
    public final void reset() {
        synchronized (this.lock) {
            this.head = 0;
            this.count = 0;
            this.emaGyroRoll = 0.0d;
            this.emaInitialised = false;
            Arrays.fill(this.gyroRollBuf, 0.0);
            Arrays.fill(this.accelMagBuf, 0.0);
            Arrays.fill(this.gyroXBuf, 0.0);
            Arrays.fill(this.gyroYBuf, 0.0);
            Arrays.fill(this.gyroZBuf, 0.0);
        }
    }
}
