/*
 * Copies each non-blank calibrator status message into the status text, keeping the previous text
 * when blank.
 */
package com.valvivik.ui

import com.valvivik.service.InterceptorService
import kotlinx.coroutines.flow.collectLatest

suspend fun MainActivity.observeStatusMessage(svc: InterceptorService) {
    svc.calibrator.statusMessage.collectLatest { message ->
        if (message.isNotBlank()) binding.txtCalibrationStatus.text = message
    }
}
