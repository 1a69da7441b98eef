/*
 * Shows each mounting height from the calibrator with two decimals and passes the height on as the
 * service's lever-arm height.
 */
package com.valvivik.ui

import android.view.View
import com.valvivik.service.InterceptorService
import kotlinx.coroutines.flow.collectLatest
import java.util.Locale

internal suspend fun observeMountingHeight(svc: InterceptorService, activity: MainActivity) {
    svc.calibrator.mountingHeightFlow.collectLatest { height ->
        activity.binding.txtCurrentHeight.text =
            String.format(Locale.US, "Mounting height: %.2fm", height)
        // The label is shown only once a calibration exists, and this code never hides it again.
        if (svc.calibrator.hasCalibration) {
            activity.binding.txtCurrentHeight.visibility = View.VISIBLE
        }
        svc.updateLeverArmHeight(height)
    }
}
