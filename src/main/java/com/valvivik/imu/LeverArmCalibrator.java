package com.valvivik.imu;

import kotlin.collections.CollectionsKt;

import android.util.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Calibrates the mounting height of the IMU (lever arm) from vertical
 * acceleration and lean rate.
 * <p>
 * Each sample gives a height estimate from the ratio of vertical acceleration
 * to the squared lean rate; the calibrator takes the median of the buffered
 * estimates, then requires 10 consecutive stable medians (±8 cm) before
 * declaring convergence.
 */
public final class LeverArmCalibrator {

    private static final String TAG = "LeverArmCalibrator";

    /** Eligibility threshold for entry into the sample buffer. */
    public static final double MIN_LEAN_RATE_RAD = 0.087;

    /** Number of recent medians that must agree before convergence. */
    public static final int STABILITY_SAMPLES = 10;

    /**
     * Stability tolerance (m, symmetric ±).
     */
    public static final double STABILITY_THRESHOLD = 0.08;

    /** Minimum eligible samples before evaluating convergence. */
    public static final int MIN_SAMPLES = 30;

    /** Maximum reservoir size; the median is over at most this many samples. */
    public static final int MAX_SAMPLES = 200;

    /** Plausible range (m) for the converged height. */
    public static final double MIN_HEIGHT = 0.3;
    public static final double MAX_HEIGHT = 1.5;

    private final ArrayDeque<Double> heightEstimates;
    private final ArrayDeque<Double> recentMedians;
    private int validSampleCount;

    public LeverArmCalibrator() {
        this.heightEstimates = new ArrayDeque<>(MAX_SAMPLES);
        this.recentMedians = new ArrayDeque<>(STABILITY_SAMPLES);
        this.validSampleCount = 0;
    }

    /**
     * An empty collection yields 0.0. An even count averages the two middle values, so [0.7, 0.8,
     * 0.9, 1.0] gives 0.85.
     */
    private final double computeMedian(Collection<Double> collection) {
        if (collection.isEmpty()) {
            return 0.0;
        }
        List<Double> sorted = CollectionsKt.sorted(collection);
        int mid = sorted.size() / 2;
        return sorted.size() % 2 == 0
            ? (sorted.get(mid - 1) + sorted.get(mid)) / 2.0
            : sorted.get(mid);
    }

    /**
     * Adds one sample. Computes a per-sample height estimate via <em>h = verticalAccel / leanRate²</em>,
     * then:
     * <ul>
     * <li>compute the median of the buffered height estimates</li>
     * <li>keep the median in a small recent-history ring</li>
     * <li>declare convergence only when the recent medians are mutually stable within
     *     {@link #STABILITY_THRESHOLD} and their mean lies in the plausible-height range</li>
     * </ul>
     * <p>
     * Requires the bike to be actively leaning (|lean rate| ≥ 0.087 rad/s); stationary or
     * low-rate inputs return {@link HeightCalResult.InsufficientMotion} (or
     * {@link HeightCalResult.Collecting} if at least one valid sample has been seen).
     *
     * @param verticalAccel vertical linear acceleration (m/s²)
     * @param leanRate lean rate (rad/s), used for the eligibility gate and the height estimate
     * @return calibration result
     */
    public final HeightCalResult addSample(double verticalAccel, double leanRate) {
        // 0.087 rad/s is about 5 deg/s. Below it, the call adds nothing and only reports whether
        // any estimate has been accepted yet.
        if (Math.abs(leanRate) < MIN_LEAN_RATE_RAD) {
            return this.validSampleCount == 0 ? HeightCalResult.InsufficientMotion.INSTANCE : HeightCalResult.Collecting.INSTANCE;
        }
        // After the gate, leanRate² is at least 0.0076, so the estimate is always computed. For
        // example, 2.0 m/s² at 1.5 rad/s gives 2.0 / 2.25 ≈ 0.89 m.
        double h = leanRate * leanRate > 1.0E-10
            ? verticalAccel / (leanRate * leanRate)
            : 0.0;
        // Discard implausible per-sample estimates
        if (h > 0.05 && h < 3.0) {
            // Keeps at most 200 estimates, dropping the oldest, so the median follows recent
            // motion.
            if (this.heightEstimates.size() >= MAX_SAMPLES) {
                this.heightEstimates.removeFirst();
            }
            this.heightEstimates.addLast(h);
            // This count keeps growing past 200; it counts accepted estimates, not buffer size.
            this.validSampleCount++;
        }
        if (this.validSampleCount < MIN_SAMPLES) {
            return HeightCalResult.Collecting.INSTANCE;
        }
        // From 30 accepted estimates onward, every eligible call adds a median, even when its own
        // estimate was rejected.
        double median = computeMedian(this.heightEstimates);
        if (this.recentMedians.size() >= STABILITY_SAMPLES) {
            this.recentMedians.removeFirst();
        }
        this.recentMedians.addLast(median);
        // With every estimate accepted, the earliest possible success is the 39th.
        if (this.recentMedians.size() < STABILITY_SAMPLES) {
            return HeightCalResult.Collecting.INSTANCE;
        }
        double mean = CollectionsKt.averageOfDouble(this.recentMedians);
        ArrayDeque<Double> medians = this.recentMedians;
        Iterator<Double> iterator = medians.iterator();
        while (iterator.hasNext()) {
            // Every one of the 10 medians must lie within 0.08 m of their mean. A single outlier
            // keeps the result at Collecting.
            if (Math.abs(iterator.next() - mean) > STABILITY_THRESHOLD) {
                List<String> medianStrings = new ArrayList<>(medians.size());
                Iterator<Double> iterator2 = medians.iterator();
                while (iterator2.hasNext()) {
                    double value = iterator2.next();
                    medianStrings.add(String.format("%.2f", value));
                }
                Log.d(TAG, String.format("Not stable: medians=" + medianStrings + ", mean=%.3f", mean));
                return HeightCalResult.Collecting.INSTANCE;
            }
        }
        // The range check uses the mean, but on success the latest median is returned.
        if (mean < MIN_HEIGHT || mean > MAX_HEIGHT) {
            Log.w(TAG, "Invalid height: median=" + String.format("%.3f", median)
                + "m, mean=" + String.format("%.3f", mean)
                + "m, samples=" + this.validSampleCount);
            return HeightCalResult.InvalidHeight.INSTANCE;
        }
        Log.i(TAG, "Calibration converged: median=" + String.format("%.3f", median)
            + "m, mean=" + String.format("%.3f", mean)
            + "m, samples=" + this.validSampleCount);
        return new HeightCalResult.Success(median);
    }

    public final int getProgress() {
        // Reaches 100% at 30 accepted estimates, before stability is tested; for example, 15
        // estimates show 50%.
        return Math.min(100, (this.validSampleCount * 100) / MIN_SAMPLES);
    }

    public final void reset() {
        this.heightEstimates.clear();
        this.recentMedians.clear();
        this.validSampleCount = 0;
    }
}
