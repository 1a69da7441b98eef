package com.valvivik.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

// ── Entity ────────────────────────────────────────────────────────────────────
@Entity(tableName = "pending_telemetry")
data class PendingTelemetry(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,

    @ColumnInfo(name = "session_uuid")
    val sessionUuid: String,

    @ColumnInfo(name = "i_tow")
    val iTow: Long,

    @ColumnInfo(name = "data_json")
    val dataJson: String,

    @ColumnInfo(name = "created_at")
    val createdAt: Long,

    @ColumnInfo(name = "synced")
    val synced: Int = 0,  // 0=pending, 1=synced, -1=poisoned

    @ColumnInfo(name = "attempt_count")
    val attemptCount: Int = 0,

    @ColumnInfo(name = "is_poisoned")
    val isPoisoned: Int = 0
) {
    companion object {
        /**
         * Stores the JSON string without parsing it, stamps createdAt with wall-clock
         * milliseconds, and leaves id at 0 so Room assigns one on insert.
         */
        fun fromJson(sessionUuid: String, iTow: Long, json: String) = PendingTelemetry(
            sessionUuid = sessionUuid,
            iTow = iTow,
            dataJson = json,
            createdAt = System.currentTimeMillis()
        )
    }
}
