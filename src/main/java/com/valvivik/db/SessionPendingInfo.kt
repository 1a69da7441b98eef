/*
 * Immutable holder pairing a session UUID with its record count, data size and earliest creation
 * time.
 */
package com.valvivik.db

data class SessionPendingInfo(
    val sessionUuid: String,
    val recordCount: Int,
    val dataSize: Long,
    val firstCreatedAt: Long
)
