/*
 * Uploads pending telemetry rows from the local database to a gap-fill API, but defers with a
 * success result when the app's sync coordinator has paused gap-fill or the battery state asks to
 * pause sync. doWork fetches up to ten batches using a cutoff 72 hours before now, groups each
 * batch by session and uploads each group. handleResponse then marks accepted rows synced and
 * either poisons rejected rows or counts another attempt against them. A network error counts an
 * attempt for the whole group, poisons rows reaching the limit and ends the run with retry, while
 * any other exception ends it with failure.
 */
package com.valvivik.sync

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import com.valvivik.ValviVikApp
import com.valvivik.db.AppDatabase
import com.valvivik.db.PendingTelemetry
import com.valvivik.db.PendingTelemetryDao
import java.io.IOException

/**
 * Background worker that uploads buffered telemetry.
 * Uploads in batches and handles partial sync (some records may be rejected).
 */
class GapFillSyncWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    companion object {
        private const val TAG = "GapFillSyncWorker"

        private const val BATCH_SIZE = 200
        private const val MAX_ATTEMPTS_PER_RECORD = 5
        /**
         * 72 × 60 × 60 × 1000 = 259,200,000 ms, subtracted from the current time to form the
         * cutoff passed to getUnsyncedBatch.
         */
        private const val MAX_RECORD_AGE_MS = 72L * 60L * 60L * 1000L
        private const val MIN_RECORDS_THRESHOLD = 10
    }

    override suspend fun doWork(): Result {
        val app = applicationContext as? ValviVikApp
        val dao = AppDatabase.getInstance(applicationContext).pendingTelemetryDao()
        val api = GapFillApi(applicationContext)

        // YIELD TO LIVE STREAMING: If TCP client is actively streaming,
        // delay gap-fill to prioritize live data
        if (app?.syncCoordinator?.gapFillPaused?.value == true) {
            Log.d(TAG, "Gap-fill paused - TCP is streaming live data")
            return Result.success()  // Not a failure - just deferred
        }

        // YIELD TO BATTERY: If battery is low or in power save mode, skip sync
        app?.batteryMonitor?.state?.value?.let { batteryState ->
            if (batteryState.shouldPauseSync) {
                Log.d(TAG, "Gap-fill paused - battery low or power save mode")
                return Result.success()  // Defer until battery recovers
            }
        }

        val cutoff = System.currentTimeMillis() - MAX_RECORD_AGE_MS
        val force = inputData.getBoolean("force", false)
        val unsyncedCount = dao.getUnsyncedNonPoisonedCount()

        // The "force" input skips the threshold check, so a run with 9 pending rows proceeds only
        // when force is true.
        if (!force && unsyncedCount < MIN_RECORDS_THRESHOLD) {
            Log.d(TAG, "Below threshold ($unsyncedCount < $MIN_RECORDS_THRESHOLD), skipping")
            return Result.success()
        }

        Log.d(TAG, "Starting sync, $unsyncedCount records pending")

        var totalSynced = 0
        var iterations = 0
        // Caps a run at ten fetches of up to 200 rows each, so at most 2,000 rows per run.
        val maxIterations = 10

        while (iterations < maxIterations) {
            val batch = dao.getUnsyncedBatch(BATCH_SIZE, cutoff)
            if (batch.isEmpty()) break

            val bySession = batch.groupBy { it.sessionUuid }
            for ((sessionUuid, records) in bySession) {
                try {
                    val response = api.uploadBatch(sessionUuid, records)
                    handleResponse(dao, records, response)
                    totalSynced += response.acceptedCount
                } catch (e: IOException) {
                    Log.w(TAG, "Network error uploading to $sessionUuid: ${e.message}")
                    // The rows in records still hold the attempt count read before this increment,
                    // which is why the filter below adds 1: a row read with 4 attempts reaches 5
                    // and is poisoned.
                    dao.incrementAttemptCount(records.map { it.id })

                    val poisoned = records.filter {
                        (it.attemptCount + 1) >= MAX_ATTEMPTS_PER_RECORD
                    }
                    if (poisoned.isNotEmpty()) {
                        Log.w(TAG, "Marking ${poisoned.size} records as poisoned")
                        dao.markPoisoned(poisoned.map { it.id })
                    }
                    // Returning here abandons the remaining session groups and skips deleteSynced
                    // for this run.
                    return Result.retry()
                } catch (e: Exception) {
                    Log.e(TAG, "Error uploading to $sessionUuid: ${e.message}", e)
                    return Result.failure()
                }
            }

            iterations++
        }

        Log.d(TAG, "Sync complete: $totalSynced records synced in $iterations batches")
        // Reached only when the loop ends by an empty batch or the iteration cap, never after
        // retry or failure.
        dao.deleteSynced()
        return Result.success()
    }

    /**
     * A status of "error" throws IOException, which doWork's IOException handler treats like a
     * network failure, so the whole group has an attempt counted and the run retries.
     */
    private suspend fun handleResponse(
        dao: PendingTelemetryDao,
        batch: List<PendingTelemetry>,
        response: GapFillResponse
    ) {
        // A reply with status "error" (also the default of a reply without one) accepted nothing,
        // so it counts as a failed upload and nothing is marked synced.
        if (response.status == "error") throw IOException("Server answered status error")
        // associateBy keeps only the last record for a repeated iTow, so among duplicates only
        // that one gets the rejection handling below, though all are excluded from the synced
        // list.
        val batchByITow = batch.associateBy { it.iTow }
        val rejectedITows = response.rejected.map { it.iTow }.toSet()
        val syncedRecords = batch.filter { it.iTow !in rejectedITows }

        if (syncedRecords.isNotEmpty()) {
            dao.markSynced(syncedRecords.map { it.id })
        }

        for (rejected in response.rejected) {
            // Rejections naming an iTow that is not in this group are ignored.
            val record = batchByITow[rejected.iTow] ?: continue
            if (rejected.permanent) {
                dao.markPoisoned(listOf(record.id))
            } else {
                dao.incrementAttemptCount(listOf(record.id))
                // Uses the pre-increment count plus 1, matching the poisoning rule in doWork.
                if (record.attemptCount + 1 >= MAX_ATTEMPTS_PER_RECORD) {
                    dao.markPoisoned(listOf(record.id))
                }
            }
        }
    }
}
