package com.valvivik.imu;

import kotlin.ranges.RangesKt;

/**
 * Lever-arm compensation for the longitudinal accelerometer.
 *
 * Subtracts (h · ω² · cos θ + h · α · sin θ) / g from the raw reading, where
 * ω is the lean rate, α its low-pass-filtered derivative, θ the roll angle
 * and h the mounting height.
 */
public final class LeverArmCompensator {

    public static final double DEFAULT_HEIGHT = 0.8;
    public static final double MIN_HEIGHT = 0.3;
    public static final double MAX_HEIGHT = 1.5;

    private static final double ALPHA_FILTER_NEW = 0.2;
    private static final double ALPHA_FILTER_MEMORY = 0.8;
    private static final double G = 9.81;

    private double alphaFiltered;
    private boolean hasFirstSample;
    private double mountingHeight;
    private double prevLeanRateRad;

    public LeverArmCompensator() {
        this(DEFAULT_HEIGHT);
    }

    /**
     * Not clamped here; only setHeight enforces 0.3..1.5.
     */
    public LeverArmCompensator(double mountingHeight) {
        this.mountingHeight = mountingHeight;
    }

    /**
     * Angular acceleration is 0 on the first sample after construction or reset, and when dtSec <=
     * 0, so the differencing never divides by zero or jumps from the initial zero lean rate.
     */
    public final double compensate(double accelLongRaw, double leanRateRad, double rollRad, double dtSec) {
        double angularAcc = (this.hasFirstSample && dtSec > 0.0d) ? (leanRateRad - this.prevLeanRateRad) / dtSec : 0.0d;
        // Exponential smoothing: 80% of the previous value plus 20% of the new one. A steady 10
        // rad/s² from rest gives 2, then 3.6, then 4.88.
        this.alphaFiltered = (this.alphaFiltered * ALPHA_FILTER_MEMORY) + (ALPHA_FILTER_NEW * angularAcc);
        this.prevLeanRateRad = leanRateRad;
        this.hasFirstSample = true;
        double cosRoll = Math.cos(rollRad);
        double sinRoll = Math.sin(rollRad);
        // Example: h = 0.8, ω = 1 rad/s, θ = 0, α = 0 subtracts 0.8 / 9.81 ≈ 0.0815.
        return accelLongRaw - (((this.mountingHeight * leanRateRad) * leanRateRad * cosRoll) + ((this.mountingHeight * this.alphaFiltered) * sinRoll)) / G;
    }

    public final double getHeight() {
        return this.mountingHeight;
    }

    /**
     * Mounting height is kept; only the filter state restarts.
     */
    public final void reset() {
        this.prevLeanRateRad = 0.0d;
        this.alphaFiltered = 0.0d;
        this.hasFirstSample = false;
    }

    public final void setHeight(double h) {
        this.mountingHeight = RangesKt.coerceIn(h, MIN_HEIGHT, MAX_HEIGHT);
    }
}
