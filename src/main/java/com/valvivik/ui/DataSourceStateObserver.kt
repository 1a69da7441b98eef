/*
 * Mirrors the repository's selected data source into the main screen. Each emitted source chooses
 * which layout is visible and sets the switch position. The internal source also refreshes sensor
 * availability and starts observing the phone's sensor status.
 */
package com.valvivik.ui

import android.view.View
import com.valvivik.service.InterceptorService
import com.valvivik.source.DataSource
import kotlinx.coroutines.flow.collectLatest

/**
 * Observa o fluxo selectedSource para atualizar a UI corretamente.
 *
 * @param svc A instância atual do InterceptorService
 */
internal suspend fun MainActivity.observeDataSourceStateFlow(svc: InterceptorService) {
    // collectLatest cancels handling of an older value when a newer one arrives, and this call
    // suspends for as long as the flow keeps emitting.
    svc.dataSourceRepository.selectedSource.collectLatest { dataSource ->
        showDataSource(dataSource)
    }
}

private fun MainActivity.showDataSource(dataSource: DataSource) {
    when (dataSource) {
        DataSource.External -> {
            binding.layoutExternalMode.visibility = View.VISIBLE
            binding.layoutSensorStatus.visibility = View.GONE
            // The listener is detached before isChecked is set, so the programmatic change does
            // not fire it, and is reattached afterwards.
            binding.switchDataSource.setOnCheckedChangeListener(null)
            binding.switchDataSource.isChecked = false
            setupDataSourceSwitchListener()
        }
        DataSource.Internal -> {
            binding.layoutExternalMode.visibility = View.GONE
            binding.layoutSensorStatus.visibility = View.VISIBLE
            binding.switchDataSource.setOnCheckedChangeListener(null)
            // A checked switch stands for Internal and an unchecked one for External.
            binding.switchDataSource.isChecked = true
            setupDataSourceSwitchListener()
            updateSensorAvailabilityUI()
            observePhoneSensorStatus()
        }
    }
}
