/*
 * Collects the calibrator's state and rebuilds the calibration controls for each state. On
 * entering lean detection, it seeds the timing fields that updateCalibrationProgress later reads.
 * On DONE, it installs the completion buttons' click handlers.
 */
package com.valvivik.ui

import android.view.HapticFeedbackConstants
import android.view.View
import com.valvivik.imu.ImuCalibrator
import com.valvivik.service.InterceptorService
import kotlinx.coroutines.flow.collectLatest
import java.util.Locale

suspend fun MainActivity.observeCalibrationState(svc: InterceptorService) {
    svc.calibrator.state.collectLatest { state ->
        progressPulseAnimator?.cancel()
        progressPulseAnimator = null
        binding.progressCalibration.alpha = 1f

        when (state) {
            ImuCalibrator.State.IDLE -> {
                // The label depends on whether a calibration already exists. txtCurrentHeight is
                // only ever shown here, never hidden.
                binding.btnCalibrate.text = if (svc.calibrator.hasCalibration) "Recalibrate IMU" else "Calibrate IMU"
                binding.btnCalibrate.isEnabled = true
                binding.btnCalibrate.visibility = View.VISIBLE
                binding.progressCalibration.visibility = View.GONE
                binding.txtLeanInstruction.visibility = View.GONE
                binding.txtLeanHint.visibility = View.GONE
                binding.layoutCalibrationComplete.visibility = View.GONE
                if (svc.calibrator.hasCalibration) binding.txtCurrentHeight.visibility = View.VISIBLE
            }
            ImuCalibrator.State.UPRIGHT_HOLD -> {
                binding.btnCalibrate.text = "Cancel Calibration"
                binding.btnCalibrate.isEnabled = true
                binding.btnCalibrate.visibility = View.VISIBLE
                binding.progressCalibration.visibility = View.VISIBLE
                binding.txtLeanInstruction.visibility = View.GONE
                binding.txtLeanHint.visibility = View.GONE
                binding.layoutCalibrationComplete.visibility = View.GONE
            }
            ImuCalibrator.State.LEAN_DETECTING -> {
                binding.btnCalibrate.text = "Cancel Calibration"
                binding.btnCalibrate.isEnabled = true
                binding.btnCalibrate.visibility = View.VISIBLE
                binding.progressCalibration.visibility = View.VISIBLE
                binding.txtLeanInstruction.text = "Lean left and right about 10°"
                binding.txtLeanInstruction.visibility = View.VISIBLE
                binding.txtLeanHint.visibility = View.GONE
                binding.layoutCalibrationComplete.visibility = View.GONE
                // These timestamps start the 3 s hint clock and the 2 s stall window. Setting
                // lastLeanProgress to 0 means the first stall check measures progress from zero.
                leanDetectingStartTime = System.currentTimeMillis()
                lastLeanProgress = 0
                lastProgressTime = System.currentTimeMillis()
            }
            ImuCalibrator.State.DONE -> {
                // DONE hides the calibrate button without changing its text; the text is updated
                // only when the done button is pressed.
                binding.root.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
                binding.btnCalibrate.visibility = View.GONE
                binding.progressCalibration.visibility = View.GONE
                binding.txtLeanInstruction.visibility = View.GONE
                binding.txtLeanHint.visibility = View.GONE
                binding.layoutCalibrationComplete.visibility = View.VISIBLE
                // Yaw offset is stored in radians; show it in degrees
                val yaw = svc.calibrator.mountingDetector.yawOffset * 180.0 / Math.PI
                binding.txtYawResult.text = "Yaw offset: %.1f°".format(Locale.US, yaw)
                // Entering DONE again replaces these listeners rather than adding more.
                binding.btnCalibrationDone.setOnClickListener {
                    binding.layoutCalibrationComplete.visibility = View.GONE
                    binding.btnCalibrate.visibility = View.VISIBLE
                    binding.btnCalibrate.text = "Recalibrate IMU"
                    binding.txtCurrentHeight.visibility = View.VISIBLE
                }
                binding.btnRefineHeight.setOnClickListener { showHeightRefinementDialog() }
            }
            // Unlike DONE, FAILED keeps the button visible and enabled so the user can start
            // again.
            ImuCalibrator.State.FAILED -> {
                binding.btnCalibrate.text = "Retry Calibration"
                binding.btnCalibrate.isEnabled = true
                binding.btnCalibrate.visibility = View.VISIBLE
                binding.progressCalibration.visibility = View.GONE
                binding.txtLeanInstruction.visibility = View.GONE
                binding.txtLeanHint.visibility = View.GONE
                binding.layoutCalibrationComplete.visibility = View.GONE
            }
        }
    }
}
