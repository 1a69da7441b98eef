/*
 * Turns a stationary hold and a gentle rocking phase into IMU bias offsets and mounting data, and
 * stores them in SharedPreferences as JSON. The expected call order is startCalibration, then
 * addSample until 250 motion-free samples are collected, at which point computeCalibration
 * averages them, checks gravity, and moves to LEAN_DETECTING. addLeanSample then feeds roll and
 * pitch rates to the shared MountingOrientationDetector until it converges, after which everything
 * is saved and the state becomes DONE. loadCalibration restores a saved result. Progress, status
 * text, forward-axis status and mounting height are published through StateFlows whose mutable
 * backing flows only this class writes.
 */
package com.valvivik.imu;

import kotlin.Pair;

import kotlin.collections.ArraysKt;

import kotlin.ranges.RangesKt;

import android.content.Context;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

/**
 * Calibrates IMU sensors by collecting samples while the bike is stationary,
 * computing bias offsets to remove gravity and sensor drift.
 * <p>
 * Also performs vehicle-axis mounting orientation detection via lean-rate yaw offset.
 * <p>
 * Calibration state machine: IDLE → UPRIGHT_HOLD → LEAN_DETECTING → DONE
 */
public final class ImuCalibrator {

    private static final String TAG = "ImuCalibrator";
    private static final String PREFS_NAME = "imu_calibration";
    private static final String KEY_CALIBRATION = "calibration_data";
    /**
     * loadCalibration compares the age of the saved timestamp against this; exceeding it only
     * changes the status message, and the loaded calibration is still used.
     */
    private static final long STALE_THRESHOLD_MS = 604800000L; // 7 days
    /**
     * addSample's countdown divides the remaining count by 25, so the first accepted sample shows
     * (250 - 1) / 25 = 9 s remaining.
     */
    public static final int REQUIRED_SAMPLES = 250;
    private static final double G = 9.81;
    /**
     * Compared against the magnitude of the raw gyro vector in the same units as the input;
     * exceeding it throws away every sample collected so far.
     */
    private static final double GYRO_MOTION_THRESHOLD_DEG_S = 5.0;
    private static final double DEG_TO_RAD = Math.PI / 180.0;

    private final Context context;

    /**
     * Each private mutable flow is exposed through its getter as a read-only StateFlow that is the
     * same object, so only this class can change the values.
     */
    private final MutableStateFlow<State> _state;
    private final StateFlow<State> state;

    private final MutableStateFlow<Integer> _progress;
    private final StateFlow<Integer> progress;

    private final MutableStateFlow<String> _statusMessage;
    private final StateFlow<String> statusMessage;

    private final MutableStateFlow<ForwardAxisStatus> _forwardAxisStatus;
    private final StateFlow<ForwardAxisStatus> forwardAxisStatus;

    private final MutableStateFlow<Integer> _forwardAxisProgress;
    private final StateFlow<Integer> forwardAxisProgress;

    private final MutableStateFlow<Double> _mountingHeight;
    private final StateFlow<Double> mountingHeightFlow;
    /**
     * Kept in step with _mountingHeight by setMountingHeight and loadCalibration; both clamp the
     * value to 0.3–1.5, and the default is 0.8.
     */
    private double mountingHeight;

    /**
     * addSample appends to both lists together, so they always have the same size;
     * computeCalibration divides the gyro sums by the accel count and relies on this.
     */
    private final List<double[]> accelSamples;
    private final List<double[]> gyroSamples;

    /**
     * After computeCalibration or loadCalibration these hold m/s² and rad/s, converted from the
     * raw g and deg/s inputs.
     */
    private double[] accelBias;
    private double[] gyroBias;
    /**
     * A value of 0 means no calibration; getHasCalibration and setMountingHeight both test for a
     * value greater than 0.
     */
    private long calibrationTimestamp;

    private final MountingOrientationDetector mountingDetector;

    /**
     * State machine for the calibration process.
     */
    public enum State {
        IDLE,
        UPRIGHT_HOLD,
        LEAN_DETECTING,
        DONE,
        FAILED
    }

    /**
     * Starts IDLE with zero biases and a zero timestamp; saved data is only read when
     * loadCalibration is called.
     */
    public ImuCalibrator(Context context) {
        this.context = context;

        this._state = StateFlowKt.MutableStateFlow(State.IDLE);
        this.state = this._state;

        this._progress = StateFlowKt.MutableStateFlow(0);
        this.progress = this._progress;

        this._statusMessage = StateFlowKt.MutableStateFlow("");
        this.statusMessage = this._statusMessage;

        this._forwardAxisStatus = StateFlowKt.MutableStateFlow(ForwardAxisStatus.PENDING);
        this.forwardAxisStatus = this._forwardAxisStatus;

        this._forwardAxisProgress = StateFlowKt.MutableStateFlow(0);
        this.forwardAxisProgress = this._forwardAxisProgress;

        this._mountingHeight = StateFlowKt.MutableStateFlow(0.8);
        this.mountingHeightFlow = this._mountingHeight;

        this.mountingHeight = 0.8;

        this.accelSamples = new ArrayList();
        this.gyroSamples = new ArrayList();
        this.accelBias = new double[]{0.0, 0.0, 0.0};
        this.gyroBias = new double[]{0.0, 0.0, 0.0};
        this.mountingDetector = new MountingOrientationDetector();
    }

    /**
     * Averages each axis separately. With the fallback, mean accel (0.02, -0.01, 1.03) g becomes
     * accelBias (0.196, -0.098, 0.294) m/s², and a 0.5 deg/s gyro mean becomes about 0.00873
     * rad/s.
     */
    private final void computeCalibration() {
        this._statusMessage.setValue("Computing biases...");
        try {
            // The accel count is used as the divisor for all six means; when this is reached from
            // addSample it is at least REQUIRED_SAMPLES, so it is never zero.
            int n = this.accelSamples.size();

            double ax = 0.0, ay = 0.0, az = 0.0, gx = 0.0, gy = 0.0, gz = 0.0;
            Iterator<double[]> it = this.accelSamples.iterator();
            while (it.hasNext()) {
                ax += it.next()[0];
            }
            double meanAx = ax / n;
            Iterator<double[]> it2 = this.accelSamples.iterator();
            while (it2.hasNext()) {
                ay += it2.next()[1];
            }
            double meanAy = ay / n;
            Iterator<double[]> it3 = this.accelSamples.iterator();
            while (it3.hasNext()) {
                az += it3.next()[2];
            }
            double meanAz = az / n;
            Iterator<double[]> it4 = this.gyroSamples.iterator();
            while (it4.hasNext()) {
                gx += it4.next()[0];
            }
            double meanGx = gx / n;
            Iterator<double[]> it5 = this.gyroSamples.iterator();
            while (it5.hasNext()) {
                gy += it5.next()[1];
            }
            double meanGy = gy / n;
            Iterator<double[]> it6 = this.gyroSamples.iterator();
            while (it6.hasNext()) {
                gz += it6.next()[2];
            }
            double meanGz = gz / n;

            // Validate: accel magnitude should be ~1g
            double accelMag = Math.sqrt((meanAx * meanAx) + (meanAy * meanAy) + (meanAz * meanAz));
            // Accepts magnitudes from 0.5 to 1.5 inclusive. For example, a mean of (0, 0, 0.4)
            // gives 0.40 and leads to FAILED with the message "0.40g".
            if (!(accelMag < 0.5) && !(accelMag > 1.5)) {
                // Compute mounting rotation
                this.mountingDetector.computeTiltRotation(this.accelSamples);

                if (this.mountingDetector.getHasTiltCalibration()) {
                    // Receives the means in raw input units; the returned offsets are scaled by G
                    // and DEG_TO_RAD just like the fallback means.
                    Pair<double[], double[]> result = this.mountingDetector.computeVehicleFrameBiases(
                        new double[]{meanAx, meanAy, meanAz},
                        new double[]{meanGx, meanGy, meanGz}
                    );
                    double[] accelOffsets = result.getFirst();
                    double[] gyroOffsets = result.getSecond();
                    this.accelBias = new double[]{
                        G * accelOffsets[0],
                        G * accelOffsets[1],
                        G * accelOffsets[2]
                    };
                    this.gyroBias = new double[]{
                        DEG_TO_RAD * gyroOffsets[0],
                        DEG_TO_RAD * gyroOffsets[1],
                        DEG_TO_RAD * gyroOffsets[2]
                    };
                    Log.i(TAG, "Mounting orientation detected — biases in vehicle frame (rad/s, m/s²)");
                } else {
                    // Fallback: upright assumption (biases in raw sensor frame)
                    this.accelBias = new double[]{
                        G * (meanAx - 0.0),
                        G * (meanAy - 0.0),
                        G * (meanAz - 1.0)
                    };
                    this.gyroBias = new double[]{
                        DEG_TO_RAD * meanGx,
                        DEG_TO_RAD * meanGy,
                        DEG_TO_RAD * meanGz
                    };
                    Log.w(TAG, "Mounting detection failed — using upright assumption (rad/s, m/s²)");
                }

                // Set before the lean phase, so getHasCalibration is already true even though
                // nothing is saved until lean detection converges.
                this.calibrationTimestamp = System.currentTimeMillis();

                // Move to lean detection phase
                this._state.setValue(State.LEAN_DETECTING);
                this._progress.setValue(0);
                this._statusMessage.setValue("Gently lean bike left/right...");
                Log.i(TAG, "Gyro bias computed: " + ArraysKt.asList(this.gyroBias) + ", hasTilt=" + this.mountingDetector.getHasTiltCalibration() + " — entering lean detection");
            } else {
                // Gravity validation failed — reject and wait for user action
                this._state.setValue(State.FAILED);
                this._statusMessage.setValue("Failed: gravity magnitude " + String.format(Locale.US, "%.2f", accelMag) + "g (expected ~1.0g)");
                Log.e(TAG, "Calibration failed: gravity magnitude " + accelMag);
            }
        } catch (Exception e) {
            // Any exception, including one thrown by the detector, ends in FAILED instead of
            // propagating to addSample's caller.
            this._state.setValue(State.FAILED);
            this._statusMessage.setValue("Calibration error: " + e.getMessage());
            Log.e(TAG, "Calibration computation failed", e);
        }
    }

    /**
     * Writes biases already in m/s² and rad/s with biasVersion 2, so loadCalibration does not
     * rescale them. The rotation is flattened row by row into nine values, which matches the i * 3
     * + j index used when reading.
     */
    private final void saveCalibration() {
        try {
            JSONObject json = new JSONObject();
            json.put("accelBias", new JSONArray(ArraysKt.asList(this.accelBias)));
            json.put("gyroBias", new JSONArray(ArraysKt.asList(this.gyroBias)));
            json.put("timestamp", this.calibrationTimestamp);
            json.put("biasVersion", 2);
            json.put("hasRotation", this.mountingDetector.getHasTiltCalibration());
            if (this.mountingDetector.getHasTiltCalibration()) {
                JSONArray rotationArray = new JSONArray();
                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < 3; j++) {
                        rotationArray.put(this.mountingDetector.getRTilt()[i][j]);
                    }
                }
                json.put("rotationMatrix", rotationArray);
            }
            json.put("vibrationStdev", this.mountingDetector.getVibrationStdev());
            json.put("hasForwardAxis", this.mountingDetector.getHasForwardAxis());
            json.put("forwardAxisAngle", this.mountingDetector.getForwardAxisAngle());
            json.put("rollOffset", this.mountingDetector.getRollOffset());
            json.put("pitchOffset", this.mountingDetector.getPitchOffset());
            json.put("yawOffset", this.mountingDetector.getYawOffset());
            json.put("mountingHeight", this.mountingHeight);
            // apply() queues the write without waiting for it to finish.
            this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_CALIBRATION, json.toString())
                .apply();
            Log.i(TAG, "Calibration saved to SharedPreferences");
        } catch (Throwable th) {
            // Checked exceptions such as JSONException are rethrown unchecked, and neither
            // addLeanSample nor setMountingHeight catches them.
            throw sneakyThrow(th);
        }
    }

    /**
     * Ignored outside LEAN_DETECTING. Returns true only for the sample that converges; after that
     * the state is DONE, so further calls return false.
     */
    public final boolean addLeanSample(double rollRate, double pitchRate) {
        if (this._state.getValue() != State.LEAN_DETECTING) {
            return false;
        }

        // The third rate argument is always passed as 0.0 here.
        this.mountingDetector.addRockingYawSample(rollRate, pitchRate, 0.0);

        this._progress.setValue(this.mountingDetector.getLeanDetectionProgress());

        if (this.mountingDetector.hasLeanDetectionConverged()) {
            this.mountingDetector.finalizeRockingYawOffset();
            // Within the calibration flow this is the only save, so a cancelled or failed run
            // leaves the stored data untouched.
            saveCalibration();
            this._state.setValue(State.DONE);
            // Converts radians to degrees for display; for example, 0.1 rad shows as 5.7°.
            double yawDeg = (this.mountingDetector.getYawOffset() * 180.0) / Math.PI;
            this._statusMessage.setValue("Calibration complete! Yaw: " + String.format(Locale.US, "%.1f", yawDeg) + "°");
            Log.i(TAG, "Lean detection complete: yawOffset=" + String.format(Locale.US, "%.1f", yawDeg) + "°");
            return true;
        }

        this._statusMessage.setValue("Gently lean bike left/right... " + this._progress.getValue() + "%");
        return false;
    }

    /**
     * Add a sample from raw IMU accel and gyro data during calibration.
     */
    public final boolean addSample(double rawAx, double rawAy, double rawAz, double rawGx, double rawGy, double rawGz) {
        // Samples are only taken during UPRIGHT_HOLD; in any other state they are dropped and the
        // call returns false.
        if (this._state.getValue() != State.UPRIGHT_HOLD) {
            return false;
        }

        // Check gyro magnitude — reject if motion detected
        double gyroMag = Math.sqrt((rawGx * rawGx) + (rawGy * rawGy) + (rawGz * rawGz));
        // For example, (3, 3, 3) deg/s has a magnitude of about 5.20, which exceeds 5, so a single
        // moving sample restarts the full 250-sample count.
        if (gyroMag > GYRO_MOTION_THRESHOLD_DEG_S) {
            this.accelSamples.clear();
            this.gyroSamples.clear();
            this._progress.setValue(0);
            this._statusMessage.setValue("Motion detected — hold still");
            Log.w(TAG, "Motion rejected: gyro magnitude " + String.format(Locale.US, "%.1f", gyroMag) + " deg/s > threshold " + GYRO_MOTION_THRESHOLD_DEG_S);
            return false;
        }

        this.accelSamples.add(new double[]{rawAx, rawAy, rawAz});
        this.gyroSamples.add(new double[]{rawGx, rawGy, rawGz});

        // In this phase progress is the raw count from 0 to 250, not a percentage as it is in the
        // lean phase.
        this._progress.setValue(this.accelSamples.size());
        // Integer division: after 100 samples, (250 - 100) / 25 = 6.
        int countdown = (REQUIRED_SAMPLES - this.accelSamples.size()) / 25;
        this._statusMessage.setValue("Collecting... " + countdown + "s remaining");

        // Returns true whenever computeCalibration ran, whether it succeeded or failed, so the
        // caller has to read the state to know the outcome.
        if (this.accelSamples.size() >= REQUIRED_SAMPLES) {
            computeCalibration();
            return true;
        }
        return false;
    }

    /**
     * Leaves the biases, the timestamp and the detector as they were; only the samples, the
     * progress and the state are reset.
     */
    public final void cancelCalibration() {
        this.accelSamples.clear();
        this.gyroSamples.clear();
        this._progress.setValue(0);
        this._state.setValue(State.IDLE);
        this._statusMessage.setValue("Calibration cancelled");
    }

    /**
     * Returns the live array, so any change a caller makes also changes the calibrator's bias.
     */
    public final double[] getAccelBias() {
        return this.accelBias;
    }

    public final long getCalibrationTimestamp() {
        return this.calibrationTimestamp;
    }

    public final StateFlow<Integer> getForwardAxisProgress() {
        return this.forwardAxisProgress;
    }

    public final StateFlow<ForwardAxisStatus> getForwardAxisStatus() {
        return this.forwardAxisStatus;
    }

    public final double[] getGyroBias() {
        return this.gyroBias;
    }

    /**
     * Becomes true after a successful computeCalibration or after loading a positive timestamp.
     */
    public final boolean getHasCalibration() {
        return this.calibrationTimestamp > 0;
    }

    public final MountingOrientationDetector getMountingDetector() {
        return this.mountingDetector;
    }

    public final double getMountingHeight() {
        return this.mountingHeight;
    }

    public final StateFlow<Double> getMountingHeightFlow() {
        return this.mountingHeightFlow;
    }

    public final StateFlow<Integer> getProgress() {
        return this.progress;
    }

    public final StateFlow<State> getState() {
        return this.state;
    }

    public final StateFlow<String> getStatusMessage() {
        return this.statusMessage;
    }

    /**
     * Load previously saved calibration from SharedPreferences.
     */
    public final boolean loadCalibration() {
        // Opens the same private preferences file that saveCalibration writes.
        String jsonStr = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_CALIBRATION, null);
        // With no stored data, every current value is left as it is.
        if (jsonStr == null) {
            return false;
        }
        try {
            JSONObject json = new JSONObject(jsonStr);
            JSONArray accelArray = json.getJSONArray("accelBias");
            JSONArray gyroArray = json.getJSONArray("gyroBias");

            double[] accel = new double[3];
            for (int i = 0; i < 3; i++) {
                accel[i] = accelArray.getDouble(i);
            }
            this.accelBias = accel;

            double[] gyro = new double[3];
            for (int i = 0; i < 3; i++) {
                gyro[i] = gyroArray.getDouble(i);
            }
            this.gyroBias = gyro;

            // A missing timestamp gives 0, which makes getHasCalibration false even though the
            // biases were loaded, and also triggers the stale warning below.
            this.calibrationTimestamp = json.optLong("timestamp", 0L);

            // A missing version counts as 1. For example, a v1 gyro bias of 1 deg/s becomes
            // 0.01745 rad/s, and an accel bias of 0.02 g becomes 0.196 m/s².
            int biasVersion = json.optInt("biasVersion", 1);
            if (biasVersion < 2) {
                // v1 calibrations stored biases in deg/s and G.
                // Convert to EKF units (rad/s, m/s²) on load.
                for (int i = 0; i < 3; i++) {
                    this.gyroBias[i] = this.gyroBias[i] * DEG_TO_RAD;
                    this.accelBias[i] = this.accelBias[i] * G;
                }
                Log.i(TAG, "Converted v1 calibration biases to EKF units (rad/s, m/s²)");
            }

            // The rotation is restored only when the flag is true and the array is present;
            // otherwise the detector is reset.
            if (json.optBoolean("hasRotation", false) && json.has("rotationMatrix")) {
                JSONArray rotationArray = json.getJSONArray("rotationMatrix");
                double[][] rotation = new double[3][];
                for (int i = 0; i < 3; i++) {
                    rotation[i] = new double[3];
                    for (int j = 0; j < 3; j++) {
                        rotation[i][j] = rotationArray.getDouble((i * 3) + j);
                    }
                }
                double forwardAxisAngle = json.optDouble("forwardAxisAngle", 0.0);
                boolean hasForwardAxis = json.optBoolean("hasForwardAxis", false);
                double vibrationStdev = json.optDouble("vibrationStdev", 0.0);
                // The validity flag is derived here rather than stored; a saved stdev of 0.03
                // restores as not valid.
                boolean vibrationValid = vibrationStdev > 0.05;
                double rollOffset = json.optDouble("rollOffset", 0.0);
                double pitchOffset = json.optDouble("pitchOffset", 0.0);
                double yawOffset = json.optDouble("yawOffset", 0.0);

                // The second argument marks the tilt calibration as present in the detector.
                this.mountingDetector.restoreState(
                    rotation, true,
                    forwardAxisAngle, hasForwardAxis,
                    vibrationValid, vibrationStdev,
                    rollOffset, pitchOffset, yawOffset
                );
                this._forwardAxisStatus.setValue(hasForwardAxis ? ForwardAxisStatus.CALIBRATED : ForwardAxisStatus.PENDING);
                this._forwardAxisProgress.setValue(hasForwardAxis ? 100 : 0);
                Log.i(TAG, "Loaded mounting rotation (hasFwd=" + hasForwardAxis + ", vibStd=" + vibrationStdev + ")");
            } else {
                this.mountingDetector.reset();
                this._forwardAxisStatus.setValue(ForwardAxisStatus.PENDING);
                this._forwardAxisProgress.setValue(0);
                Log.i(TAG, "No mounting rotation in saved calibration — using identity");
            }

            // Clamped to 0.3–1.5, so a stored 2.0 loads as 1.5 and a missing value loads as 0.8.
            double height = RangesKt.coerceIn(json.optDouble("mountingHeight", 0.8), 0.3, 1.5);
            this.mountingHeight = height;
            this._mountingHeight.setValue(Double.valueOf(height));
            Log.i(TAG, "Loaded mounting height: " + this.mountingHeight + "m");

            // Shows the time of day only, in the device locale; the stale check below may replace
            // this message.
            this._statusMessage.setValue("Loaded calibration from " + new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(this.calibrationTimestamp)));
            long age = System.currentTimeMillis() - this.calibrationTimestamp;
            if (age > STALE_THRESHOLD_MS) {
                // Whole days from integer division; an age of 10.5 days reports 10.
                long days = age / 86400000;
                this._statusMessage.setValue("Warning: calibration is " + days + " days old — recalibrate recommended");
                Log.w(TAG, "Stale calibration: " + days + " days old (threshold: 7 days)");
            }
            Log.i(TAG, "Loaded calibration: gyroBias=" + ArraysKt.asList(this.gyroBias));
            return true;
        } catch (Exception e) {
            Log.w(TAG, "Failed to load calibration: " + e.getMessage());
            return false;
        }
    }

    /**
     * The height is saved only when a timestamp exists; otherwise it stays in memory until the
     * next save.
     */
    public final void setMountingHeight(double height) {
        this.mountingHeight = RangesKt.coerceIn(height, 0.3, 1.5);
        this._mountingHeight.setValue(Double.valueOf(this.mountingHeight));
        Log.i(TAG, "Mounting height set to " + this.mountingHeight + "m");
        if (this.calibrationTimestamp > 0) {
            saveCalibration();
        }
    }

    /**
     * Does nothing if a collection is already running; from any other state, including
     * LEAN_DETECTING and DONE, it starts over. It clears the detector's rocking samples but not
     * its tilt state.
     */
    public final void startCalibration() {
        if (this._state.getValue() == State.UPRIGHT_HOLD) {
            return;
        }
        this.accelSamples.clear();
        this.gyroSamples.clear();
        this._progress.setValue(0);
        this._state.setValue(State.UPRIGHT_HOLD);
        this._statusMessage.setValue("Hold bike still...");
        this.mountingDetector.resetRockingYawSamples();
        Log.i(TAG, "Calibration started — collecting 250 samples");
    }

    /**
     * Forward-axis progress is sampleCount * 100 / 50, capped at 100; 20 samples give 40 and 60
     * give 100.
     */
    public final void updateForwardAxisStatus() {
        this._forwardAxisStatus.setValue(this.mountingDetector.getForwardAxisStatus());
        this._forwardAxisProgress.setValue(
            Integer.valueOf(Math.min(100, (this.mountingDetector.getSampleCount() * 100) / 50))
        );
    }

    /** Rethrows any throwable without declaring checked exceptions. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable is thrown unchanged; the
        // declared return type only lets callers write "throw sneakyThrow(th)".
        throw (T) thrown;
    }
}
