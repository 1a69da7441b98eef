package com.valvivik.sync

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit

/**
 * Schedules background gap-fill sync operations using WorkManager.
 *
 * Features:
 * - Periodic background sync (15 minutes)
 * - Immediate manual sync
 * - Battery awareness (pause when low battery)
 * - Network constraints (respect unmetered-only setting)
 * - Cancellation support
 */
class SyncScheduler(private val context: Context) {

    companion object {
        private const val TAG = "SyncScheduler"

        // Work names (unique work identifiers)
        const val WORK_NAME_PERIODIC = "gap_fill_sync_periodic"
        const val WORK_NAME_ONETIME = "gap_fill_sync_onetime"
    }

    /**
     * Schedules periodic gap-fill sync every 15 minutes.
     *
     * @param wifiOnly If true, sync only on unmetered networks. If false, sync on any connection.
     * @param respectBattery If true, pause sync when battery is low.
     */
    fun schedulePeriodicSync(wifiOnly: Boolean, respectBattery: Boolean = true) {
        val networkType = if (wifiOnly) {
            NetworkType.UNMETERED
        } else {
            NetworkType.CONNECTED
        }

        val constraints = Constraints(
            requiredNetworkType = networkType,
            requiresBatteryNotLow = respectBattery
        )

        // 15 minutes is the shortest period WorkManager accepts. With a 5-minute flex, each run
        // falls in the last 5 minutes of its period, 10 to 15 minutes after that period starts.
        val periodicRequest = PeriodicWorkRequestBuilder<GapFillSyncWorker>(
            repeatInterval = 15,
            repeatIntervalTimeUnit = TimeUnit.MINUTES,
            flexTimeInterval = 5,
            flexTimeIntervalUnit = TimeUnit.MINUTES
        )
            .setConstraints(constraints)
            .setInitialDelay(1, TimeUnit.MINUTES)
            .build()

        // UPDATE applies the new constraints to the job already enqueued under this name, so
        // repeated calls never leave more than one periodic job.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            WORK_NAME_PERIODIC,
            ExistingPeriodicWorkPolicy.UPDATE, // Update constraints if already scheduled
            periodicRequest
        )

        Log.i(TAG, "Scheduled periodic sync: wifiOnly=$wifiOnly, respectBattery=$respectBattery")
    }

    /**
     * Triggers a one-time gap-fill sync after a short delay.
     *
     * @param force Passed to the worker as the "force" input flag.
     */
    fun triggerImmediateSync(force: Boolean = false) {
        // Any network suffices and battery level is not checked here, unlike the periodic job.
        val constraints = Constraints(
            requiredNetworkType = NetworkType.CONNECTED
        )

        val immediateRequest = OneTimeWorkRequestBuilder<GapFillSyncWorker>()
            .setConstraints(constraints)
            .setInputData(workDataOf("force" to force))
            .setInitialDelay(30, TimeUnit.SECONDS)
            .build()

        // REPLACE cancels a still-pending one-time request, so triggering again within the
        // 30-second delay restarts that delay and only the latest force value reaches the worker.
        WorkManager.getInstance(context).enqueueUniqueWork(
            WORK_NAME_ONETIME,
            ExistingWorkPolicy.REPLACE,
            immediateRequest
        )

        Log.i(TAG, "Triggered immediate sync: force=$force")
    }

    /**
     * Cancels all scheduled sync work (periodic and one-time).
     */
    fun cancelAll() {
        WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME_PERIODIC)
        WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME_ONETIME)
        Log.i(TAG, "Cancelled all sync work")
    }
}
