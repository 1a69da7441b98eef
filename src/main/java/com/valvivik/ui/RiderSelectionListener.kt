/*
 * Turns spinner selections into rider state: a valid position becomes the activity's selected
 * rider, its id is persisted and its name is set on the forwarder, while clearing the selection
 * only nulls the selected rider.
 */
package com.valvivik.ui

import android.util.Log
import android.view.View
import android.widget.AdapterView

/**
 * Listen to rider selection changes and update local selection/persistence and TCP forwarder.
 */
class RiderSelectionListener(private val activity: MainActivity) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Positions past the end of riders are ignored, leaving the previous selection untouched.
        if (position < activity.riders.size) {
            activity.selectedRider = activity.riders[position]
            activity.selectedRider?.let {
                activity.riderRepository.setLastSelectedId(it.id)
            }
            // Skipped when no service is bound.
            activity.service?.tcpForwarder?.riderName = activity.selectedRider?.name ?: ""
            Log.i("MainActivity", "Rider selected by user: ${activity.selectedRider?.name}")
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
        activity.selectedRider = null
    }
}
