/*
 * Forwards each calibration progress value, along with the service, to the activity's progress
 * update.
 */
package com.valvivik.ui

import com.valvivik.service.InterceptorService
import kotlinx.coroutines.flow.collectLatest

internal suspend fun observeCalibrationProgress(svc: InterceptorService, activity: MainActivity) {
    svc.calibrator.progress.collectLatest { progress ->
        activity.updateCalibrationProgress(svc, progress)
    }
}
