/*
 * Turns the calibrator's raw progress into a percentage for the bar and, during lean detection,
 * shows a hint and pulses the bar when progress stalls. It reads and writes the activity fields
 * leanDetectingStartTime, lastLeanProgress, lastProgressTime and progressPulseAnimator, which
 * observeCalibrationState resets on every state change.
 */
package com.valvivik.ui

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.view.View
import com.valvivik.imu.ImuCalibrator
import com.valvivik.service.InterceptorService

suspend fun MainActivity.updateCalibrationProgress(svc: InterceptorService, progress: Int) {
    val st = svc.calibrator.state.value
    // Upright hold reports progress out of 250; lean detection already reports a percentage
    val p = when (st) {
        // Multiplying before dividing keeps integer precision: 125 becomes 12500 / 250 = 50,
        // whereas 125 / 250 * 100 would give 0.
        ImuCalibrator.State.UPRIGHT_HOLD -> progress * 100 / 250
        ImuCalibrator.State.LEAN_DETECTING -> progress
        else -> 0
    }
    binding.progressCalibration.progress = p

    if (st != ImuCalibrator.State.LEAN_DETECTING) return
    val now = System.currentTimeMillis()
    // The hint appears only after more than 3 s in lean detection with progress under 30;
    // otherwise it stays as it was until progress reaches 30.
    if (now - leanDetectingStartTime > 3000 && progress < 30) {
        binding.txtLeanHint.visibility = View.VISIBLE
    } else if (progress >= 30) {
        binding.txtLeanHint.visibility = View.GONE
    }

    // Pulse the progress bar while lean progress stalls, stop once it moves again
    val delta = progress - lastLeanProgress
    // Progress is sampled at most once per 2 s window, so delta is the gain since the last sample.
    // For example, a move from 12 to 15 gives a delta of 3, which starts the pulse.
    if (now - lastProgressTime > 2000) {
        // The null check keeps a second infinite animator from starting while one is already
        // running.
        if (delta < 5 && progressPulseAnimator == null) {
            progressPulseAnimator = ObjectAnimator.ofFloat(binding.progressCalibration, "alpha", 0.7f, 1f).apply {
                duration = 500
                repeatCount = ValueAnimator.INFINITE
                repeatMode = ValueAnimator.REVERSE
                start()
            }
        } else if (delta >= 5) {
            progressPulseAnimator?.cancel()
            progressPulseAnimator = null
            // Cancelling can leave the bar partly faded mid-cycle, so alpha is restored to full.
            binding.progressCalibration.alpha = 1f
        }
        lastLeanProgress = progress
        lastProgressTime = now
    }
}
