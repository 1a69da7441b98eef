/*
 * Handles each RaceBoxData packet from a flow. It publishes the packet, rotates accel and gyro
 * into the mounting frame when tilt calibration exists, and, when a positive time step is known,
 * runs lever-arm compensation, the EKF predict and updates, ZUPT and forward-axis learning. It
 * then feeds the calibrator and the quality computer, and sends a delta JSON with a battery value
 * filtered against the last one sent. All cross-packet state lives on the service: the
 * rotatedAccel and rotatedGyro scratch arrays reused per packet, both EKFs, needsAccelInit,
 * lastHeadingDeg, lastQualitySendMs and lastSentBattery.
 */
package com.valvivik.service

import android.annotation.SuppressLint
import android.util.Log
import com.valvivik.ble.RaceBoxData
import com.valvivik.imu.ImuCalibrator
import com.valvivik.imu.MountingOrientationDetector
import kotlinx.coroutines.flow.FlowCollector

@SuppressLint("NewApi", "MissingPermission")
internal class TelemetryPacketCollector(
    private val service: InterceptorService
) : FlowCollector<RaceBoxData> {
    override suspend fun emit(data: RaceBoxData) {
    // Every step runs inside one try, so an exception drops only this packet and collection
    // continues.
    try {
        // Publish latest parsed data for local UI display
        service._lastParsedData.value = data

        // ── Rotate sensor readings ───────────────────────────────────
        val md: MountingOrientationDetector = service.calibrator.mountingDetector
        // Without tilt calibration the raw axes are copied unchanged, so the scratch arrays always
        // hold this packet's values either way.
        if (md.hasTiltCalibration) {
            md.rotateSensorInto(
                data.gForceX, data.gForceY, data.gForceZ,
                service.rotatedAccel
            )
            md.rotateSensorInto(
                data.rotRateX, data.rotRateY, data.rotRateZ,
                service.rotatedGyro
            )
        } else {
            service.rotatedAccel[0] = data.gForceX
            service.rotatedAccel[1] = data.gForceY
            service.rotatedAccel[2] = data.gForceZ
            service.rotatedGyro[0] = data.rotRateX
            service.rotatedGyro[1] = data.rotRateY
            service.rotatedGyro[2] = data.rotRateZ
        }

        // ── dt calculation ───────────────────────────────────────────
        val dt = service.computeDt(data.iTow)

        // A null or non-positive dt skips lever-arm, EKF, ZUPT and forward learning for this
        // packet, while calibration, quality and sending below still run.
        if (dt != null && dt > 0) {
            // Lever-arm compensation
            val correctedLatG = service.leverArmCompensator.compensate(
                service.rotatedAccel[1],
                service.rotatedGyro[0] * service.DEG_TO_RAD,
                service.ekf15.rollRad,
                dt
            )
            // The lateral axis (index 1) is overwritten in place, so the EKF calls and the quality
            // sample below see the compensated value; the roll rate was converted from deg/s to
            // rad/s for the compensator.
            service.rotatedAccel[1] = correctedLatG

            // Initialize orientation on first sample
            if (service.needsAccelInit) {
                service.ekf15.initOrientationFromAccel(
                    service.rotatedAccel[0], service.rotatedAccel[1],
                    service.rotatedAccel[2]
                )
                // Clearing the flag makes orientation seeding happen once, until something sets
                // needsAccelInit again.
                service.needsAccelInit = false
            }

            // EKF predict (gyro + accel) then update (gravity + GPS)
            service.ekf15.predict(
                service.rotatedGyro[0], service.rotatedGyro[1],
                service.rotatedGyro[2],
                service.rotatedAccel[0], service.rotatedAccel[1],
                service.rotatedAccel[2],
                dt
            )
            service.ekf15.updateAccel(
                service.rotatedAccel[0], service.rotatedAccel[1],
                service.rotatedAccel[2]
            )
            // GPS speed is converted from mm/s to m/s, for example 12500 mm/s becomes 12.5.
            service.ekf15.updateGps(
                data.speedMmS / 1000.0, data.headingDeg,
                data.speedAccuracy.toDouble(),
                data.headingAccuracy.toDouble(), data.fixType
            )

            // ZUPT detection + apply
            if (service.zuptDetector.update(
                    data.speedMmS,
                    service.rotatedGyro[0], service.rotatedGyro[1],
                    service.rotatedGyro[2],
                    service.ekf15.gyroBiasX, service.ekf15.gyroBiasY,
                    service.ekf15.gyroBiasZ
                )
            ) {
                // ZUPT is applied only on packets where the detector, given speed, gyro rates and
                // current EKF gyro biases, reports true.
                service.ekf15.applyZupt(
                    service.rotatedGyro[0], service.rotatedGyro[1],
                    service.rotatedGyro[2]
                )
            }

            // ── Forward velocity learning ────────────────────────────
            if (md.hasTiltCalibration && !md.hasForwardAxis) {
                val headingRateDeg: Double
                if (!service.lastHeadingDeg.isNaN()) {
                    var diff = data.headingDeg - service.lastHeadingDeg
                    // Wrapping keeps the heading change within ±180°: last 350°, now 10° gives
                    // -340, wrapped to +20; with dt 0.04 s that is 500 deg/s.
                    if (diff > 180.0) diff -= 360.0
                    if (diff < -180.0) diff += 360.0
                    headingRateDeg = if (dt > 0) diff / dt else 0.0
                } else {
                    // With no earlier heading stored (NaN), the first learning packet uses a rate
                    // of 0.
                    headingRateDeg = 0.0
                }
                // The heading is stored only while learning runs, so a later learning phase
                // compares against the last heading seen here.
                service.lastHeadingDeg = data.headingDeg

                val yawRateRadS = service.rotatedGyro[2] * Math.PI / 180.0
                val speedMS = data.speedMmS / 1000.0
                val headingRad = data.headingDeg * Math.PI / 180.0

                // Raw, unrotated g-forces are passed here, while the yaw rate comes from the
                // rotated z gyro converted from deg/s to rad/s.
                md.addRidingSampleWithHeading(
                    data.gForceX, data.gForceY, data.gForceZ,
                    yawRateRadS, speedMS, headingRad, headingRateDeg,
                    dt
                )
                service.calibrator.updateForwardAxisStatus()
            }
        }

        // ── Auto-calibration (UPRIGHT_HOLD / LEAN_DETECTING) ─────────
        if (service.calibrator.state.value ==
            ImuCalibrator.State.UPRIGHT_HOLD
        ) {
            // Upright-hold calibration takes raw, unrotated samples and runs whatever the dt was.
            val done = service.calibrator.addSample(
                data.gForceX, data.gForceY, data.gForceZ,
                data.rotRateX, data.rotRateY, data.rotRateZ
            )
            // Biases reach both EKFs only once addSample reports done and a calibration exists.
            if (done && service.calibrator.hasCalibration) {
                service.ekf15.setInitialBiases(
                    service.calibrator.gyroBias, service.calibrator.accelBias
                )
                service.ekf9.setInitialBiases(
                    service.calibrator.gyroBias, service.calibrator.accelBias
                )
                Log.i(
                    InterceptorService.TAG,
                    "Applied fresh IMU calibration to EKF"
                )
            }
        }

        if (service.calibrator.state.value ==
            ImuCalibrator.State.LEAN_DETECTING
        ) {
            // Lean detection takes the raw x and y rates converted to rad/s.
            val done = service.calibrator.addLeanSample(
                data.rotRateX * service.DEG_TO_RAD, data.rotRateY * service.DEG_TO_RAD
            )
            if (done && service.calibrator.hasCalibration) {
                // Apply RAW biases to EKF
                service.ekf15.setInitialBiases(
                    service.calibrator.gyroBias, service.calibrator.accelBias
                )
                service.ekf9.setInitialBiases(
                    service.calibrator.gyroBias, service.calibrator.accelBias
                )
                Log.i(
                    InterceptorService.TAG,
                    "Applied yaw offset calibration to EKF"
                )
            }
        }

        // ── Quality score ─────────────────────────────────────────────
        service.qualityComputer.addSample(
            service.rotatedAccel[0], service.rotatedAccel[1],
            service.rotatedAccel[2],
            service.rotatedGyro[0], service.rotatedGyro[1],
            service.rotatedGyro[2]
        )

        // Send quality score periodically (every 5 sec)
        val nowMs = System.currentTimeMillis()
        // Quality is sent at most once every 5000 ms of wall-clock time and only once the computer
        // is ready; the timestamp is set before sending.
        if (service.qualityComputer.isReady() &&
            nowMs - service.lastQualitySendMs >= 5000L
        ) {
            service.lastQualitySendMs = nowMs
            service.tcpForwarder.sendJson(service.buildQualityJson())
        }

        // ── Build and send delta packet ──────────────────────────────
        // Battery % filter: only update if change >= 1
        val sendBattery = if (service.lastSentBattery != -1 &&
            (data.batteryPercent - service.lastSentBattery).let {
                if (it < 0) -it else it
            } < 1
        ) {
            // The last sent value is kept when the absolute change is below 1; -1 means nothing
            // was sent yet. Example: last 80, packet 80 keeps 80; packet 79 gives a change of 1,
            // so 79 is sent and stored.
            service.lastSentBattery
        } else {
            service.lastSentBattery = data.batteryPercent
            data.batteryPercent
        }

        // Use filtered battery in the packet
        val filteredData = if (sendBattery != data.batteryPercent) {
            // A copy is made only when the filtered battery differs from the packet's own value.
            data.copy(batteryPercent = sendBattery)
        } else {
            data
        }

        // Lean, lean rate, combined G, velocities and heading all come from ekf15, as left by this
        // packet's processing.
        val json = service.buildDeltaJson(
            data = filteredData,
            batteryPct = sendBattery,
            filteredLean = service.ekf15.filteredLean,
            leanRateSmoothed = service.ekf15.leanRate,
            combinedG = service.ekf15.combinedG,
            velocityN = service.ekf15.velocityN,
            velocityE = service.ekf15.velocityE,
            heading = service.ekf15.estimatedHeading
        )
        service.tcpForwarder.sendJson(json)

    } catch (e: Exception) {
        Log.e(
            InterceptorService.TAG,
            "Error processing BLE packet: ${e.message}", e
        )
    }
    }

}
