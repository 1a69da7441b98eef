package com.valvivik.ui

import com.valvivik.service.InterceptorService
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Observa os fluxos forwardAxisStatus e forwardAxisProgress para atualizar a UI.
 *
 * @param svc A instância atual do InterceptorService
 */
internal suspend fun MainActivity.observeForwardAxisStatusFlows(svc: InterceptorService) {
    // Each collector pairs its new value with the other flow's current value, so either change
    // redraws both status and progress.
    coroutineScope {
        launch {
            svc.calibrator.forwardAxisStatus.collect { status ->
                updateForwardAxisUI(status, svc.calibrator.forwardAxisProgress.value.toInt())
            }
        }
        launch {
            svc.calibrator.forwardAxisProgress.collect { progress ->
                updateForwardAxisUI(svc.calibrator.forwardAxisStatus.value, progress)
            }
        }
    }
}
