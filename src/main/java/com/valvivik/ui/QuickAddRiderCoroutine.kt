package com.valvivik.ui

import android.util.Log
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.valvivik.ValviVikApp
import com.valvivik.rider.CreateRiderRepositoryResult
import com.valvivik.rider.Rider

/**
 * Creates a rider from the quick-add dialog, then selects it in the dropdown,
 * passes its name to the TcpForwarder and shows a toast.
 * On failure the dialog is dismissed (session expired) or the confirm button is re-enabled.
 */
class QuickAddRiderCoroutine(
    private val activity: MainActivity,
    private val app: ValviVikApp,
    private val name: String,
    private val dialog: AlertDialog,
    private val btnConfirm: Button,
) {

    suspend fun create() {
        when (val result = activity.createRiderWithRetry(app, name)) {
            is CreateRiderRepositoryResult.Success -> {
                dialog.dismiss()
                val rider = result.rider
                Log.i(
                    "MainActivity",
                    "Quick-add success: created rider '${rider.name}' " +
                        "(id=${rider.id})",
                )
                // The new rider is added to the end of the list, once even when the server's
                // riders_changed refresh has already brought it in. The list, the selection and the
                // stored id must all be set before setupRiderDropdown rebuilds the spinner from
                // them.
                activity.riders = activity.riders.filterNot { it.id == rider.id } + rider
                activity.selectedRider = rider
                activity.riderRepository.setLastSelectedId(rider.id)
                // Rebuilding the adapter can reset the spinner position, so the selection is
                // applied again 100 ms later.
                activity.setupRiderDropdown()
                // Force the spinner selection after the dropdown has been rebuilt.
                activity.binding.spinnerRider.postDelayed(
                    { selectRiderInSpinner(activity, rider) },
                    100L,
                )
                activity.service?.tcpForwarder?.riderName = rider.name
                Toast.makeText(
                    activity,
                    "Rider '${rider.name}' added",
                    Toast.LENGTH_SHORT,
                ).show()
            }
            is CreateRiderRepositoryResult.Unauthorized -> {
                // The confirm button stays disabled because the user is expected to log in again
                // rather than retry.
                dialog.dismiss()
                Toast.makeText(
                    activity,
                    "Session expired, please re-login",
                    Toast.LENGTH_LONG,
                ).show()
            }
            is CreateRiderRepositoryResult.Error -> {
                // The dialog stays open, so the user can retry with the same name.
                btnConfirm.isEnabled = true
                btnConfirm.text = "Add"
                Toast.makeText(
                    activity,
                    "Failed: ${result.message}",
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
    }

    companion object {
        /**
         * Find the rider in the spinner by id and force the selection
         * when it differs from the current position.
         */
        fun selectRiderInSpinner(activity: MainActivity, rider: Rider) {
            // This gives -1 if the rider is no longer in the list by the time this delayed call
            // runs; nothing is selected then.
            val index = activity.riders.indexOfFirst { it.id == rider.id }
            // If the spinner already shows this rider, no repeated selection event is fired.
            if (index >= 0 && activity.binding.spinnerRider.selectedItemPosition != index) {
                Log.i(
                    "MainActivity",
                    "Quick-add: forcing spinner to index $index for rider '${rider.name}'",
                )
                activity.binding.spinnerRider.setSelection(index)
            }
        }
    }
}
