/*
 * Estimates how an inertial sensor is mounted in a vehicle and builds the matrix that maps raw
 * sensor vectors into the vehicle frame. computeTiltRotation runs first. It levels the sensor from
 * averaged accelerometer samples into rTilt. Until it succeeds, both riding-sample methods ignore
 * their input. Those methods pair GPS-derived longitudinal acceleration with the leveled
 * horizontal sensor axes, and optionally GPS-versus-gyro heading offsets, to find a forward-axis
 * angle. A separate rocking path collects yaw estimates from rotation samples, tracks whether
 * their median has settled, and finalizeRockingYawOffset turns that median into a yaw offset.
 * Every combined matrix is a rotation about vertical multiplied onto rTilt, and whichever update
 * runs last defines rotationMatrix.
 */
package com.valvivik.imu

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class MountingOrientationDetector {

    /**
     * Units as used below: speed in km/h, heading rate in deg/s, angles in radians, and
     * VIBRATION_THRESHOLD is compared with the standard deviation of accelerometer magnitudes.
     */
    companion object {
        const val MIN_ROCKING_YAW_SAMPLES = 20
        const val MIN_SAMPLES_FOR_CONVERGENCE = 50
        const val VIBRATION_THRESHOLD = 0.05
        const val CORRELATION_THRESHOLD = 0.5
        const val MIN_LEAN_SAMPLES = 30
        const val LEAN_STABILITY_THRESHOLD_RAD = 0.087  // ~5 degrees
        const val LEAN_STABILITY_WINDOW = 5
        const val MIN_SPEED_KMH = 20.0
        const val MAX_HEADING_RATE_DEG_S = 2.0
        const val MIN_HEADING_SAMPLES = 20
        const val MIN_GYRO_MAGNITUDE_RAD = 0.14
    }

    // Core state
    val rotationMatrix: Array<DoubleArray> = MatrixUtils.identityMatrix(3)
    /**
     * Tilt-only rotation that takes the averaged gravity direction onto +Z. Both this array and
     * rotationMatrix are overwritten element by element and never reassigned, so references held
     * elsewhere see every update.
     */
    val rTilt: Array<DoubleArray> = MatrixUtils.identityMatrix(3)
    /**
     * Radians in the leveled sensor XY plane, measured from sensor +X toward +Y, as atan2 produces
     * it.
     */
    var forwardAxisAngle = 0.0
        private set
    var hasTiltCalibration = false
        private set
    var hasForwardAxis = false
        private set
    var vibrationWarning = false
        private set
    var vibrationStdev = 0.0
        private set
    /**
     * Either the largest absolute correlation (accel-only path) or the length of the blended unit
     * vector (blend path).
     */
    var forwardAxisConfidence = 0.0
        private set

    // Convergence tracking
    var isForwardAxisConverged = false
        private set
    /**
     * Mirrors the size of gpsAccelSamples, but only addRidingSampleWithHeading updates it.
     */
    var sampleCount = 0
        private set
    /**
     * Median rocking yaw in radians, set by finalizeRockingYawOffset or restoreState.
     */
    var yawOffset = 0.0
        private set

    // Exported angles in vehicle frame
    var rollOffset = 0.0
        private set
    var pitchOffset = 0.0
        private set

    // Sample storage for correlation-based detection
    private val gpsAccelSamples = mutableListOf<Double>()
    private val sensorXSamples = mutableListOf<Double>()
    private val sensorYSamples = mutableListOf<Double>()
    /**
     * NaN means the next accepted sample only seeds the speed and adds no acceleration.
     */
    private var lastGpsSpeedMs = Double.NaN

    // Temporal heading tracking
    private val headingOffsetSamples = mutableListOf<Double>()
    /**
     * Re-anchored to the GPS heading after each offset, so each offset covers one step of yaw-rate
     * integration.
     */
    private var integratedImuHeading = 0.0
    private var lastGpsHeading = Double.NaN
    /**
     * Both stay NaN until enough heading samples, or a strong enough correlation, exist.
     */
    private var headingBasedAngle = Double.NaN
    private var accelBasedAngle = Double.NaN

    // Rocking yaw samples
    private val rockingYawSamples = mutableListOf<Double>()

    // Lean detection convergence
    private var leanDetectionConverged = false
    /**
     * Sliding window of the last LEAN_STABILITY_WINDOW medians, used to judge whether lean
     * detection has settled.
     */
    private val recentYawMedians = ArrayDeque<Double>()

    // ========== Forward Axis Detection ==========

    fun addRidingSample(
        sensorAx: Double, sensorAy: Double, sensorAz: Double,
        gpsSpeedMs: Double, headingRateDegS: Double, dtSeconds: Double
    ): Boolean {
        // Needs tilt calibration first, because samples are leveled with rTilt. After convergence
        // every call is a no-op.
        if (isForwardAxisConverged || !hasTiltCalibration) return false

        // 20 km/h is about 5.56 m/s.
        val speedKmh = gpsSpeedMs * 3.6
        if (speedKmh < MIN_SPEED_KMH) {
            lastGpsSpeedMs = Double.NaN  // reset to prevent false long accel spike on resume
            return false
        }

        if (headingRateDegS.let { Math.abs(it) } > MAX_HEADING_RATE_DEG_S) return false
        // Rejects non-positive steps and gaps longer than one second before they are used as a
        // divisor.
        if (dtSeconds <= 0 || dtSeconds > 1.0) return false

        if (lastGpsSpeedMs.isNaN()) {
            lastGpsSpeedMs = gpsSpeedMs
            return false
        }

        // For example, 20 to 21 m/s over 0.5 s gives 2 m/s².
        val longitudinalAccel = (gpsSpeedMs - lastGpsSpeedMs) / dtSeconds
        lastGpsSpeedMs = gpsSpeedMs

        val rotated = rotateSensorWithTilt(sensorAx, sensorAy, sensorAz)

        // sampleCount is not updated on this path, so forwardAxisStatus stays PENDING until
        // convergence.
        gpsAccelSamples.add(longitudinalAccel)
        // Scaling by 9.81 treats sensor values as units of g so they match the m/s² of the GPS
        // difference. Scaling does not change the correlation, but keeps the stored samples
        // comparable.
        sensorXSamples.add(rotated[0] * 9.81)
        sensorYSamples.add(rotated[1] * 9.81)

        // From 50 samples on, both correlations are recomputed over every stored sample on each
        // call.
        if (gpsAccelSamples.size >= MIN_SAMPLES_FOR_CONVERGENCE) {
            val corrX = pearsonCorrelation(gpsAccelSamples, sensorXSamples)
            val corrY = pearsonCorrelation(gpsAccelSamples, sensorYSamples)

            val maxCorr = maxOf(Math.abs(corrX), Math.abs(corrY))
            if (maxCorr > CORRELATION_THRESHOLD) {
                // For example, corrX 0.3 and corrY 0.6 pass the 0.5 threshold and give atan2(0.6,
                // 0.3) ≈ 1.107 rad. Signs are kept, so the angle points to the axis that rises
                // with acceleration.
                val accelAngle = atan2(corrY, corrX)
                setForwardAxisAngle(accelAngle)

                isForwardAxisConverged = true
                forwardAxisConfidence = maxCorr
                return true
            }
        }

        return false
    }

    /**
     * Heading-rate accumulation version.
     * Accumulates IMU heading from the yaw rate, integrates directly for GPS pairs.
     * Blends heading-based and accel-based independent angles when both are available.
     */
    fun addRidingSampleWithHeading(
        sensorAx: Double, sensorAy: Double, sensorAz: Double,
        yawRateRadS: Double,
        gpsSpeedMs: Double, gpsHeading: Double,
        headingRateDegS: Double,
        dtSeconds: Double
    ): Boolean {
        if (isForwardAxisConverged || !hasTiltCalibration) return false

        val speedKmh = gpsSpeedMs * 3.6
        // Unlike addRidingSample, every rejection clears both the speed seed and the heading seed.
        if (speedKmh < MIN_SPEED_KMH) return skipSample()

        if (headingRateDegS.let { Math.abs(it) } > MAX_HEADING_RATE_DEG_S) return skipSample()
        if (dtSeconds <= 0 || dtSeconds > 1.0) return skipSample()

        // Accumulate heading from IMU yaw rate
        integratedImuHeading += yawRateRadS * dtSeconds

        // GPS heading noise requires speed > ~20 km/h to be reliable
        if (gpsSpeedMs > 5.5 && headingRateDegS.let { Math.abs(it) } < MAX_HEADING_RATE_DEG_S) {
            // The first GPS heading after a reset or skip only seeds the integrated heading.
            if (lastGpsHeading.isNaN()) {
                lastGpsHeading = gpsHeading
                integratedImuHeading = gpsHeading
            } else {
                // Normalizing handles wraparound. With integrated -3.1 and GPS 3.1, the raw 6.2
                // becomes about -0.083 rad.
                val offset = normalizeAngle(gpsHeading - integratedImuHeading)
                headingOffsetSamples.add(offset)
                integratedImuHeading = gpsHeading
            }
            lastGpsHeading = gpsHeading
        }

        if (headingOffsetSamples.size >= MIN_HEADING_SAMPLES) {
            // Recomputed on every call once 20 offsets exist.
            headingBasedAngle = circularMean(headingOffsetSamples)
        }

        // Heading accumulation above still happens for the sample that only seeds the speed.
        if (lastGpsSpeedMs.isNaN()) {
            lastGpsSpeedMs = gpsSpeedMs
            return false
        }

        val longitudinalAccel = (gpsSpeedMs - lastGpsSpeedMs) / dtSeconds
        lastGpsSpeedMs = gpsSpeedMs

        val rotated = rotateSensorWithTilt(sensorAx, sensorAy, sensorAz)

        gpsAccelSamples.add(longitudinalAccel)
        sensorXSamples.add(rotated[0] * 9.81)
        sensorYSamples.add(rotated[1] * 9.81)
        // Kept in step with the sample lists so forwardAxisStatus can report CONVERGING.
        sampleCount = gpsAccelSamples.size

        // Independent accel-based angle for blending
        if (gpsAccelSamples.size >= MIN_SAMPLES_FOR_CONVERGENCE) {
            val corrX = pearsonCorrelation(gpsAccelSamples, sensorXSamples)
            val corrY = pearsonCorrelation(gpsAccelSamples, sensorYSamples)
            val maxCorr = maxOf(Math.abs(corrX), Math.abs(corrY))
            if (maxCorr > CORRELATION_THRESHOLD) {
                // Once set, accelBasedAngle is not cleared when a later correlation falls below
                // the threshold, which is why the second check recomputes it.
                accelBasedAngle = atan2(corrY, corrX)
            }
        }

        // --- Convergence: an accel-based angle is required ---
        // Check 1: Heading must be non-trivial (not just noise near 0)
        // If heading angle is near zero with low variance, GPS heading accumulation is broken
        // Condition: heading must exceed 0.1 rad (~5.7°) OR have variance > 0.01 (spread out)
        val hasNonTrivialHeading = !headingBasedAngle.isNaN() && headingOffsetSamples.size >= MIN_HEADING_SAMPLES
        && (Math.abs(headingBasedAngle) > 0.1 || headingOffsetVariance() > 0.01)

        // Without an accel-based angle nothing converges, however good the heading data is.
        if (!accelBasedAngle.isNaN()) {
            if (hasNonTrivialHeading) {
                // Blend heading + accel angles circularly
                val hRad = headingBasedAngle
                val aRad = accelBasedAngle

                val sinH = sin(hRad); val cosH = cos(hRad)
                val sinA = sin(aRad); val cosA = cos(aRad)

                // The weights sum to 1. With heading 0 and accel π/2, the sum is (cos 0.6, sin
                // 0.4), the angle atan2(0.4, 0.6) ≈ 0.588 rad, and the confidence ≈ 0.721.
                val wH = 0.6
                val wA = 0.4
                val blendedSin = sinH * wH + sinA * wA
                val blendedCos = cosH * wH + cosA * wA

                val blendAngle = atan2(blendedSin, blendedCos)
                setForwardAxisAngle(blendAngle)

                isForwardAxisConverged = true
                // Ranges from 0.2, when the two angles are opposite, to 1.0, when they agree.
                forwardAxisConfidence = sqrt(blendedSin * blendedSin + blendedCos * blendedCos)
                return true
            }

            // Check 2: without usable heading, accept the accel angle if the correlation still indicates a directional axis
            val corrX = pearsonCorrelation(gpsAccelSamples, sensorXSamples)
            val corrY = pearsonCorrelation(gpsAccelSamples, sensorYSamples)
            val maxCorr = maxOf(Math.abs(corrX), Math.abs(corrY))
            if (maxCorr > CORRELATION_THRESHOLD) {
                setForwardAxisAngle(accelBasedAngle)

                isForwardAxisConverged = true
                forwardAxisConfidence = maxCorr
                return true
            }
        }

        return false
    }

    /**
     * A skipped sample is neither integrated nor differenced, so the IMU heading and the speed are
     * seeded again from the next one: a turn or a long gap meanwhile gives no false offset sample
     * and no false long accel spike on resume.
     */
    private fun skipSample(): Boolean {
        lastGpsSpeedMs = Double.NaN
        lastGpsHeading = Double.NaN
        return false
    }

    /**
     * One minus the mean resultant length. Two samples at 0 and π give 1, identical samples give
     * 0. Below two samples it returns 0, which fails the 0.01 test in the convergence check.
     */
    private fun headingOffsetVariance(): Double {
        if (headingOffsetSamples.size < 2) return 0.0
        val meanCos = headingOffsetSamples.sumOf { cos(it) } / headingOffsetSamples.size
        val meanSin = headingOffsetSamples.sumOf { sin(it) } / headingOffsetSamples.size
        val r = sqrt(meanCos * meanCos + meanSin * meanSin)
        return 1.0 - r // Circular variance: 0 = all same angle (bad), 1 = spread out (good)
    }

    /**
     * Summing unit vectors avoids the wraparound error of an arithmetic mean: 3.1 and -3.1 average
     * to π, not 0. An empty list gives 0.
     */
    internal fun circularMean(angles: List<Double>): Double {
        if (angles.isEmpty()) return 0.0
        val sinSum = angles.sumOf { sin(it) }
        val cosSum = angles.sumOf { cos(it) }
        return atan2(sinSum, cosSum)
    }

    /**
     * Shifts by 2π one step at a time into [-π, π]. For example, 4 becomes about -2.283.
     */
    internal fun normalizeAngle(angle: Double): Double {
        var a = angle
        while (a > PI) a -= 2 * PI
        while (a < -PI) a += 2 * PI
        return a
    }

    // ========== Rocking Yaw + Lean ==========

    fun addRockingYawSample(egoRotX: Double, egoRotY: Double, egoRotZ: Double) {
        // Only the X magnitude gates a sample. The literal 0.14 has the same value as
        // MIN_GYRO_MAGNITUDE_RAD.
        val magnitude = abs(egoRotX)
        if (magnitude < 0.14) return

        // Using |egoRotX|, with Y negated along with a negative X, folds rocking in either
        // direction onto the same side. For example, X -0.3 and Y 0.3 give -π/4.
        val yaw = atan2(if (egoRotX < 0) -egoRotY else egoRotY, magnitude)
        // The result lies in [-π/2, π/2] because the second atan2 argument is at least 0.14.
        rockingYawSamples.add(yaw)
        // Keeps the newest 200 samples by dropping the oldest.
        if (rockingYawSamples.size > 200) rockingYawSamples.removeAt(0)

        // After convergence, samples are still stored for finalizeRockingYawOffset, but no more
        // medians are computed.
        if (rockingYawSamples.size >= MIN_LEAN_SAMPLES && !leanDetectionConverged) {
            val sorted = rockingYawSamples.sorted()
            // Even-size median: for sorted [0.1, 0.2, 0.3, 0.4], index 2 and index 1 average to
            // 0.25.
            val median = sorted[sorted.size / 2].let { mid ->
                if (sorted.size % 2 ==1) mid else (mid + sorted[sorted.size / 2 - 1]) / 2.0
            }
            recentYawMedians.addLast(median)
            if (recentYawMedians.size > LEAN_STABILITY_WINDOW) recentYawMedians.removeFirst()

            // Needs five medians, that is, five qualifying calls made at 30 or more samples.
            if (recentYawMedians.size >= LEAN_STABILITY_WINDOW) {
                val mean = recentYawMedians.average()
                // Every median must lie within about 0.087 rad of the window mean.
                val allStable = recentYawMedians.all { abs(it - mean) < LEAN_STABILITY_THRESHOLD_RAD }
                if (allStable) {
                    leanDetectionConverged = true
                }
            }
        }
    }

    /**
     * Does not wait for lean convergence and needs only 20 samples. It replaces rotationMatrix
     * with yaw-on-tilt, dropping any forward-axis rotation.
     */
    fun finalizeRockingYawOffset(): Boolean {
        if (rockingYawSamples.size < MIN_ROCKING_YAW_SAMPLES) return false
        val sorted = rockingYawSamples.sorted()
        yawOffset = sorted[sorted.size / 2].let { mid ->
            if (sorted.size % 2 ==1) mid else (mid + sorted[sorted.size / 2 - 1]) / 2.0
        }
        updateRotationMatrixWithYaw()
        return true
    }

    // ========== Tilt Calibration ==========

    fun computeTiltRotation(accelSamples: List<DoubleArray>): Boolean {
        // An empty list returns false and leaves all state unchanged.
        if (accelSamples.isEmpty()) return false

        val n = accelSamples.size
        val meanAx = accelSamples.sumOf { it[0] } / n
        val meanAy = accelSamples.sumOf { it[1] } / n
        val meanAz = accelSamples.sumOf { it[2] } / n

        // The population standard deviation of magnitudes is stored before the norm check, so it
        // updates even when false is returned.
        val mags = accelSamples.map { sqrt(it[0].pow(2) + it[1].pow(2) + it[2].pow(2)) }
        val meanMag = mags.sum() / n
        val variance = mags.sumOf { (it - meanMag).pow(2) } / n
        vibrationStdev = sqrt(variance)
        vibrationWarning = vibrationStdev > VIBRATION_THRESHOLD

        val norm = sqrt(meanAx * meanAx + meanAy * meanAy + meanAz * meanAz)
        if (norm < 1e-10) return false

        val measured = doubleArrayOf(meanAx / norm, meanAy / norm, meanAz / norm)
        val down = doubleArrayOf(0.0, 0.0, 1.0)

        // The cross product of measured with down gives the rotation axis. Its length is sin of
        // the angle, and the dot product is cos.
        val vx = measured[1] * down[2] - measured[2] * down[1]
        val vy = measured[2] * down[0] - measured[0] * down[2]
        val vz = measured[0] * down[1] - measured[1] * down[0]
        val sinA = sqrt(vx * vx + vy * vy + vz * vz)
        // Example: measured (1,0,0) gives axis (0,-1,0) with sinA 1 and cosA 0, a 90° turn about
        // -Y that takes +X onto +Z.
        val cosA = measured.dotProduct(down)

        if (sinA < 1e-8 && cosA > 0) {
            // Already aligned (gravity already pointing down in sensor frame)
            copyIdentity(rTilt)
            hasTiltCalibration = true
            copyMatrix(rTilt, rotationMatrix)
            extractAnglesFromTilt()
            return true
        }

        if (sinA < 1e-8 && cosA < 0) {
            // Flipped upside down — use fixed 180° rotation (not normalize degenerate cross product)
            // 180° around X: diag(1, -1, -1)
            rTilt[0][0] = 1.0; rTilt[0][1] = 0.0; rTilt[0][2] = 0.0
            rTilt[1][0] = 0.0; rTilt[1][1] = -1.0; rTilt[1][2] = 0.0
            rTilt[2][0] = 0.0; rTilt[2][1] = 0.0; rTilt[2][2] = -1.0
            hasTiltCalibration = true
            copyMatrix(rTilt, rotationMatrix)
            extractAnglesFromTilt()
            return true
        }

        // This division is reached only when sinA is at least 1e-8, since both degenerate cases
        // return earlier.
        val ux = vx / sinA
        val uy = vy / sinA
        val uz = vz / sinA

        // Rodrigues' rotation formula: R = I + sin(a) K + (1 - cos(a)) K^2
        val kx = arrayOf(
            doubleArrayOf(0.0, -uz, uy),
            doubleArrayOf(uz, 0.0, -ux),
            doubleArrayOf(-uy, ux, 0.0)
        )
        val kx2 = MatrixUtils.matMul(kx, kx)

        for (i in 0..2) {
            for (j in 0..2) {
                rTilt[i][j] = (if (i == j) 1.0 else 0.0) + sinA * kx[i][j] + (1 - cosA) * kx2[i][j]
            }
        }
        // rotationMatrix becomes tilt-only here, so a forward-axis or yaw rotation applied earlier
        // is dropped until one of them is applied again.
        hasTiltCalibration = true
        copyMatrix(rTilt, rotationMatrix)  // Sync rotationMatrix with rTilt during calibration
        extractAnglesFromTilt()
        return true
    }

    private fun extractAnglesFromTilt() {
        // Pitch (sign-flipped) and roll from the bottom row of the tilt matrix
        pitchOffset = asin(-rTilt[2][0].coerceIn(-1.0, 1.0))
        // Identity gives pitch 0 and roll 0. The flipped case gives roll atan2(0, -1) = π.
        rollOffset = atan2(rTilt[2][1], rTilt[2][2])
    }

    /**
     * Compute rotated acceleration/gyro biases for the vehicle frame.
     * Returns Pair(rotatedAccelBias[3], rotatedGyroBias[3]).
     * Uses rTilt (not rotationMatrix).
     */
    fun computeVehicleFrameBiases(rawMeanAccel: DoubleArray, rawMeanGyro: DoubleArray): Pair<DoubleArray, DoubleArray> {
        val vehicleAccelRotated = matVecMul(rTilt, rawMeanAccel)
        val accelBiasX = vehicleAccelRotated[0] - 0.0
        val accelBiasY = vehicleAccelRotated[1] - 0.0
        // After leveling, a resting sensor should read +1 along Z. If rTilt came from the same
        // mean, the X and Y biases are near 0 and the Z bias is |mean| - 1.
        val accelBiasZ = vehicleAccelRotated[2] - 1.0

        // The gyro is only rotated, with no expected value subtracted.
        val vehicleGyroRotated = matVecMul(rTilt, rawMeanGyro)

        return Pair(
            doubleArrayOf(accelBiasX, accelBiasY, accelBiasZ),
            vehicleGyroRotated
        )
    }

    // ========== Forward Axis ==========

    fun setForwardAxisAngle(angleRad: Double) {
        // Used by both detection paths and by outside callers. It overwrites rotationMatrix with
        // forward-on-tilt.
        forwardAxisAngle = angleRad
        hasForwardAxis = true
        updateCombinedRotation()
    }

    /**
     * Rz is applied after tilt: level first, then rotate about vertical. The order matters because
     * the matrices do not commute.
     * Rz turns by minus the angle, which takes the detected forward axis onto +X.
     */
    fun updateCombinedRotation() {
        val cosA = cos(forwardAxisAngle)
        val sinA = sin(-forwardAxisAngle)
        // With angle π/2 this matrix maps sensor +Y onto +X.
        val Rz = arrayOf(
            doubleArrayOf(cosA, -sinA, 0.0),
            doubleArrayOf(sinA, cosA, 0.0),
            doubleArrayOf(0.0, 0.0, 1.0)
        )
        copyMatrix(
            MatrixUtils.matMul(Rz, rTilt),
            rotationMatrix
        )
    }

    /**
     * Same construction as updateCombinedRotation but from yawOffset. Whichever of the two runs
     * last defines rotationMatrix.
     */
    private fun updateRotationMatrixWithYaw() {
        val cosY = cos(yawOffset)
        val sinY = sin(-yawOffset)
        val Rz = arrayOf(
            doubleArrayOf(cosY, -sinY, 0.0),
            doubleArrayOf(sinY, cosY, 0.0),
            doubleArrayOf(0.0, 0.0, 1.0)
        )
        val result = MatrixUtils.matMul(Rz, rTilt)
        copyMatrix(result, rotationMatrix)
    }

    // ========== Rotation Application ==========

    fun rotateSensor(raw: DoubleArray): DoubleArray {
        // Allocates a new array on each call.
        return matVecMul(rotationMatrix, raw)
    }

    /** Zero-allocation variant — writes rotated values into caller-provided output array */
    fun rotateSensorInto(raw0: Double, raw1: Double, raw2: Double, result: DoubleArray) {
        // result must have at least three elements.
        result[0] = rotationMatrix[0][0] * raw0 + rotationMatrix[0][1] * raw1 + rotationMatrix[0][2] * raw2
        result[1] = rotationMatrix[1][0] * raw0 + rotationMatrix[1][1] * raw1 + rotationMatrix[1][2] * raw2
        result[2] = rotationMatrix[2][0] * raw0 + rotationMatrix[2][1] * raw1 + rotationMatrix[2][2] * raw2
    }

    /**
     * Uses rTilt only, so detection correlates in the leveled frame whatever forward rotation is
     * already applied. The resulting angle is then combined with rTilt.
     */
    private fun rotateSensorWithTilt(ax: Double, ay: Double, az: Double): DoubleArray {
        return doubleArrayOf(
            rTilt[0][0] * ax + rTilt[0][1] * ay + rTilt[0][2] * az,
            rTilt[1][0] * ax + rTilt[1][1] * ay + rTilt[1][2] * az,
            rTilt[2][0] * ax + rTilt[2][1] * ay + rTilt[2][2] * az
        )
    }

    // ========== Reset / Restore ==========

    fun reset() {
        // Leaves yawOffset, rollOffset, pitchOffset and the rocking-yaw samples as they are.
        copyIdentity(rTilt)
        copyIdentity(rotationMatrix)
        forwardAxisAngle = 0.0
        hasTiltCalibration = false
        hasForwardAxis = false
        vibrationWarning = false
        vibrationStdev = 0.0
        resetForwardAxisDetection()
        forwardAxisConfidence = 0.0
    }

    /**
     * Leaves hasForwardAxis, forwardAxisAngle and the confidence alone, so the status can stay
     * CALIBRATED.
     */
    fun resetForwardAxisDetection() {
        gpsAccelSamples.clear()
        sensorXSamples.clear()
        sensorYSamples.clear()
        lastGpsSpeedMs = Double.NaN
        isForwardAxisConverged = false
        headingOffsetSamples.clear()
        integratedImuHeading = 0.0
        lastGpsHeading = Double.NaN
        headingBasedAngle = Double.NaN
        accelBasedAngle = Double.NaN
        sampleCount = 0
    }

    fun resetRockingYawSamples() {
        rockingYawSamples.clear()
        recentYawMedians.clear()
        leanDetectionConverged = false
    }

    fun restoreState(
        rotMatrix: Array<DoubleArray>, isCal: Boolean, fwdAngle: Double,
        hasFwd: Boolean, vibrWarn: Boolean, vibrStdev: Double,
        rollOff: Double = 0.0, pitchOff: Double = 0.0, yawOff: Double = 0.0
    ) {
        // The given matrix is stored as the tilt matrix, and rotationMatrix is rebuilt from it
        // below.
        copyMatrix(rotMatrix, rTilt)
        hasTiltCalibration = isCal
        forwardAxisAngle = fwdAngle
        hasForwardAxis = hasFwd
        vibrationWarning = vibrWarn
        vibrationStdev = vibrStdev
        rollOffset = rollOff
        pitchOffset = pitchOff
        yawOffset = yawOff
        // The forward axis takes precedence over a non-zero yaw offset. When isCal is false,
        // rotationMatrix is left untouched.
        if (isCal) {
            if (hasFwd)
                updateCombinedRotation()
            else if (yawOff != 0.0)
                updateRotationMatrixWithYaw()
            else
                copyMatrix(rTilt, rotationMatrix)
        }
        // Rocking-yaw state is cleared, while forward-axis detection samples are kept.
        rockingYawSamples.clear()
        recentYawMedians.clear()
        leanDetectionConverged = false
    }

    // ========== Status Queries ==========

    val forwardAxisStatus: ForwardAxisStatus
        get() = when {
            // A restored or manually set forward axis counts as calibrated even with no samples.
            isForwardAxisConverged || hasForwardAxis -> ForwardAxisStatus.CALIBRATED
            sampleCount > 0 -> ForwardAxisStatus.CONVERGING
            else -> ForwardAxisStatus.PENDING
        }

    /**
     * Reaches 100 at 30 samples even before convergence. For example, 15 samples give 50.
     */
    val leanDetectionProgress: Int
        get() = if (leanDetectionConverged) 100
        else (rockingYawSamples.size * 100 / MIN_LEAN_SAMPLES).coerceAtMost(100)

    fun hasLeanDetectionConverged(): Boolean = leanDetectionConverged

    // ========== Math Helpers ==========

    internal fun pearsonCorrelation(xs: List<Double>, ys: List<Double>): Double {
        // ys must have at least n elements.
        val n = xs.size
        if (n < 2) return 0.0
        val meanX = xs.average()
        val meanY = ys.average()

        var sumXY = 0.0
        var sumX2 = 0.0
        var sumY2 = 0.0

        for (i in 0 until n) {
            val dx = xs[i] - meanX
            val dy = ys[i] - meanY
            sumXY += dx * dy
            sumX2 += dx * dx
            sumY2 += dy * dy
        }

        val sx = sqrt(sumX2)
        val sy = sqrt(sumY2)
        // A constant series gives 0, which never passes CORRELATION_THRESHOLD.
        if (sx < 1e-12 || sy < 1e-12) return 0.0
        return sumXY / (sx * sy)
    }

    /**
     * Assumes a 3×3 matrix and writes in place.
     */
    private fun copyIdentity(m: Array<DoubleArray>) {
        for (i in 0..2) for (j in 0..2) {
            m[i][j] = if (i == j) 1.0 else 0.0
        }
    }

    private fun copyMatrix(src: Array<DoubleArray>, dst: Array<DoubleArray>) {
        for (i in 0..2) for (j in 0..2) dst[i][j] = src[i][j]
    }

    private fun DoubleArray.dotProduct(other: DoubleArray): Double {
        return this[0] * other[0] + this[1] * other[1] + this[2] * other[2]
    }

    /**
     * Allocates a new array, unlike rotateSensorInto.
     */
    private fun matVecMul(m: Array<DoubleArray>, v: DoubleArray): DoubleArray {
        return doubleArrayOf(
            m[0][0] * v[0] + m[0][1] * v[1] + m[0][2] * v[2],
            m[1][0] * v[0] + m[1][1] * v[1] + m[1][2] * v[2],
            m[2][0] * v[0] + m[2][1] * v[1] + m[2][2] * v[2]
        )
    }
}
