/*
 * Buffers telemetry records in an unbounded channel so callers never wait on the database, and one
 * IO coroutine drains them into Room in arrival order. The write consumer, after every 1000
 * successful inserts, and a timer coroutine, each minute, both call enforceStorageBudget, which
 * deletes the oldest rows once the database file passes its byte budget. A third coroutine mirrors
 * the DAO's unsynced-row count into a StateFlow. All three start in init and run for the lifetime
 * of the supplied scope.
 */
package com.valvivik.db

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class LocalStorageManager(
    private val dao: PendingTelemetryDao,
    private val scope: CoroutineScope
) {
    companion object {
        private const val TAG = "LocalStorageManager"
        private const val DEFAULT_MAX_BYTES = 500_000_000L // 500MB
        private const val AVG_RECORD_SIZE_BYTES = 500 // estimate for budget enforcement
        private const val BUDGET_CHECK_INTERVAL_MS = 60_000L
        private const val WRITES_BEFORE_BUDGET_CHECK = 1000
    }

    /**
     * The unlimited buffer lets enqueue hand off records without suspending, so bursts pile up
     * here rather than blocking the producer.
     */
    private val writeQueue = Channel<PendingTelemetry>(Channel.UNLIMITED)
    private var writeCount = 0
    // The write consumer and the timer run budget checks one at a time, so two never purge the same excess
    private val budgetLock = Mutex()

    private val _unsyncedCount = MutableStateFlow(0)
    val unsyncedCount: StateFlow<Int> = _unsyncedCount

    init {
        // Write consumer
        scope.launch(Dispatchers.IO) {
            for (record in writeQueue) {
                try {
                    dao.insert(record)
                    // Only the consumer coroutine reads or writes this counter, and a failed
                    // insert throws before it is incremented.
                    writeCount++

                    // Periodic budget enforcement
                    if (writeCount >= WRITES_BEFORE_BUDGET_CHECK) {
                        enforceStorageBudget()
                        // If the budget check throws, this reset is skipped and the counter stays
                        // at or above the threshold, so the next successful insert retries the
                        // check.
                        writeCount = 0
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to write to local DB: ${e.message}")
                }
            }
        }

        // Budget check timer
        scope.launch(Dispatchers.IO) {
            // Ends only when the scope is cancelled, because delay is a cancellation point.
            while (true) {
                delay(BUDGET_CHECK_INTERVAL_MS)
                try {
                    enforceStorageBudget()
                } catch (e: Exception) {
                    Log.e(TAG, "Budget enforcement failed: ${e.message}")
                }
            }
        }

        // Track unsynced count
        scope.launch {
            dao.getUnsyncedCountFlow().collect { count ->
                _unsyncedCount.value = count
            }
        }

        Log.i(TAG, "LocalStorageManager initialized")
    }

    /**
     * Enqueue a parsed telemetry record for async DB write.
     * Never blocks.
     */
    fun enqueue(sessionUuid: String, iTow: Long, json: String) {
        val record = PendingTelemetry.fromJson(sessionUuid, iTow, json)
        // With an unlimited buffer, trySend fails only if the channel has been closed.
        val result = writeQueue.trySend(record)
        if (result.isFailure) {
            Log.w(TAG, "Failed to enqueue telemetry: ${result.exceptionOrNull()?.message}")
        }
    }

    /** Delete oldest records when DB exceeds the budget. */
    suspend fun enforceStorageBudget(maxBytes: Long = DEFAULT_MAX_BYTES) = budgetLock.withLock {
        val actualBytes = dao.getTotalDataSize() ?: 0L

        if (actualBytes > maxBytes) {
            // With the default 500,000,000-byte budget and 520,000,000 bytes on disk, the target
            // is 450,000,000 and excess is 70,000,000 bytes.
            val excess = actualBytes - (maxBytes * 0.9).toLong() // purge to 90% of budget
            // That example gives 70,000,000 / 500 = 140,000 rows; the floor of 1 still deletes a
            // row when the excess is under 500 bytes.
            val recordsToPurge = (excess / AVG_RECORD_SIZE_BYTES).toInt().coerceAtLeast(1)
            dao.purgeOldest(recordsToPurge)
            Log.w(TAG, "Storage budget exceeded: purged $recordsToPurge oldest records " +
                    "(was ${actualBytes / 1_000_000}MB, target ${maxBytes / 1_000_000}MB)")
        }
    }
}
