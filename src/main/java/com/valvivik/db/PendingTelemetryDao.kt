package com.valvivik.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

// ── DAO ───────────────────────────────────────────────────────────────────────
@Dao
interface PendingTelemetryDao {

    @Insert
    suspend fun insert(telemetry: PendingTelemetry)

    /**
     * Room runs a list insert in one transaction, so a failing row rolls back the whole list.
     */
    @Insert
    suspend fun insertAll(telemetries: List<PendingTelemetry>)

    // Cursor-based pagination: return records with id > afterId, ordered by id
    // Note: poisoned records (is_poisoned=1) still appear in results.
    // Use getUnsyncedNonPoisonedCount() to check if real work remains.
    @Query("SELECT * FROM pending_telemetry WHERE synced = 0 AND id > :afterId ORDER BY id LIMIT :limit")
    suspend fun getUnsyncedBatch(limit: Int = 200, afterId: Long): List<PendingTelemetry>

    /**
     * Synced rows stay in the table, and count toward the size budget, until deleteSynced runs.
     */
    @Query("UPDATE pending_telemetry SET synced = 1 WHERE id IN (:ids)")
    suspend fun markSynced(ids: List<Long>)

    /**
     * Setting synced to -1 drops poisoned rows from every query filtered on synced = 0, including
     * batches, pending sessions and both unsynced counts.
     */
    @Query("UPDATE pending_telemetry SET synced = -1, is_poisoned = 1 WHERE id IN (:ids)")
    suspend fun markPoisoned(ids: List<Long>)

    /**
     * Adds one per call to each listed row, whatever its synced or poisoned state.
     */
    @Query("UPDATE pending_telemetry SET attempt_count = attempt_count + 1 WHERE id IN (:ids)")
    suspend fun incrementAttemptCount(ids: List<Long>)

    /**
     * Removes synced rows only. Pending and poisoned rows are kept.
     */
    @Query("DELETE FROM pending_telemetry WHERE synced = 1")
    suspend fun deleteSynced()

    // Delete N oldest records
    @Query("DELETE FROM pending_telemetry WHERE id IN (SELECT id FROM pending_telemetry ORDER BY id ASC LIMIT :count)")
    suspend fun purgeOldest(count: Int)

    // Real-time observable: count of unsynced records (reactive — updates when records change)
    // Note: includes poisoned (is_poisoned=1) records.
    @Query("SELECT COUNT(*) FROM pending_telemetry WHERE synced = 0")
    fun getUnsyncedCountFlow(): Flow<Int>

    // Non-poisoned unsynced count
    // (excludes poisoned records that are stuck forever)
    @Query("SELECT COUNT(*) FROM pending_telemetry WHERE synced = 0 AND is_poisoned = 0")
    suspend fun getUnsyncedNonPoisonedCount(): Int

    // Distinct session UUIDs that have pending data
    @Query("SELECT DISTINCT session_uuid FROM pending_telemetry WHERE synced = 0")
    fun getPendingSessionsFlow(): Flow<List<String>>

    // Unsynced records of one session, ordered by id
    @Query("SELECT * FROM pending_telemetry WHERE synced = 0 AND session_uuid = :sessionUuid ORDER BY id LIMIT :limit")
    suspend fun getUnsyncedForSession(sessionUuid: String, limit: Int = 200): List<PendingTelemetry>

    // Actual database size in bytes (page_count * page_size)
    @Query("SELECT (SELECT page_count FROM pragma_page_count()) * (SELECT page_size FROM pragma_page_size())")
    suspend fun getTotalDataSize(): Long?

    // Database size in bytes while unsynced records exist
    @Query("SELECT (SELECT page_count FROM pragma_page_count()) * (SELECT page_size FROM pragma_page_size()) WHERE EXISTS (SELECT 1 FROM pending_telemetry WHERE synced = 0)")
    fun getTotalPendingBytesFlow(): Flow<Long?>

    // Non-reactive
    @Query("SELECT * FROM pending_telemetry WHERE synced = 0 ORDER BY id LIMIT :limit")
    suspend fun getUnsynced(limit: Int = 100): List<PendingTelemetry>
}
